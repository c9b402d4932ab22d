/*
 * Hosts RegisterFragment in the container view and passes the caller's "fromActivity" string extra
 * to the fragment as its "fromActivity" argument.
 */
package com.seltaria.holidayrecipes

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import app.home.RegisterFragment

class RegistrationActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_registration)

        // A missing extra gives null, which is put into the bundle as it is.
        val activityName = intent.getStringExtra("fromActivity")
        val registrationFragment: Fragment = RegisterFragment()
        val bundle = Bundle()
        bundle.putString("fromActivity", activityName)
        registrationFragment.arguments = bundle
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        // replace runs on every onCreate, so a restored fragment is swapped for a new one.
        fragmentTransaction
            .replace(R.id.container, registrationFragment)
            .commit()
    }
}
