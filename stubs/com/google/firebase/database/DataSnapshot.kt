// Stand-in for Firebase Realtime Database's DataSnapshot, ValueEventListener, DatabaseError,
// DatabaseException and IgnoreExtraProperties (com.google.firebase.database), which no registry
// here serves: the answers of the in-memory database, and the mapping between model objects and
// stored values.
package com.google.firebase.database

import java.lang.reflect.Modifier

/** The data at one place, as it was when read. Maps hold their children in order. */
class DataSnapshot internal constructor(val key: String?, val value: Any?) {

    fun exists(): Boolean = value != null

    val children: Iterable<DataSnapshot>
        get() = (value as? Map<*, *>)?.map { DataSnapshot(it.key as String, it.value) } ?: emptyList()

    fun child(path: String): DataSnapshot {
        val keys = splitPath(path)
        return DataSnapshot(keys.lastOrNull() ?: key, keys.fold(value) { v, k -> (v as? Map<*, *>)?.get(k) })
    }

    /** The value as [valueType]: a model class is built through its no-argument constructor. */
    fun <T> getValue(valueType: Class<T>): T? = fromPlain(value, valueType)

    override fun toString() = "DataSnapshot { key = $key, value = $value }"
}

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}

/** A refused read. */
class DatabaseError internal constructor(private val message: String) {
    /**
     * This stub's DatabaseError holds only a message, while Firebase's also gives getCode,
     * getMessage and getDetails.
     */
    fun toException() = DatabaseException(message)
}

/** What a refused read throws or hands on. */
class DatabaseException internal constructor(message: String) : RuntimeException(message)

/** Marks a model class whose stored keys without a property are skipped (they always are here). */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class IgnoreExtraProperties

/** Firebase's key order: keys that are 32-bit integers first, by number; then the rest, as text. */
internal val KEY_ORDER = Comparator<String> { a, b ->
    val x = a.toIntOrNull()?.takeIf { it.toString() == a }
    val y = b.toIntOrNull()?.takeIf { it.toString() == b }
    when {
        x != null && y != null -> x.compareTo(y)
        x != null -> -1
        y != null -> 1
        else -> a.compareTo(b)
    }
}

/** Firebase's value order: null, false, true, numbers, strings, then maps. */
internal fun compareValues(a: Any?, b: Any?): Int {
    fun rank(v: Any?) = when (v) {
        null -> 0
        false -> 1
        true -> 2
        is Number -> 3
        is String -> 4
        else -> 5
    }
    val byRank = rank(a).compareTo(rank(b))
    return when {
        byRank != 0 -> byRank
        a is Number -> a.toDouble().compareTo((b as Number).toDouble())
        a is String -> a.compareTo(b as String)
        else -> 0
    }
}

/** A fresh copy of a stored value whose maps are LinkedHashMaps in key order. */
internal fun ordered(value: Any?): Any? =
    if (value !is Map<*, *>) value
    else value.keys.map { it as String }.sortedWith(KEY_ORDER).associateWithTo(LinkedHashMap()) { ordered(value[it]) }

/**
 * A value as it is stored: strings and booleans stay, whole numbers become Long and others
 * Double, maps and lists become maps (a list's keys are its indexes), any other object becomes a
 * map of its getters' and public fields' values. Nulls and empty maps are left out.
 */
internal fun toPlain(value: Any?): Any? = when (value) {
    null, is String, is Boolean -> value
    is Long, is Int, is Short, is Byte -> (value as Number).toLong()
    is Number -> value.toDouble()
    is Enum<*> -> value.name
    is Map<*, *> -> plainMap(value.entries.map { it.key.toString() to it.value })
    is List<*> -> plainMap(value.mapIndexed { i, v -> i.toString() to v })
    else -> {
        // Unlike Firebase's mapper, this stub reads no annotations such as @Exclude or
        // @PropertyName, so every getter and public field is stored under its bare name.
        val getters = value.javaClass.methods.filter { m ->
            m.parameterCount == 0 && !Modifier.isStatic(m.modifiers) && m.declaringClass != Any::class.java &&
                (m.name.length > 3 && m.name.startsWith("get") ||
                    m.name.length > 2 && m.name.startsWith("is") && m.returnType == java.lang.Boolean.TYPE)
        }.map { m -> propertyName(m.name.removePrefix("get").removePrefix("is")) to m.invoke(value) }
        val fields = value.javaClass.fields.filter { !Modifier.isStatic(it.modifiers) }.map { it.name to it.get(value) }
        plainMap(getters + fields)
    }
}

private fun plainMap(entries: List<Pair<String, Any?>>): Map<String, Any>? {
    val map = HashMap<String, Any>()
    for ((k, v) in entries) toPlain(v)?.let { map[k] = it }
    return map.ifEmpty { null }
}

private fun propertyName(name: String) = name.replaceFirstChar { it.lowercaseChar() }

@Suppress("UNCHECKED_CAST")
internal fun <T> fromPlain(value: Any?, type: Class<T>): T? {
    // Unlike Firebase, whose mapper throws DatabaseException when a value can't be converted, this
    // stub throws IllegalArgumentException.
    fun fail(): Nothing =
        throw IllegalArgumentException("Can't convert a value of type ${value!!.javaClass.name} to type ${type.name}")
    return when {
        value == null -> null
        type == String::class.java -> value as? String ?: fail()
        type == Boolean::class.javaObjectType || type == Boolean::class.javaPrimitiveType -> value as? Boolean ?: fail()
        type == Long::class.javaObjectType || type == Long::class.javaPrimitiveType -> (value as? Number ?: fail()).toLong()
        type == Int::class.javaObjectType || type == Int::class.javaPrimitiveType -> (value as? Number ?: fail()).toInt()
        type == Double::class.javaObjectType || type == Double::class.javaPrimitiveType -> (value as? Number ?: fail()).toDouble()
        type == Float::class.javaObjectType || type == Float::class.javaPrimitiveType -> (value as? Number ?: fail()).toFloat()
        type.isInstance(value) -> value
        value is Map<*, *> -> {
            val bean = type.getDeclaredConstructor().newInstance()
            for ((key, child) in value) {
                val name = key as String
                val setter = type.methods.find {
                    it.parameterCount == 1 && it.name == "set" + name.replaceFirstChar { c -> c.uppercaseChar() }
                }
                val field = type.fields.find { it.name == name && !Modifier.isStatic(it.modifiers) }
                when {
                    setter != null -> setter.invoke(bean, fromPlain(child, setter.parameterTypes[0]))
                    field != null -> field.set(bean, fromPlain(child, field.type))
                }
            }
            bean
        }
        else -> fail()
    } as T?
}
