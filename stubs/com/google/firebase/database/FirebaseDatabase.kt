// Stand-in for Firebase Realtime Database (com.google.firebase.database), which no registry here
// serves: a small in-memory database, one per process, holding a tree of maps.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import androidx.annotation.VisibleForTesting
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

/**
 * The process's one database. The tree is made of String, Long, Double, Boolean and
 * Map<String, Any> nodes; a stored map is never changed in place (a write copies the maps along
 * its path), so an answer taken from it keeps the data of its moment. Calls may come from any
 * thread; listeners and Tasks are answered on the main looper.
 */
class FirebaseDatabase private constructor() {

    private var tree: Any? = null
    private val registrations = ArrayList<Registration>()
    /** Places whose reads the server's rules refuse (with their children). */
    private val denied = ArrayList<List<String>>()

    /** A value listener that stays attached, with the last answer worked out for it. */
    private class Registration(val query: Query, val listener: ValueEventListener, var last: Any?)

    /** The reference to the root of the tree. */
    val reference: DatabaseReference
        get() = DatabaseReference(this, emptyList())

    fun getReference(path: String): DatabaseReference = DatabaseReference(this, splitPath(path))

    /** Empties the tree, drops every listener and lifts every refusal, for tests sharing a process. */
    @VisibleForTesting
    fun resetForTesting() = synchronized(this) {
        tree = null
        registrations.clear()
        denied.clear()
    }

    /** From now on reads at [path] and below are refused, as a server's rules refuse them. */
    @VisibleForTesting
    fun denyReadsForTesting(path: String) = synchronized(this) { denied.add(splitPath(path)) }

    internal fun write(path: List<String>, value: Any?): Task<Void> {
        val plain = toPlain(value)
        val source = TaskCompletionSource<Void>()
        val answers = synchronized(this) {
            tree = put(tree, path, plain)
            registrations.filter { overlaps(it.query.path, path) }.mapNotNull { registration ->
                val answer = registration.query.answer(nodeAt(registration.query.path))
                if (answer == registration.last) null else {
                    registration.last = answer
                    registration to registration.query.snapshot(answer)
                }
            }
        }
        onMainThread {
            answers.forEach { (registration, snapshot) -> registration.listener.onDataChange(snapshot) }
            // The Task succeeds on a main-looper turn right after the local write, whereas
            // Firebase's completes only once the server has acknowledged the write.
            source.setResult(null)
        }
        return source.task
    }

    internal fun listen(query: Query, listener: ValueEventListener, keep: Boolean) {
        if (synchronized(this) { denied.any { query.path.take(it.size) == it } }) {
            onMainThread { listener.onCancelled(DatabaseError("Permission denied")) }
            return
        }
        val answer = synchronized(this) {
            query.answer(nodeAt(query.path)).also {
                if (keep) registrations.add(Registration(query, listener, it))
            }
        }
        onMainThread { listener.onDataChange(query.snapshot(answer)) }
    }

    internal fun unlisten(listener: ValueEventListener) = synchronized(this) {
        registrations.removeAll { it.listener === listener }
        Unit
    }

    private fun nodeAt(path: List<String>): Any? =
        path.fold(tree) { node, key -> (node as? Map<*, *>)?.get(key) }

    /** The node with [value] set at [path]: the maps on the way are copies, empty ones go. */
    private fun put(node: Any?, path: List<String>, value: Any?): Any? {
        if (path.isEmpty()) return value
        val map = HashMap<String, Any>()
        (node as? Map<*, *>)?.forEach { (k, v) -> map[k as String] = v!! }
        val child = put(map[path[0]], path.subList(1, path.size), value)
        if (child == null) map.remove(path[0]) else map[path[0]] = child
        return map.ifEmpty { null }
    }

    private fun overlaps(a: List<String>, b: List<String>): Boolean {
        val n = minOf(a.size, b.size)
        return a.subList(0, n) == b.subList(0, n)
    }

    companion object {
        /**
         * Unlike Firebase, getInstance here needs no initialized FirebaseApp, and there is one
         * database per process.
         */
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance(): FirebaseDatabase = instance
    }
}

/**
 * Unlike Firebase, which throws DatabaseException for paths containing '.', '#', '$', '[' or ']',
 * this stub accepts any characters and only drops empty segments.
 */
internal fun splitPath(path: String): List<String> = path.split('/').filter { it.isNotEmpty() }

internal fun onMainThread(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}
