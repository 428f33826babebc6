/*
 * Generic callback that hands one result of type T to onDone.
 */
package interfaces

interface ICallback<T> {
    fun onDone(result: T)
}
