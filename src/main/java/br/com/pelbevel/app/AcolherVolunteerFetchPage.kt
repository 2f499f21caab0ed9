/*
 * Loads the page after a given cursor and appends it to the rows already shown, skipping request
 * ids that are already present.
 */
package br.com.pelbevel.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun acolherVolunteerFetchPage(
    context: Context,
    user: LocalUser,
    cursor: String,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    rows: MutableState<List<JSONObject>>,
    nextCursor: MutableState<String?>
) {
    // A call made while busy is true returns at once and sends no request.
    if (busy.value) return
    busy.value = true
    message.value = null
    try {
        val response = AcolherGateway.call(context, user.id, "requests?cursor=${Uri.encode(cursor)}")
        val arr = response.getJSONArray("requests")
        val old = rows.value
        val added = buildList { for (i in 0 until arr.length()) add(arr.getJSONObject(i)) }
        // Keep the first occurrence of each request id
        val seen = HashSet<String>()
        // Old rows come first, so a repeated id keeps its already loaded copy: old [a,b] plus page
        // [b,c] gives [a,b,c].
        val merged = buildList {
            for (item in old + added) {
                val id = item.getString("id")
                if (seen.add(id)) add(item)
            }
        }
        rows.value = merged
        // A missing or blank cursor, or the literal text "null", sets nextCursor to null.
        nextCursor.value = response.optString("nextCursor").takeIf { it.isNotBlank() && it != "null" }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so it stops the coroutine instead of being shown as an error
        // message.
        throw e
    } catch (e: Exception) {
        message.value = e.message
    } finally {
        busy.value = false
    }
}
