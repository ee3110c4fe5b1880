package app.tier.shelter2.ui.vehicledetails.maintenance.base
