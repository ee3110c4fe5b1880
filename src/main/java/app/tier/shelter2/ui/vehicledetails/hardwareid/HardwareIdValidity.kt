/*
 * Result of checking a typed hardware ID: valid, or the reason it is not.
 */
package app.tier.shelter2.ui.vehicledetails.hardwareid

sealed class HardwareIdValidity {
  object Valid : HardwareIdValidity()
  object InvalidLength : HardwareIdValidity()
  object InvalidCharacters : HardwareIdValidity()
}
