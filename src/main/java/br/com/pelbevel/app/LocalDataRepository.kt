/*
 * Keeps a user's check-ins and goals as JSON arrays in a SharedPreferences file named after the
 * user id, so each user id has its own store. Every load parses the whole stored array and every
 * save replaces it, so callers load the list, change it and save it back.
 */
package br.com.pelbevel.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

internal class LocalDataRepository(context: Context, userId: String) {
    private val prefs = context.getSharedPreferences("consistencia_user_$userId", Context.MODE_PRIVATE)

    /**
     * Any malformed entry or missing required key (id, createdAt, mood, anxiety or energy) throws
     * inside runCatching and empties the whole result, not only that entry. Missing tension or
     * clarity reads as 0, and missing text fields read as empty strings.
     */
    fun loadCheckIns(): List<CheckIn> = runCatching {
        val array = JSONArray(prefs.getString("checkins", "[]") ?: "[]")
        (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            CheckIn(
                id = item.getString("id"),
                createdAt = item.getLong("createdAt"),
                mood = item.getInt("mood"),
                anxiety = item.getInt("anxiety"),
                energy = item.getInt("energy"),
                tension = item.optInt("tension", 0),
                clarity = item.optInt("clarity", 0),
                note = item.optString("note"),
                smallAction = item.optString("smallAction"),
                reflection = item.optString("reflection")
            )
        }
    }.getOrDefault(emptyList())

    fun saveCheckIns(items: List<CheckIn>) {
        val array = JSONArray()
        items.forEach { item ->
            array.put(JSONObject().apply {
                put("id", item.id)
                put("createdAt", item.createdAt)
                put("mood", item.mood)
                put("anxiety", item.anxiety)
                put("energy", item.energy)
                put("tension", item.tension)
                put("clarity", item.clarity)
                put("note", item.note)
                put("smallAction", item.smallAction)
                put("reflection", item.reflection)
            })
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a later load on this object already sees the new array.
        prefs.edit().putString("checkins", array.toString()).apply()
    }

    /**
     * The two default goals appear only when parsing fails, because a missing key reads as "[]"
     * and gives an empty list. They are not stored until saveGoals runs.
     */
    fun loadGoals(): List<Goal> = runCatching {
        val array = JSONArray(prefs.getString("goals", "[]") ?: "[]")
        (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            Goal(item.getString("id"), item.getString("title"), item.getBoolean("completed"))
        }
    }.getOrDefault(
        listOf(
            Goal(title = "Fazer um check-in por dia"),
            Goal(title = "Escolher uma pequena ação possível")
        )
    )

    fun saveGoals(items: List<Goal>) {
        val array = JSONArray()
        items.forEach { item ->
            array.put(JSONObject().apply {
                put("id", item.id)
                put("title", item.title)
                put("completed", item.completed)
            })
        }
        prefs.edit().putString("goals", array.toString()).apply()
    }
}
