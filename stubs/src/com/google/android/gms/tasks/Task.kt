// Stands in for Google Play services Tasks (com.google.android.gms.tasks), not served here: the
// outcome of a Firebase stand-in's call, done when handed back (the stand-ins work on the device),
// with a result or an exception. Its listeners run on the main looper, in the order they were added.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

fun interface OnCompleteListener<TResult> {
    fun onComplete(task: Task<TResult>)
}

fun interface OnSuccessListener<TResult> {
    fun onSuccess(result: TResult)
}

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}

class Task<TResult> internal constructor(private val result: TResult?, val exception: Exception?) {
    val isSuccessful: Boolean
        get() = exception == null

    fun addOnCompleteListener(listener: OnCompleteListener<TResult>) = post { listener.onComplete(this) }

    @Suppress("UNCHECKED_CAST")
    fun addOnSuccessListener(listener: OnSuccessListener<TResult>) =
        post { if (exception == null) listener.onSuccess(result as TResult) }

    fun addOnFailureListener(listener: OnFailureListener) = post { exception?.let(listener::onFailure) }

    private fun post(run: Runnable): Task<TResult> {
        Handler(Looper.getMainLooper()).post(run)
        return this
    }
}

/** Runs a stand-in's work now and hands back its outcome as a done Task. */
internal fun <T> runTask(work: () -> T): Task<T> =
    try {
        Task(work(), null)
    } catch (e: Exception) {
        Task(null, e)
    }
