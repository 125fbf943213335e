// Stand-in for the device's media decoder: a Robolectric shadow of MediaMetadataRetriever that
// reads real tags, duration and artwork with jaudiotagger.
package device;

import android.media.MediaMetadataRetriever;

import java.io.File;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaMetadataRetriever.class)
public final class ShadowMediaRetriever {
    private AudioFile audioFile;

    @Implementation
    protected void setDataSource(String path) {
        try {
            audioFile = AudioFileIO.read(new File(path));
        } catch (Exception unreadable) {
            throw new IllegalArgumentException(unreadable);
        }
    }

    @Implementation
    protected String extractMetadata(int keyCode) {
        switch (keyCode) {
            case MediaMetadataRetriever.METADATA_KEY_TITLE:
                return tagField(FieldKey.TITLE);
            case MediaMetadataRetriever.METADATA_KEY_ARTIST:
                return tagField(FieldKey.ARTIST);
            case MediaMetadataRetriever.METADATA_KEY_DURATION:
                return String.valueOf(Math.round(audioFile.getAudioHeader().getPreciseTrackLength() * 1000));
            default:
                // Every key but title, artist and duration gives null in this stub, while the
                // platform retriever also returns album, bitrate, MIME type and others the file
                // holds.
                return null;
        }
    }

    @Implementation
    protected byte[] getEmbeddedPicture() {
        Tag tag = audioFile.getTag();
        Artwork artwork = tag == null ? null : tag.getFirstArtwork();
        return artwork == null ? null : artwork.getBinaryData();
    }

    @Implementation
    protected void release() {
        audioFile = null;
    }

    private String tagField(FieldKey key) {
        Tag tag = audioFile.getTag();
        String value = tag == null ? "" : tag.getFirst(key);
        return value.isEmpty() ? null : value;
    }
}
