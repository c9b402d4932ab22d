/*
 * Reads and parses a bundled JSON array in one pass, closing the asset stream.
 */
package common

import android.content.Context
import org.json.JSONArray

class JsonArrayLoader(private val context: Context) {

    // Reads the nutrition table from assets/kcal.json.
    fun load(): JSONArray {
        val text = context.assets.open("kcal.json").bufferedReader().use { it.readText() }
        return JSONArray(text)
    }
}
