// Stands in for Cloud Storage for Firebase (com.google.firebase.storage), a server that cannot be had
// here: bytes are kept as files under the app's files dir, firebase-storage/<path>, so a reference's
// downloadUrl is a file:// URI that Picasso and Glide open, and getReferenceFromUrl takes such a URI
// back to its reference. The metadata's content type is not kept. The app's Context is the running
// application's (ActivityThread.currentApplication), read at each use, so no set-up call is needed.
package com.google.firebase.storage

import android.content.Context
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.runTask
import java.io.File
import java.io.FileNotFoundException

class FirebaseStorage private constructor() {
    internal val context: Context
        get() = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context

    val reference: StorageReference
        get() = StorageReference(this, File(context.filesDir, "firebase-storage"))

    fun getReferenceFromUrl(fullUrl: String) = StorageReference(this, File(Uri.parse(fullUrl).path!!))

    companion object {
        private val instance = FirebaseStorage()

        @JvmStatic
        fun getInstance() = instance
    }
}

class StorageReference internal constructor(private val storage: FirebaseStorage, private val file: File) {
    val downloadUrl: Task<Uri>
        get() = runTask {
            if (!file.isFile) throw FileNotFoundException("Object does not exist at location.")
            Uri.fromFile(file)
        }

    fun child(pathString: String) = StorageReference(storage, File(file, pathString))

    fun putFile(uri: Uri, metadata: StorageMetadata? = null): Task<Void?> = runTask {
        write(storage.context.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
    }

    fun putBytes(bytes: ByteArray, metadata: StorageMetadata): Task<Void?> = runTask { write(bytes) }

    fun getBytes(maxDownloadSizeBytes: Long): Task<ByteArray> = runTask {
        if (file.length() > maxDownloadSizeBytes) throw IndexOutOfBoundsException("The maximum allowed buffer size was exceeded.")
        file.readBytes()
    }

    fun delete(): Task<Void?> = runTask {
        if (!file.delete()) throw FileNotFoundException("Object does not exist at location.")
        null
    }

    private fun write(bytes: ByteArray): Void? {
        file.parentFile!!.mkdirs()
        file.writeBytes(bytes)
        return null
    }
}

class StorageMetadata private constructor(val contentType: String?) {
    class Builder {
        private var contentType: String? = null

        fun setContentType(contentType: String?) = apply { this.contentType = contentType }

        fun build() = StorageMetadata(contentType)
    }
}
