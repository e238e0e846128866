/*
 * One static call looks up a drawable by resource id and sets it on the given view, on the
 * caller's thread.
 */
package com.li.fayrouze;

import android.content.res.Resources;
import android.widget.ImageView;

/**
 * Loads the screens' background images.
 */
public final class ImageLoader {

    /**
     * Private, so the class is only used through its static method.
     */
    private ImageLoader() {
    }

    public static void loadDrawable(final ImageView imageView, final Resources resources, final int drawableId) {
        // An unknown id makes getDrawable throw Resources.NotFoundException, and the view keeps
        // its current image.
        imageView.setImageDrawable(resources.getDrawable(drawableId));
    }
}
