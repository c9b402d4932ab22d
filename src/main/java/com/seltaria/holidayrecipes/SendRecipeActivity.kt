/*
 * Checks the three fields and, when all have text, writes them as one new child under sentRecipes
 * for the current user, then clears the form. Success is reported as soon as the write is started;
 * the result of setValue is not awaited.
 */
package com.seltaria.holidayrecipes

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase

/**
 * A signed-in user sends a recipe of their own: it is pushed under sentRecipes/<uid>.
 */
class SendRecipeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_send_recipe)

        val titleEdit = findViewById<EditText>(R.id.textTitle)
        val ingredientsEdit = findViewById<EditText>(R.id.textIngredients)
        val stepsEdit = findViewById<EditText>(R.id.textSteps)
        findViewById<Button>(R.id.buttonSend).setOnClickListener {
            // Checked in screen order, so only the first empty field is reported.
            if (titleEdit.length() == 0) {
                showSnackbar(getString(R.string.textNoTitle))
            } else if (ingredientsEdit.length() == 0) {
                showSnackbar(getString(R.string.textNoIngredients))
            } else if (stepsEdit.length() == 0) {
                showSnackbar(getString(R.string.textNoSteps))
            } else {
                val recipe = HashMap<String, Any>()
                // The texts are saved as typed; a field of spaces only has a length above 0 and
                // counts as filled.
                recipe["title"] = titleEdit.text.toString()
                recipe["ingredients"] = ingredientsEdit.text.toString()
                recipe["steps"] = stepsEdit.text.toString()
                // currentUser!! needs a signed-in user; without one the tap throws.
                FirebaseDatabase.getInstance().reference.child("sentRecipes")
                    .child(FirebaseAuth.getInstance().currentUser!!.uid).push().setValue(recipe)
                titleEdit.text.clear()
                ingredientsEdit.text.clear()
                stepsEdit.text.clear()
                showSnackbar(getString(R.string.textRecipeSent))
            }
        }
    }

    private fun showSnackbar(message: String) {
        // Anchored to the content root, which holds every activity layout.
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT).show()
    }
}
