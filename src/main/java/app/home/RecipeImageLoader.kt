/*
 * Builds an image URL for a recipe number from two string resources plus a six-digit padded file
 * name, and loads it into an ImageView with Glide. Every request uses the same placeholder, center
 * cropping and full disk caching; only the target size changes. loadImage picks the size from the
 * isTablet resource, while loadLargeImage and loadSmallImage fix it at 512 and 256 pixels.
 */
package app.home

import android.content.Context
import android.widget.ImageView

import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.seltaria.holidayrecipes.R

import com.bumptech.glide.request.RequestOptions

import com.bumptech.glide.load.engine.DiskCacheStrategy

class RecipeImageLoader {
    // Prepends up to five zeros so the number reaches six digits.
    fun padNumber(value: String): String {
        var s = value
        // Each step adds one zero only while the string is shorter than six, so "42" becomes
        // "000042" after four steps and a value of six or more characters comes back unchanged.
        if (s.length < 6) s = "0$s"
        if (s.length < 6) s = "0$s"
        if (s.length < 6) s = "0$s"
        if (s.length < 6) s = "0$s"
        if (s.length < 6) s = "0$s"
        return s
    }

    fun loadImage(num: String, image: ImageView, context: Context) {
        val photoNum = padNumber(num)
        // Tablets get a 512 by 512 request and other devices 256 by 256; both branches build the
        // URL the same way.
        if (context.resources.getBoolean(R.bool.isTablet)) {
            // The leading empty string makes the + chain concatenate as a String, since getText
            // returns a CharSequence.
            val url = "" + context.getText(R.string.url_for_recipes) +
                    context.getText(R.string.path_to_images) +
                    "images/img" + photoNum + ".webp"
            Glide.with(context)
                .load(url)
                .apply(RequestOptions()
                    .placeholder(ContextCompat.getDrawable(context, R.drawable.empty_image))
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .override(512, 512))
                .into(image)
        } else {
            val url = "" + context.getText(R.string.url_for_recipes) +
                    context.getText(R.string.path_to_images) +
                    "images/img" + photoNum + ".webp"
            Glide.with(context)
                .load(url)
                .apply(RequestOptions()
                    .placeholder(ContextCompat.getDrawable(context, R.drawable.empty_image))
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .override(256, 256))
                .into(image)
        }
    }

    fun loadLargeImage(num: String, image: ImageView, context: Context) {
        val photoNum = padNumber(num)
        val url = "" + context.getText(R.string.url_for_recipes) +
                context.getText(R.string.path_to_images) +
                "images/img" + photoNum + ".webp"
        Glide.with(context)
            .load(url)
            .apply(RequestOptions()
                .placeholder(ContextCompat.getDrawable(context, R.drawable.empty_image))
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .override(512, 512))
            .into(image)
    }

    fun loadSmallImage(num: String, image: ImageView, context: Context) {
        val photoNum = padNumber(num)
        val url = "" + context.getText(R.string.url_for_recipes) +
                context.getText(R.string.path_to_images) +
                "images/img" + photoNum + ".webp"
        Glide.with(context)
            .load(url)
            .apply(RequestOptions()
                .placeholder(ContextCompat.getDrawable(context, R.drawable.empty_image))
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .override(256, 256))
            .into(image)
    }
}
