package g.app.gl.locker;

import android.app.Activity;
import android.os.Bundle;

/**
 * Short-lived activity. Starting it tells the service to begin fingerprint listening on its
 * overlay.
 */
public class ForFinger extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires Passwordservice.listener to be set by the service's initialize().
        Passwordservice.listener.onVerified(true);
        finish();
    }
}
