/*
 * Switch whose constructors all clear the on and off text and the thumb text padding and set
 * custom thumb and track drawables, on Lollipop and later only.
 */
package g.app.gl.al.custom;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Switch;

import g.app.gl.home.R;

public class MySwitch extends Switch {
    public MySwitch(Context context) {
        super(context);
        applyStyle();
    }

    public MySwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyStyle();
    }

    public MySwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyStyle();
    }

    private void applyStyle() {
        // Older versions keep the platform's default switch look.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setTextOff("");
            setTextOn("");
            setThumbTextPadding(0);
            setThumbResource(R.drawable.settings_switch_off_thumb);
            setTrackResource(R.drawable.switch_track);
        }
    }
}
