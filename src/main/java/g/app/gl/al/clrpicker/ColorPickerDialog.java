package g.app.gl.al.clrpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Picks a colour with alpha: one bar per channel (alpha, red, green, blue) over a swatch of the
 * colour; OK hands the colour to the listener.
 */
public class ColorPickerDialog {

    public interface ColorPickListener {
        void onColorPicked(ColorPickerDialog dialog, int color);
    }

    private final AlertDialog dialog;
    private final SeekBar[] channels;
    private final View swatch;

    public ColorPickerDialog(Context context, int initialColor, ColorPickListener listener) {
        this(context, initialColor, true, listener);
    }

    ColorPickerDialog(Context context, int initialColor, boolean withAlpha, final ColorPickListener listener) {
        LinearLayout host = new LinearLayout(context);
        host.setOrientation(LinearLayout.VERTICAL);
        swatch = new View(context);
        // The swatch is 120 raw pixels high.
        host.addView(swatch, LinearLayout.LayoutParams.MATCH_PARENT, 120);
        int[] values = {Color.alpha(initialColor), Color.red(initialColor), Color.green(initialColor), Color.blue(initialColor)};
        channels = new SeekBar[withAlpha ? 4 : 3];
        for (int i = 0; i < channels.length; i++) {
            channels[i] = new SeekBar(context);
            channels[i].setMax(255);
            // Bars take the last values: without alpha, bar 0 is red (values[1]).
            channels[i].setProgress(values[i + 4 - channels.length]);
            // The listener is set after the initial progress, so getColor never runs while later
            // bars are still null.
            channels[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    swatch.setBackgroundColor(getColor());
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            host.addView(channels[i]);
        }
        // Listeners were not active while the bars were set, so the first swatch colour is applied
        // here.
        swatch.setBackgroundColor(getColor());
        // OK hands this wrapper, not the AlertDialog, to the listener. Cancel only closes.
        dialog = new AlertDialog.Builder(context).setView(host)
                .setPositiveButton(android.R.string.ok, (d, which) -> listener.onColorPicked(this, getColor()))
                .setNegativeButton(android.R.string.cancel, null).create();
    }

    /** The colour the bars show; opaque when there is no alpha bar. */
    private int getColor() {
        int alpha = channels.length == 4 ? channels[0].getProgress() : 255;
        // The colour bars start at index 1 with an alpha bar and at index 0 without one.
        int first = channels.length - 3;
        return Color.argb(alpha, channels[first].getProgress(), channels[first + 1].getProgress(), channels[first + 2].getProgress());
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
