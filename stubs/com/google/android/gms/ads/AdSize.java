// Stand-in for the AdMob SDK (not served here): a banner size in dp.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getWidthInPixels(Context context) {
        return Math.round(width * context.getResources().getDisplayMetrics().density);
    }

    public int getHeightInPixels(Context context) {
        return Math.round(height * context.getResources().getDisplayMetrics().density);
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float shorterSideDp = Math.min(metrics.widthPixels, metrics.heightPixels) / metrics.density;
        // The height here is only ever 50 or 90 dp, chosen by whether the shorter screen side is
        // under 600 dp; the SDK computes an adaptive height from the screen.
        return new AdSize(width, shorterSideDp < 600 ? 50 : 90);
    }

    /** Reads an XML size: "BANNER" or "WIDTHxHEIGHT"; null when it is neither. */
    static AdSize parse(String text) {
        if (text == null) {
            return null;
        }
        if (text.trim().equals("BANNER")) {
            return BANNER;
        }
        String[] parts = text.trim().split("x");
        try {
            return parts.length == 2 ? new AdSize(Integer.parseInt(parts[0]), Integer.parseInt(parts[1])) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
