/*
 * Lets a lock screen report a successful unlock or a forgotten-PIN request.
 */
package g.app.gl.lock;

public interface LockCallback {
    void onForgotPin();

    void onUnlock();
}
