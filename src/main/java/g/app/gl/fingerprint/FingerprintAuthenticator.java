/*
 * Runs one fingerprint scan through FingerprintManager and reduces its results to three callbacks:
 * error, failed match and success, dropping codes and messages. Each authenticate call creates a
 * CancellationSignal that cancel uses and then discards. cancel does nothing until authenticate
 * has started a scan.
 */
package g.app.gl.fingerprint;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.support.v4.app.ActivityCompat;

public class FingerprintAuthenticator extends FingerprintManager.AuthenticationCallback {

    private Context context;
    /**
     * Non-null only from a started authenticate until cancel.
     */
    private CancellationSignal cancellationSignal;
    private Callback callback;

    FingerprintAuthenticator(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    public void cancel() {
        if (cancellationSignal != null) { // If there's an active fingerprint scan
            cancellationSignal.cancel(); // Cancel it
            // Clearing it makes later cancel calls do nothing.
            cancellationSignal = null;
        }
    }

    public void authenticate(FingerprintManager manager, FingerprintManager.CryptoObject crypto) {
        // Without USE_FINGERPRINT the scan is skipped and no callback ever fires.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        cancellationSignal = new CancellationSignal();
        // This object receives the results; no handler is passed, and crypto may be null as
        // FingerPrintView passes it.
        manager.authenticate(crypto, cancellationSignal, 0 /* flags */, this, null);


    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        callback.onError();
    }

    /**
     * Help hints from the sensor are ignored, so the callback hears nothing until an error, a
     * failed match or success.
     */
    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {

    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        callback.onSucceeded();
    }

    @Override
    public void onAuthenticationFailed() {
        callback.onFailed();
    }

    public interface Callback {
        void onError();
        void onFailed();
        void onSucceeded();
    }
}
