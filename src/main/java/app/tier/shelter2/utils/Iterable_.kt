/*
 * replaceBy swaps every element that matches for one element, and sortedByOrder sorts by a
 * nullable key in either direction.
 */
package app.tier.shelter2.utils

fun <T> Iterable<T>.replaceBy(element: T, predicate: (T) -> Boolean): List<T> {
    return map {
        if (predicate(it)) element else it
    }
}

/**
 * Null keys count as smallest, so they come first in ascending order and last in descending order.
 */
inline fun <T, R : Comparable<R>> Iterable<T>.sortedByOrder(
        sortAscending: Boolean,
        crossinline selector: (T) -> R?
): List<T> {
    return if (sortAscending) {
        sortedWith(compareBy(selector))
    } else {
        sortedWith(compareByDescending(selector))
    }
}
