// Stands in for Cloud Firestore (com.google.firebase.firestore), a server that cannot be had here: a
// small working document store, in memory for the app's process. Documents are kept by path
// ("users/<id>/activities/<id>") as copies of the maps written (whole numbers as Long, decimals as
// Double, lists as ArrayList); set replaces a document, or with SetOptions.merge() keeps the fields
// it leaves out; add gives a new random id; a collection reads its documents in id order. A snapshot
// listener gets its document at once and after each write or delete of it, on the main looper,
// until its registration is removed. With logging enabled each write goes to the Android log.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.runTask
import java.util.Date
import java.util.TreeMap
import java.util.UUID

class FirebaseFirestore private constructor() {
    private val documents = TreeMap<String, Map<String, Any?>>()
    private val registrations = ArrayList<Registration>()

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    @Synchronized
    internal fun read(path: String) = documents[path]?.let(::copyMap)

    @Synchronized
    internal fun list(collectionPath: String) = documents.keys
        .filter { it.startsWith("$collectionPath/") && '/' !in it.substring(collectionPath.length + 1) }
        .map { DocumentSnapshot(it.substringAfterLast('/'), read(it)) }

    @Synchronized
    internal fun write(path: String, data: Map<String, *>?, merge: Boolean = false) {
        val stored = data?.let { copyMap(if (merge) documents[path].orEmpty() + it else it) }
        if (stored == null) documents.remove(path) else documents[path] = stored
        if (loggingEnabled) Log.d("Firestore", "$path: $stored")
        registrations.filter { it.path == path }.forEach { it.fire() }
    }

    @Synchronized
    internal fun listen(path: String, listener: EventListener<DocumentSnapshot>) =
        Registration(path, listener).also { registrations.add(it); it.fire() }

    internal inner class Registration(val path: String, private val listener: EventListener<DocumentSnapshot>) :
        ListenerRegistration {
        fun fire() {
            val snapshot = DocumentSnapshot(path.substringAfterLast('/'), read(path))
            Handler(Looper.getMainLooper()).post {
                if (synchronized(this@FirebaseFirestore) { this in registrations }) listener.onEvent(snapshot, null)
            }
        }

        override fun remove() {
            synchronized(this@FirebaseFirestore) { registrations.remove(this) }
        }
    }

    companion object {
        private val instance = FirebaseFirestore()
        private var loggingEnabled = false

        @JvmStatic
        fun getInstance() = instance

        @JvmStatic
        fun setLoggingEnabled(loggingEnabled: Boolean) {
            this.loggingEnabled = loggingEnabled
        }

        private fun copy(value: Any?): Any? = when (value) {
            is Map<*, *> -> value.entries.associateTo(HashMap<String, Any?>()) { it.key.toString() to copy(it.value) }
            is List<*> -> value.mapTo(ArrayList(), ::copy)
            is Int, is Short, is Byte -> (value as Number).toLong()
            is Float -> value.toDouble()
            is Date -> Date(value.time)
            else -> value
        }

        @Suppress("UNCHECKED_CAST")
        private fun copyMap(map: Map<String, *>) = copy(map) as Map<String, Any?>
    }
}

class CollectionReference internal constructor(private val store: FirebaseFirestore, private val path: String) {
    fun document(documentPath: String) = DocumentReference(store, "$path/$documentPath")

    fun add(data: Map<String, *>): Task<DocumentReference> = runTask {
        document(UUID.randomUUID().toString().replace("-", "").take(20)).also { store.write(it.path, data) }
    }

    fun get(): Task<QuerySnapshot> = runTask { QuerySnapshot(store.list(path)) }
}

class DocumentReference internal constructor(private val store: FirebaseFirestore, internal val path: String) {
    val id: String
        get() = path.substringAfterLast('/')

    fun collection(collectionPath: String) = CollectionReference(store, "$path/$collectionPath")

    fun set(data: Map<String, *>, options: SetOptions? = null): Task<Void?> = runTask {
        store.write(path, data, options != null && options.merge)
        null
    }

    fun get(): Task<DocumentSnapshot> = runTask { DocumentSnapshot(id, store.read(path)) }

    fun delete(): Task<Void?> = runTask {
        store.write(path, null)
        null
    }

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration = store.listen(path, listener)
}

class DocumentSnapshot internal constructor(val id: String, val data: Map<String, Any?>?) {
    fun exists() = data != null

    fun get(field: String) = data?.get(field)

    fun getString(field: String) = get(field) as String?

    fun getLong(field: String) = (get(field) as Number?)?.toLong()

    fun getBoolean(field: String) = get(field) as Boolean?

    fun getDate(field: String) = get(field) as Date?
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)

class SetOptions private constructor(internal val merge: Boolean) {
    companion object {
        @JvmStatic
        fun merge() = SetOptions(true)
    }
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: Exception?)
}

fun interface ListenerRegistration {
    fun remove()
}
