/*
 * Robolectric tests of MainActivity with the media store provider registered: destroy must shut
 * both executors, names must be made file-safe, collectTracks must merge disk files with indexed
 * rows and share folder artwork, and saveTrack must copy into the media store. Test audio is built
 * as small MP3 files.
 */
package jaltatro.dix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;

import device.MediaStoreProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public final class MainActivityTest {
    /**
     * Embedded as the picture of every tagged test file; cached artwork is compared against it.
     */
    private static final byte[] ARTWORK = {7, 8, 9};
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private File storage;
    private File folder;

    @Before
    public void start() {
        // Registered before the activity is built, so every resolver call from it reaches this
        // provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The provider resolves relative_path against this root, so rows under "Music/Mix/" point
        // into folder.
        storage = Environment.getExternalStorageDirectory();
        folder = new File(storage, "Music/Mix");
    }

    @Test
    public void destroyShutsDownBothExecutors() {
        controller.destroy();
        assertTrue(activity.executor.isShutdown());
        assertTrue(activity.backgroundExecutor.isShutdown());
    }

    @Test
    public void sanitizeNameMakesTextSafeAsAFileName() {
        // Expected rules: "/" and ":" become word breaks, space runs shrink to one, ends are
        // trimmed, length stops at 120, and reserved characters alone leave an empty name.
        assertEquals("a b c", MainActivity.sanitizeName("a/b:  c "));
        assertEquals(120, MainActivity.sanitizeName("x".repeat(200)).length());
        assertEquals("", MainActivity.sanitizeName("/:*?\"<>|"));
    }

    @Test
    public void collectTracksListsIndexAndDiskTracksSortedWithFolderArtwork() throws Exception {
        // A tagged file, an untagged subfolder file with a dotted name, a text file, an untagged
        // file that is also indexed, and an indexed file in the sibling folder Mix2.
        mp3(new File(folder, "tagged.mp3"), "Beta", "Band");
        mp3(new File(folder, "sub/song.live.mp3"), null, null);
        Files.writeString(new File(folder, "notes.txt").toPath(), "text");
        mp3(new File(folder, "indexed.mp3"), null, null);
        // Indexed with duration 0 although the file has frames; this track is expected back with a
        // null durationMs.
        index("Music/Mix/", "indexed.mp3", "Zulu", 0);
        mp3(new File(storage, "Music/Mix2/outside.mp3"), null, null);
        // "Music/Mix2/" begins with the folder's own text, so this checks that the match stops at
        // a path boundary.
        index("Music/Mix2/", "outside.mp3", "Outside", 1000);

        List<Map<String, Object>> tracks = activity.collectTracks(folder.getPath() + "/");

        List<Object> titles = new ArrayList<>();
        for (Map<String, Object> track : tracks) {
            titles.add(track.get("title"));
        }
        // Case-insensitive title order; song.live is the name minus only its last extension,
        // indexed.mp3 appears once under its indexed title, and notes.txt and outside.mp3 are left
        // out.
        assertEquals(List.of("Beta", "song.live", "Zulu"), titles);
        Map<String, Object> indexed = tracks.get(2);
        Map<String, Object> tagged = tracks.get(0);
        assertNull(indexed.get("durationMs"));
        assertEquals("Band", tagged.get("artist"));
        assertNotNull(tagged.get("durationMs"));
        // indexed.mp3 has no picture, so equal paths show that one track's picture is shared by
        // the others in its folder; the subfolder track gets none.
        assertEquals(tagged.get("artworkPath"), indexed.get("artworkPath"));
        assertArrayEquals(ARTWORK, Files.readAllBytes(new File((String) tagged.get("artworkPath")).toPath()));
        assertFalse(tracks.get(1).containsKey("artworkPath"));
    }

    @Test
    public void cachedArtworkIsReusedUnlessEmpty() throws Exception {
        mp3(new File(folder, "tagged.mp3"), "Beta", "Band");
        File cached = new File((String) ((Map) activity.collectTracks(folder.getPath()).get(0)).get("artworkPath"));
        Files.write(cached.toPath(), new byte[]{1});
        activity.collectTracks(folder.getPath());
        // A non-empty cache file is kept on the next scan though its bytes differ from the tag.
        assertArrayEquals(new byte[]{1}, Files.readAllBytes(cached.toPath()));
        Files.write(cached.toPath(), new byte[0]);
        activity.collectTracks(folder.getPath());
        // A zero-byte cache file counts as missing and is written again.
        assertArrayEquals(ARTWORK, Files.readAllBytes(cached.toPath()));
    }

    @Test
    public void saveTrackCopiesIntoTheMediaStoreUnderItsAlbum() throws Exception {
        File source = new File(activity.getCacheDir(), "download");
        Files.writeString(source.toPath(), "audio bytes");

        // Saved twice with the same arguments; the single row counted below shows the second save
        // adds no duplicate.
        String path = activity.saveTrack(source.getPath(), "B", "A", "Album", 3, "FLAC", "audio/flac");
        activity.saveTrack(source.getPath(), "B", "A", "Album", 3, "FLAC", "audio/flac");

        // Path layout: CultMusic, album, then two-digit number, third argument, " - ", second
        // argument and lower-cased extension, so 3 gives "03" and "FLAC" gives ".flac".
        assertEquals(new File(storage, "Music/CultMusic/Album/03 A - B.flac").getAbsolutePath(), path);
        assertEquals("audio bytes", Files.readString(new File(path).toPath()));
        try (Cursor rows = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                "_display_name = ?", new String[]{"03 A - B.flac"}, null)) {
            assertEquals(1, rows.getCount());
        }
        // A missing source gives null rather than an exception.
        assertNull(activity.saveTrack(new File(storage, "missing.mp3").getPath(), "B", "A", "Album", 3, "mp3", "audio/mpeg"));
    }

    @Test
    public void saveTrackFallsBackForABadExtensionAndABlankAlbum() throws Exception {
        File source = new File(activity.getCacheDir(), "download");
        Files.writeString(source.toPath(), "audio bytes");

        // Album " / " cleans to nothing and falls back to "Tracks", number 0 drops the prefix, and
        // extension "wav-64" is refused for "mp3" despite the audio/wav type.
        String path = activity.saveTrack(source.getPath(), "B", "A", " / ", 0, "wav-64", "audio/wav");

        assertEquals(new File(storage, "Music/CultMusic/Tracks/A - B.mp3").getAbsolutePath(), path);
    }

    /** A few MPEG-1 Layer III frame headers (128 kbit/s, 44.1 kHz) followed by zeros. */
    private static void mp3(File file, String title, String artist) throws Exception {
        // Twenty frame headers 417 bytes apart, enough for jaudiotagger to read the file as MP3.
        byte[] frames = new byte[417 * 20];
        for (int i = 0; i < frames.length; i += 417) {
            frames[i] = (byte) 0xFF;
            frames[i + 1] = (byte) 0xFB;
            frames[i + 2] = (byte) 0x90;
        }
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), frames);
        // Without a title the file stays untagged, so its title must come from its name.
        if (title != null) {
            AudioFile audio = AudioFileIO.read(file);
            Tag tag = audio.getTagOrCreateAndSetDefault();
            tag.setField(FieldKey.TITLE, title);
            tag.setField(FieldKey.ARTIST, artist);
            Artwork artwork = ArtworkFactory.getNew();
            artwork.setBinaryData(ARTWORK);
            artwork.setMimeType("image/png");
            tag.setField(artwork);
            audio.commit();
        }
    }

    /**
     * Adds a row as a media scan would; the provider joins storage root, relativePath and name, so
     * relativePath must end with "/".
     */
    private void index(String relativePath, String name, String title, long duration) {
        ContentValues values = new ContentValues();
        values.put("relative_path", relativePath);
        values.put("_display_name", name);
        values.put("title", title);
        values.put("duration", duration);
        activity.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }
}
