/*
 * An immutable holder for a track's title, artist and duration, the duration boxed so it can be
 * null.
 */
package media;

public final class TrackMetadata {
    public final String title;
    public final String artist;
    public final Long durationMs;

    public TrackMetadata(String title, String artist, Long durationMs) {
        this.title = title;
        this.artist = artist;
        this.durationMs = durationMs;
    }
}
