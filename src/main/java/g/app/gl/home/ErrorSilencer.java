/*
 * Provides a static method that accepts an exception and does nothing with it.
 */
package g.app.gl.home;

public class ErrorSilencer {
	public static void swallow(Exception e) {
	}
}
