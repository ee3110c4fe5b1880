/*
 * Exception with no message, distinguished from others solely by type.
 */
package app.tier.shelter2.exception

class LoginDialogDismissedException : Exception()
