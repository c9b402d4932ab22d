/*
 * Shows the current user's name and email, read once in onCreate, and signs out and closes the
 * screen when the button is tapped.
 */
package com.seltaria.holidayrecipes

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.auth.FirebaseAuth

/**
 * The signed-in account's name and email, and signing out.
 */
class AccountActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account)

        val auth = FirebaseAuth.getInstance()
        // With no signed-in user both texts are set to null and show empty.
        findViewById<TextView>(R.id.textName).text = auth.currentUser?.displayName
        findViewById<TextView>(R.id.textEmail).text = auth.currentUser?.email
        findViewById<Button>(R.id.buttonSignOut).setOnClickListener {
            auth.signOut()
            finish()
        }
    }
}
