/*
 * A sealed Some/None wrapper. ofNullable maps null to None, and fold runs exactly one of two
 * callbacks that return nothing.
 */
package app.tier.shelter2.utils

sealed class Optional<out T> {

    data class Some<T>(val value: T) : Optional<T>()

    class None<T> : Optional<T>()

    val isSome: Boolean get() = this is Some

    fun fold(ifNone: () -> Unit, ifSome: (T) -> Unit) = when (this) {
        is None -> ifNone()
        is Some -> ifSome(value)
    }

    companion object {

        fun <T : Any> ofNullable(value: T?): Optional<T> = when (value) {
            null -> None()
            else -> Some(value)
        }
    }
}
