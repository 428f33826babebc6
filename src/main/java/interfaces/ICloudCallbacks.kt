/*
 * Callback interface whose single method signals that the cloud has started.
 */
package interfaces

interface ICloudCallbacks {
    fun onCloudStarted()
}
