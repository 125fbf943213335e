/*
 * Reports a failure by logging it at error level under the tag "Failures"; it never throws.
 */
package error;

import android.util.Log;

public final class Failures {
    public static void fail(String message) {
        Log.e("Failures", message);
    }
}
