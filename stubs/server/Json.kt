// Stand-in for the app's backend API server, for tests and local runs.
// JSON reading and writing on top of Moshi's generic Map/List adapter (no reflection, no codegen).
package stubs.server

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/** Thrown for input that cannot be used: a bad request body here, a bad data file at load. */
internal class BadInput(message: String) : RuntimeException(message)

internal object Json {
    private val adapter: JsonAdapter<Any> = Moshi.Builder().build().adapter(Any::class.java)

    /** Parses any JSON text into Map / List / String / Double / Boolean / null. */
    fun parse(text: String): Any? =
        try {
            adapter.fromJson(text)
        } catch (e: Exception) {
            throw BadInput("malformed JSON: ${e.message}")
        }

    /** Writes Maps, Lists, Strings, Numbers, Booleans and nulls; null map entries are kept. */
    fun write(value: Any?): String = adapter.serializeNulls().toJson(value)
}

internal object Dates {
    private val formatter: DateTimeFormatter = DateTimeFormatter.ISO_OFFSET_DATE_TIME
    private val relative = Regex("^now((?:[+-]\\d+[smhdw])*)$")
    private val step = Regex("([+-])(\\d+)([smhdw])")

    fun now(): OffsetDateTime = OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS)

    fun format(date: OffsetDateTime?): String? = date?.let { formatter.format(it) }

    fun isRelative(text: String): Boolean = relative.matches(text)

    /** "now", "now-2h", "now+3d", "now-1d-30m" (units s, m, h, d, w) relative to [base]; otherwise ISO_OFFSET_DATE_TIME. */
    fun parse(text: String, base: OffsetDateTime = now()): OffsetDateTime {
        val match = relative.matchEntire(text)
        if (match != null) {
            var result = base
            for (s in step.findAll(match.groupValues[1])) {
                val amount = s.groupValues[2].toLong() * if (s.groupValues[1] == "-") -1 else 1
                result = when (s.groupValues[3]) {
                    "s" -> result.plusSeconds(amount)
                    "m" -> result.plusMinutes(amount)
                    "h" -> result.plusHours(amount)
                    "d" -> result.plusDays(amount)
                    else -> result.plusWeeks(amount)
                }
            }
            return result
        }
        return try {
            OffsetDateTime.parse(text, formatter)
        } catch (e: Exception) {
            throw BadInput("not a date with offset: '$text'")
        }
    }

    /** Replaces every relative date string anywhere in a parsed JSON tree by its ISO form. */
    fun resolveTree(value: Any?, base: OffsetDateTime): Any? = when (value) {
        is String -> if (isRelative(value)) format(parse(value, base)) else value
        is Map<*, *> -> LinkedHashMap<String, Any?>().also { m ->
            value.forEach { (k, v) -> m[k.toString()] = resolveTree(v, base) }
        }
        is List<*> -> value.map { resolveTree(it, base) }
        // Moshi reads every JSON number as a Double; whole numbers are written back without ".0".
        is Double -> if (value == Math.floor(value) && !value.isInfinite() && Math.abs(value) < 1e15) value.toLong() else value
        else -> value
    }
}

/** Typed, checked access to one JSON object; [where] names it in error messages. */
internal class Obj(val map: Map<String, Any?>, private val where: String) {

    fun has(key: String): Boolean = map[key] != null

    private fun fail(key: String, what: String): Nothing = throw BadInput("$where.$key: $what")

    private fun required(key: String): Any = map[key] ?: fail(key, "missing")

    fun string(key: String): String = required(key) as? String ?: fail(key, "must be a string")

    fun stringOrNull(key: String): String? = map[key]?.let { it as? String ?: fail(key, "must be a string") }

    fun bool(key: String): Boolean = required(key) as? Boolean ?: fail(key, "must be true or false")

    fun boolOrNull(key: String): Boolean? = map[key]?.let { it as? Boolean ?: fail(key, "must be true or false") }

    fun double(key: String): Double = (required(key) as? Number ?: fail(key, "must be a number")).toDouble()

    fun doubleOrNull(key: String): Double? = map[key]?.let { (it as? Number ?: fail(key, "must be a number")).toDouble() }

    fun long(key: String): Long = toLong(key, required(key))

    fun longOrNull(key: String): Long? = map[key]?.let { toLong(key, it) }

    fun int(key: String): Int = toInt(key, required(key))

    fun intOrNull(key: String): Int? = map[key]?.let { toInt(key, it) }

    fun date(key: String): java.time.OffsetDateTime = Dates.parse(string(key))

    fun dateOrNull(key: String): java.time.OffsetDateTime? = stringOrNull(key)?.let { Dates.parse(it) }

    fun obj(key: String): Obj = asObj(required(key), "$where.$key")

    fun objOrNull(key: String): Obj? = map[key]?.let { asObj(it, "$where.$key") }

    fun list(key: String): List<Any?> = required(key) as? List<*> ?: fail(key, "must be a list")

    fun listOrEmpty(key: String): List<Any?> = map[key]?.let { it as? List<*> ?: fail(key, "must be a list") } ?: emptyList()

    fun objList(key: String): List<Obj> = listOrEmpty(key).mapIndexed { i, v -> asObj(v, "$where.$key[$i]") }

    fun intList(key: String): List<Int> = listOrEmpty(key).map { toInt(key, it ?: fail(key, "holds a null")) }

    fun longList(key: String): List<Long> = listOrEmpty(key).map { toLong(key, it ?: fail(key, "holds a null")) }

    fun stringList(key: String): List<String> = listOrEmpty(key).map { it as? String ?: fail(key, "must hold strings") }

    /** Requires [key] to be one of [allowed]. */
    fun oneOf(key: String, allowed: Collection<String>): String =
        string(key).also { if (it !in allowed) fail(key, "'$it' is not one of $allowed") }

    private fun toLong(key: String, value: Any): Long {
        val n = value as? Number ?: fail(key, "must be a whole number")
        val d = n.toDouble()
        if (d != Math.floor(d) || d.isInfinite()) fail(key, "must be a whole number")
        return d.toLong()
    }

    private fun toInt(key: String, value: Any): Int {
        val l = toLong(key, value)
        if (l < Int.MIN_VALUE || l > Int.MAX_VALUE) fail(key, "out of range")
        return l.toInt()
    }

    companion object {
        fun asObj(value: Any?, where: String): Obj {
            val m = value as? Map<*, *> ?: throw BadInput("$where: must be a JSON object")
            @Suppress("UNCHECKED_CAST")
            return Obj(m as Map<String, Any?>, where)
        }
    }
}
