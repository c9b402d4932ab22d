/*
 * Builds NutritionInfo values from a JSON array: parseArray walks the array by index and hands
 * each object element to parseItem, which copies five fields as raw strings.
 */
package app.home

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class NutritionInfo(
    val name: String,
    val protein: String,
    val fat: String,
    val carbs: String,
    val kcal: String
) {
    companion object {
        fun parseArray(array: JSONArray): ArrayList<NutritionInfo> {
            val result = ArrayList<NutritionInfo>()
            val length = array.length()
            for (i in 0 until length) {
                // An element that is not a JSON object makes getJSONObject throw, so it is dropped
                // and the loop goes on; the result can be shorter than the input.
                try {
                    val obj = array.getJSONObject(i)
                    result.add(parseItem(obj))
                } catch (e: JSONException) {
                }
            }
            return result
        }

        private fun parseItem(obj: JSONObject): NutritionInfo {
            val name = obj.optString("name", "")
            val protein = obj.optString("protein", "")
            val fat = obj.optString("fat", "")
            // The carbs value is read from the key "carbo"; an absent key falls back to the given
            // default instead of throwing.
            val carbs = obj.optString("carbo", "")
            val kcal = obj.optString("kcal", "")
            return NutritionInfo(name, protein, fat, carbs, kcal)
        }
    }
}
