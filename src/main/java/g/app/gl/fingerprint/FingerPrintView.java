/*
 * Image view that runs a fingerprint scan and passes its outcome to a listener. setup stores the
 * listener and tint, then starts a scan through a FingerprintAuthenticator that calls back into
 * this view. The view forwards each result to the listener, and stopAuthentication cancels the
 * scan.
 */
package g.app.gl.fingerprint;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FingerPrintView extends ImageView implements FingerprintAuthenticator.Callback {

	/**
	 * Created anew on each started scan; stays null if no scan was started.
	 */
	private FingerprintAuthenticator authenticator;
	private Listener listener;

	public FingerPrintView(Context context) {
		super(context);
	}

	public FingerPrintView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void startAuthentication() {
		Context context = getContext();

		// Returns without a scan before API 23, with no hardware, or with no enrolled
		// fingerprints, leaving visibility as it was.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;

		FingerprintManager manager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
		if (manager != null) {
			if (!manager.isHardwareDetected()) return;
			// Missing permission is reported through the listener, which must already be set;
			// setup assigns it before calling this.
			if (ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
				listener.showMessage("Enable Fingerprint authentication permission for AUG L");
				return;
			}
			if (manager.hasEnrolledFingerprints()) {
				try {
					// The view is made visible only when a scan is attempted; if starting one
					// throws, the view is set to GONE.
					setVisibility(VISIBLE);
					authenticator = new FingerprintAuthenticator(context, this);
					authenticator.authenticate(manager, null);
				} catch (Exception e) {
					setVisibility(GONE);
				}
			}
		}
	}

	/**
	 * Does nothing if no scan was ever started.
	 */
	public void stopAuthentication() {
		if(authenticator != null)
			authenticator.cancel();
	}

	/**
	 * Call this before any callback arrives, since onError, onFailed and onSucceeded all
	 * dereference listener.
	 */
	public void setup(Listener listener, int tintColor) {
		this.listener = listener;
		setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
		startAuthentication();
	}

	@Override
	public void onError() { 
		listener.onError(); 
	}

	@Override
	public void onFailed() {
		listener.onFailed(); 
	}

	@Override
    public void onSucceeded() {
		listener.onSucceeded(); 
	}
	
	public interface Listener {
		void showMessage(String msg);
        void onError();
        void onFailed();
		void onSucceeded();
	}
}
