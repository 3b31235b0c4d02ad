package g.app.gl.al.clrpicker;

import android.content.Context;

/**
 * Picks an opaque colour: the colour picker without its alpha bar.
 */
public class ColorWheelDialog extends ColorPickerDialog {

    public interface OnNoAlphaColourPickedListener {
        void onColourPicked(ColorWheelDialog colorWheelDialog, int color);
    }

    public ColorWheelDialog(Context context, int initialColor, final OnNoAlphaColourPickedListener listener) {
        // The cast holds because the wrapper passes itself, which is this ColorWheelDialog.
        super(context, initialColor, false, (dialog, color) -> listener.onColourPicked((ColorWheelDialog) dialog, color));
    }
}
