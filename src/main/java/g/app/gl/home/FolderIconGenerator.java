package g.app.gl.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Draws the blank folder background, one icon edge square, into AppPrefs.folderBackground.
 */
class FolderIconGenerator {

    FolderIconGenerator(Context context) {
        // The saved icon size when it is above zero, else 48 dp; at density 2.0 that is 96 px.
        int edge = AppPrefs.iconSize > 0 ? AppPrefs.iconSize
                : (int) (48 * context.getResources().getDisplayMetrics().density);
        Bitmap bitmap = Bitmap.createBitmap(edge, edge, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0x66FFFFFF);
        // Corners round by a fifth of the edge: a 100 px square gets 20 px corners.
        new Canvas(bitmap).drawRoundRect(new RectF(0, 0, edge, edge), edge / 5f, edge / 5f, paint);
        AppPrefs.folderBackground = bitmap;
    }
}
