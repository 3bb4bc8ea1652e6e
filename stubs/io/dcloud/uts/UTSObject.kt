// Stand-in for the script host's runtime (io.dcloud.uts): base of objects handed to scripts.
package io.dcloud.uts

open class UTSObject

annotation class JsonNotNull
