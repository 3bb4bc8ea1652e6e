// Stand-in for the script host's runtime (io.dcloud.uts): a script array and its Number compare.
package io.dcloud.uts

open class UTSArray<E> : ArrayList<E>() {
	val length: Number
		get() = size

	fun push(element: E): Number {
		add(element)
		return size
	}
}

operator fun Int.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())
