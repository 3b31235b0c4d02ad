/*
 * Declares an Activity subclass that adds no members or behavior.
 */
package g.app.gl.home;

import android.app.Activity;

public class FakeLauncherActivity extends Activity


{
}
