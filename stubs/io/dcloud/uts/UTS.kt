// Replacement for io.dcloud.uts, the uni-app runtime's library, which no registry serves: the members
// that the module calls, working. JSON is handed on to Gson.
package io.dcloud.uts

import android.app.ActivityThread
import android.content.Context
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.google.gson.JsonObject
import com.google.gson.JsonSerializer

object JSON {
    @PublishedApi
    internal val gson = GsonBuilder()
        .registerTypeAdapter(UTSJSONObject::class.java, JsonSerializer<UTSJSONObject> { src, _, _ -> src.json })
        .registerTypeAdapter(UTSJSONObject::class.java, JsonDeserializer { json, _, _ -> UTSJSONObject(json.asJsonObject) })
        .create()

    /** The text as T, or null where it is not JSON of that shape. */
    inline fun <reified T> parse(text: String): T? =
        try { gson.fromJson(text, T::class.java) } catch (e: RuntimeException) { null }

    fun stringify(value: Any?): String = gson.toJson(value)
}

class UTSJSONObject(internal val json: JsonObject) {
    fun getString(key: String): String? =
        json.get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString

    fun getJSON(key: String): UTSJSONObject? =
        json.get(key)?.takeIf { it.isJsonObject }?.let { UTSJSONObject(it.asJsonObject) }

    override fun toString() = json.toString()
}

/** A JS Map: insertion order, and forEach hands (value, key). */
class Map<K, V> {
    private val entries = LinkedHashMap<K, V>()
    fun get(key: K): V? = entries[key]
    fun set(key: K, value: V) { entries[key] = value }
    fun delete(key: K): Boolean = entries.remove(key) != null
    fun size(): Int = entries.size
    fun forEach(callback: (V, K) -> Unit) = entries.forEach { (key, value) -> callback(value, key) }
}

class UTSArray<T> : ArrayList<T>()

/** A JS function handed in; the host implements invoke. */
abstract class UTSCallback {
    var fnJS: Any? = null
    abstract fun invoke(vararg args: Any?)
}

object UTSAndroid {
    fun getAppContext(): Context? = ActivityThread.currentApplication()
}

object console {
    fun log(vararg args: Any?) = println(args.joinToString(" "))
    fun warn(vararg args: Any?) = error(*args)
    fun error(vararg args: Any?) = System.err.println(args.joinToString(" "))
}
