/*
 * Draws an author's avatar into a recipe list row once a Firebase Realtime Database read returns.
 * The snapshot's value is passed to Glide as the image source and rendered centre-cropped into the
 * holder's authorPhoto view, with the empty-avatar drawable shown until it arrives.
 */
package com.seltaria.holidayrecipes

import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class AvatarLoadCallback(
    private val activity: RecipeActivity,
    private val holder: RecipeActivity.RecipeAdapter.RecipeViewHolder
) : ValueEventListener {
    override fun onDataChange(photoSnapshot: DataSnapshot) {
        // Nothing is loaded when the activity's isContextAlive check rejects its context.
        if (!activity.isContextAlive(activity.appContext)) return
        Glide.with(activity.appContext)
            .load(photoSnapshot.value)
            .apply(
                RequestOptions().placeholder(
                    ContextCompat.getDrawable(
                        activity.appContext,
                        R.drawable.empty_avatar
                    )
                )
                    .dontAnimate()
                    .centerCrop()
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
            )
            .into(holder.authorPhoto)
    }

    /**
     * A cancelled read leaves the row showing whatever it already had.
     */
    override fun onCancelled(error: DatabaseError) {
    }
}
