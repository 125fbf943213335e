/*
 * Closes a resource while keeping an earlier failure as the one that propagates.
 */
package resource;

import java.io.Closeable;
import java.io.IOException;

public final class Closeables {
    /** Closes; with a cause, an exception from close is added to the cause rather than thrown. */
    public static void closeFinally(Closeable closeable, Throwable cause) throws IOException {
        // With no earlier failure, an exception from close reaches the caller unchanged.
        if (cause == null) {
            closeable.close();
            return;
        }
        try {
            closeable.close();
        } catch (Throwable closeFailure) {
            cause.addSuppressed(closeFailure);
        }
    }
}
