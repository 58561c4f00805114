// Stand-in for Firebase Realtime Database's Query and DatabaseReference
// (com.google.firebase.database), which no registry here serves: places in the in-memory tree
// of FirebaseDatabase, read in Firebase's order and written through Tasks.
package com.google.firebase.database

import com.google.android.gms.tasks.Task

/**
 * A place in the tree, maybe ordered by key or by a child's value, filtered to one value and cut
 * to the last n children.
 */
open class Query internal constructor(
    internal val database: FirebaseDatabase,
    internal val path: List<String>,
    private val orderChild: List<String>? = null,
    private val equal: Any? = NO_FILTER,
    private val lastCount: Int? = null
) {
    /**
     * Firebase throws when a query is ordered twice, but this stub just replaces the earlier
     * order.
     */
    fun orderByChild(path: String): Query = Query(database, this.path, splitPath(path), equal, lastCount)

    fun orderByKey(): Query = Query(database, path, null, equal, lastCount)

    /**
     * Firebase also has equalTo for numbers and booleans, but this stub takes only strings.
     */
    fun equalTo(value: String?): Query = Query(database, path, orderChild, value, lastCount)

    /**
     * Firebase rejects a limit below one or a second limit, but this stub takes any limit.
     */
    fun limitToLast(limit: Int): Query = Query(database, path, orderChild, equal, limit)

    fun addListenerForSingleValueEvent(listener: ValueEventListener) =
        database.listen(this, listener, keep = false)

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        database.listen(this, listener, keep = true)
        return listener
    }

    /** Detaches [listener] from every place it listens to; it hears no more changes. */
    fun removeEventListener(listener: ValueEventListener) = database.unlisten(listener)

    /** What this query sees of [node]: its children in query order, as fresh ordered maps. */
    internal fun answer(node: Any?): Any? {
        if (orderChild == null && equal === NO_FILTER && lastCount == null) return ordered(node)
        val map = node as? Map<*, *> ?: return null
        fun sortValue(entry: Map.Entry<*, *>): Any? =
            if (orderChild == null) entry.key
            else orderChild.fold(entry.value) { v, key -> (v as? Map<*, *>)?.get(key) }
        var entries = map.entries.sortedWith { a, b ->
            val byValue = if (orderChild == null) 0 else compareValues(sortValue(a), sortValue(b))
            if (byValue != 0) byValue else KEY_ORDER.compare(a.key as String, b.key as String)
        }
        if (equal !== NO_FILTER) entries = entries.filter { compareValues(sortValue(it), equal) == 0 }
        if (lastCount != null) entries = entries.takeLast(lastCount)
        if (entries.isEmpty()) return null
        return entries.associateTo(LinkedHashMap()) { it.key as String to ordered(it.value) }
    }

    internal fun snapshot(answer: Any?) = DataSnapshot(path.lastOrNull(), answer)

    private companion object {
        val NO_FILTER = Any()
    }
}

/** A place in the tree that can also be written. */
class DatabaseReference internal constructor(database: FirebaseDatabase, path: List<String>) :
    Query(database, path) {

    fun child(pathString: String): DatabaseReference =
        DatabaseReference(database, path + splitPath(pathString))

    /** Stores [value] here (a model object is stored as its properties); null removes. */
    fun setValue(value: Any?): Task<Void> = database.write(path, value)

    fun removeValue(): Task<Void> = database.write(path, null)
}
