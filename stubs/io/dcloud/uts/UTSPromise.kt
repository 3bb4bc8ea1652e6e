// Stand-in for the script host's runtime (io.dcloud.uts): a script promise that settles once.
package io.dcloud.uts

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

class UTSPromise<T>(executor: (resolve: (T) -> Unit, reject: (Any?) -> Unit) -> Unit) {
	internal val deferred = CompletableDeferred<T>()

	init {
		try {
			executor({ deferred.complete(it) }, { reject(it) })
		} catch (e: Throwable) {
			reject(e)
		}
	}

	private fun reject(reason: Any?) {
		deferred.completeExceptionally(reason as? Throwable ?: Exception(reason.toString()))
	}
}

fun <T> UTSPromise<T>.toDeferred(): Deferred<T> = deferred
