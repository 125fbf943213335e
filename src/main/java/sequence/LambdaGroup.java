/*
 * Function bodies picked by an id: id 3 tests whether a File is an audio file, id 4 formats a byte
 * as hex.
 */
package sequence;

import java.io.File;
import java.util.function.Function;
import java.util.regex.Pattern;

public final class LambdaGroup implements Function<Object, Object> {
    /**
     * matches() needs the whole name to fit and .* is greedy, so "song.live.mp3" and "A.FLAC"
     * match while "mp3" alone or "a.mp3.txt" do not.
     */
    private static final Pattern AUDIO_NAME = Pattern.compile("(?i).*\\.(mp3|m4a|aac|flac|wav|ogg|opus)");
    private final int id;

    public LambdaGroup(int id) {
        this.id = id;
    }

    @Override
    public Object apply(Object argument) {
        switch (id) {
            case 3:
                // Whether the File is a file with an audio extension.
                File file = (File) argument;
                // A directory named like "x.mp3" fails isFile, as does a path that does not exist.
                return file.isFile() && AUDIO_NAME.matcher(file.getName()).matches();
            case 4:
                // A Byte as two lowercase hex digits.
                return String.format("%02x", (Byte) argument);
            default:
                throw new IllegalArgumentException("No lambda " + id);
        }
    }
}
