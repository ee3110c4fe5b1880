@file:JvmName("MaintenanceKt")

package app.tier.shelter2.model

fun List<MaintenanceProcess>.filterFailed(): List<MaintenanceProcess> {
    return filter {
        it.status == MaintenanceProcessStatus.FAIL
    }
}

/**
 * Repaired means ADJUSTED. A process with a null status matches none of these filters.
 */
fun List<MaintenanceProcess>.filterRepaired(): List<MaintenanceProcess> {
    return filter {
        it.status == MaintenanceProcessStatus.ADJUSTED
    }
}

fun List<MaintenanceProcess>.filterReplaced(): List<MaintenanceProcess> {
    return filter {
        it.status == MaintenanceProcessStatus.REPLACE
    }
}
