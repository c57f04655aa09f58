// Replacement: the live SDK's async result callback, small working version written for this module.
package tv.athena.live.api

/** Async answer of a live-room SDK call: [onDataLoaded] on success, [onDataNotAvailable] on failure. */
interface IDataCallback<T> {
    fun onDataLoaded(result: T)
    fun onDataNotAvailable(errorCode: Int, desc: String)
}
