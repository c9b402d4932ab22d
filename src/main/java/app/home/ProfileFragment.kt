/*
 * Fills the profile screen from the current Firebase user and wires its three buttons to
 * HomeActivity. The user is read once when the view is created, so a later sign-in or name change
 * appears only when the view is built again.
 */
package app.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.firebase.auth.FirebaseAuth
import com.seltaria.holidayrecipes.HomeActivity
import com.seltaria.holidayrecipes.R

/**
 * The signed-in user's profile: name, email and photo, the drawer button, the account screen and
 * sending a recipe.
 */
class ProfileFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_profile, container, false)
        // Null when signed out; the ?. calls then leave both texts empty and hand Glide a null
        // model.
        val user = FirebaseAuth.getInstance().currentUser
        view.findViewById<TextView>(R.id.textName).text = user?.displayName
        view.findViewById<TextView>(R.id.textEmail).text = user?.email
        Glide.with(this).load(user?.photoUrl)
            .apply(RequestOptions().placeholder(R.drawable.empty_avatar).circleCrop())
            .into(view.findViewById<ImageView>(R.id.imageAvatar))

        // Cast once at view creation, so the fragment throws a ClassCastException if any other
        // activity hosts it.
        val homeActivity = activity as HomeActivity
        view.findViewById<ImageView>(R.id.navBarButton).setOnClickListener { homeActivity.showDrawer() }
        view.findViewById<Button>(R.id.buttonAccount).setOnClickListener { homeActivity.openAccount() }
        view.findViewById<Button>(R.id.buttonSendRecipe).setOnClickListener { homeActivity.openSendRecipe() }
        return view
    }
}
