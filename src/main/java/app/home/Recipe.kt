package app.home

import java.io.Serializable

/**
 * One recipe from assets/recipes.json. Serializable because it is passed in Intent extras.
 */
class Recipe(
    val position: Int, // index in HomeActivity.recipeList
    val number: Int, // recipe number; image and database keys pad it to 6 digits
    val title: String,
    val ingredients: String, // one ingredient per line
    val steps: String, // one step per line
    val category: Int, // 0..3
    val mealType: Int, // 100 breakfast, 101 supper, 102 lunch, 103 dinner
    val mealMenuFlag: Int,
    val newRecipesFlag: Int
) : Serializable
