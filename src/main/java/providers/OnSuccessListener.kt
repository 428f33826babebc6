/*
 * Callback contract through which DataProvider delivers asynchronous results to callers.
 */
package providers

interface OnSuccessListener<TResult> {
    fun onSuccess(result : TResult)
}
