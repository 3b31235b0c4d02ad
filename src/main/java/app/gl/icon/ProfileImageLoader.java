/*
 * Loads a stored image from the app's files directory and returns it as a circular drawable.
 * Decoding goes through BitmapDecoder at half-screen-height scale.
 */
package app.gl.icon;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;

import g.app.gl.home.AppPrefs;

public class ProfileImageLoader {

    public RoundedBitmapDrawable loadProfileImage(Context context, String imgName) {

        Bitmap bitmap;

        String filePath = context.getFilesDir() + "/" + imgName;
        BitmapDecoder decoder = new BitmapDecoder();
        bitmap = decoder.loadScaledBitmap(filePath, context, false);

        // When the file is missing or cannot be decoded, the matching flag is set to false:
        // OWNERIMG for "ownerimg" and GUESTIMG for any other name.
        if (bitmap == null) {
            SharedPreferences.Editor editor = AppPrefs.prefs.edit();
            editor.putBoolean(imgName.equals("ownerimg")? "OWNERIMG" : "GUESTIMG", false);
            editor.apply();
            return null;
        }

        RoundedBitmapDrawable roundedDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
        if (roundedDrawable == null) return null;

        roundedDrawable.setCircular(true);
        return roundedDrawable;
    }

}
