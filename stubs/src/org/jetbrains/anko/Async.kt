// Stands in for Anko's async helpers (org.jetbrains.anko), not served here: doAsync runs its block
// on a background thread, uiThread posts to the main looper, Context.runOnUiThread runs on it.
package org.jetbrains.anko

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import java.util.concurrent.Future

class AnkoAsyncContext<T>(val receiver: T)

private val executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit): Future<*> =
    executor.submit { AnkoAsyncContext(this).task() }

fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit) {
    mainHandler.post { f(receiver) }
}

fun Context.runOnUiThread(f: Context.() -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) f() else mainHandler.post { f() }
}
