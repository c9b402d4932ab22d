package app.home

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the recipe list from the assets file. Malformed JSON or a missing required key throws
 * JSONException.
 */
class RecipeLoader(private val context: Context) {

    // Reads assets/recipes.json; position is the index in the array.
    fun load(): ArrayList<Recipe> {
        val text = context.assets.open("recipes.json").bufferedReader().use { it.readText() }
        val array = JSONArray(text)
        val result = ArrayList<Recipe>()
        for (i in 0 until array.length()) {
            val obj = array.getJSONObject(i)
            // number, title, category and mealType are required. The two flags default to 0 when
            // absent.
            result.add(Recipe(i, obj.getInt("number"), obj.getString("title"),
                lines(obj, "ingredients"), lines(obj, "steps"), obj.getInt("category"),
                obj.getInt("mealType"), obj.optInt("mealMenuFlag", 0), obj.optInt("newRecipesFlag", 0)))
        }
        return result
    }

    // A field may be an array of lines or one "\n"-joined string.
    private fun lines(obj: JSONObject, key: String): String {
        // When the field is not an array, its string is used, or "" when the key is absent. An
        // array ["a", "b"] becomes "a\nb".
        val array = obj.optJSONArray(key) ?: return obj.optString(key, "")
        return (0 until array.length()).joinToString("\n") { array.getString(it) }
    }
}
