package app.tier.shelter2.ui.repair
