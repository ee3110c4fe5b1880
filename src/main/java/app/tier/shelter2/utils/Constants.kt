/*
 * Sentinel values that mark an unset vehicle, mileage, ride time, symptom or maintenance id, plus
 * the privacy policy URL.
 */
package app.tier.shelter2.utils

const val PRIVACY_POLICY_URL = "https://www.fleet-company.example/privacy-policy-app-en/"

const val INVALID_VEHICLE_ID = ""
const val INVALID_VEHICLE_CODE = -1

const val INVALID_MILEAGE = -1L

const val INVALID_RIDE_MINUTES = -1

const val INVALID_SYMPTOM_ID = -1

const val INVALID_MAINTENANCE_ID = 0
