/*
 * Copies the rest of the input to the output and returns the byte count; neither stream is closed.
 */
package stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamCopier {
    public static long copy(InputStream input, OutputStream output) throws IOException {
        return input.transferTo(output);
    }
}
