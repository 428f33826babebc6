// Stands in for the Firebase Realtime Database (com.google.firebase.database), a server that cannot
// be had here: a small working tree, in memory for the app's process, shared by every reference (a
// second phone is played by writing to the same tree). setValue puts a copy of the value at the
// reference's path (maps as HashMap, whole numbers as Long, decimals as Double, enums by name; null
// or an empty map removes the node). A value listener gets the value at its path at once and after
// each write at, above or below that path, on the main looper, until it is removed. Nothing here
// raises a DatabaseError.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.runTask

class FirebaseDatabase private constructor() {
    private var root: Any? = null
    private val listeners = ArrayList<Pair<List<String>, ValueEventListener>>()

    fun getReference(path: String) = DatabaseReference(this, keys(path))

    @Synchronized
    internal fun read(keys: List<String>) = copy(keys.fold(root) { node, key -> (node as? Map<*, *>)?.get(key) })

    @Synchronized
    internal fun write(keys: List<String>, value: Any?) {
        root = put(root, keys, copy(value))
        listeners.filter { (path, _) -> path.startsWith(keys) || keys.startsWith(path) }.forEach { (path, listener) -> fire(path, listener) }
    }

    @Synchronized
    internal fun listen(keys: List<String>, listener: ValueEventListener) {
        listeners.add(keys to listener)
        fire(keys, listener)
    }

    @Synchronized
    internal fun unlisten(listener: ValueEventListener) {
        listeners.removeAll { it.second === listener }
    }

    private fun fire(keys: List<String>, listener: ValueEventListener) {
        val snapshot = DataSnapshot(read(keys))
        Handler(Looper.getMainLooper()).post { listener.onDataChange(snapshot) }
    }

    private fun put(node: Any?, keys: List<String>, value: Any?): Any? {
        if (keys.isEmpty()) return value
        val map = HashMap((node as? Map<String, Any?>).orEmpty())
        val child = put(map[keys[0]], keys.drop(1), value)
        if (child == null) map.remove(keys[0]) else map[keys[0]] = child
        return map.ifEmpty { null }
    }

    private fun List<String>.startsWith(prefix: List<String>) = size >= prefix.size && subList(0, prefix.size) == prefix

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance() = instance

        internal fun keys(path: String) = path.split('/').filter { it.isNotEmpty() }

        private fun copy(value: Any?): Any? = when (value) {
            is Map<*, *> -> HashMap<String, Any?>().apply { value.forEach { (k, v) -> copy(v)?.let { put(k.toString(), it) } } }
                .ifEmpty { null }
            is List<*> -> value.mapTo(ArrayList(), ::copy)
            is Int, is Short, is Byte -> (value as Number).toLong()
            is Float -> value.toDouble()
            is Enum<*> -> value.name
            else -> value
        }
    }
}

class DatabaseReference internal constructor(private val database: FirebaseDatabase, private val keys: List<String>) {
    fun child(pathString: String) = DatabaseReference(database, keys + FirebaseDatabase.keys(pathString))

    fun setValue(value: Any?): Task<Void?> = runTask {
        database.write(keys, value)
        null
    }

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        database.listen(keys, listener)
        return listener
    }

    fun removeEventListener(listener: ValueEventListener) = database.unlisten(listener)
}

class DataSnapshot internal constructor(val value: Any?)

class DatabaseError private constructor()

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)

    fun onCancelled(error: DatabaseError)
}
