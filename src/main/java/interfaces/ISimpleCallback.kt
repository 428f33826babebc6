/*
 * Callback for completion that carries no result, only the onDone signal.
 */
package interfaces

interface ISimpleCallback {
    fun onDone()
}
