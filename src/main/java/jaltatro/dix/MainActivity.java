/*
 * Gathers audio tracks under a folder and saves downloaded audio into the shared media store.
 * collectTracks merges rows from the MediaStore audio index with files found by walking the folder
 * on disk. It then sorts the combined list, groups it by parent directory and gives each group an
 * artwork path cached under the app's cache directory. Each track is a map with the keys path,
 * title, artist and durationMs, plus artworkPath when its folder has art. saveTrack copies a
 * readable source file into a pending MediaStore entry under Music/CultMusic/<album>/, then clears
 * the pending flag. The activity's two single-thread executors are shut down in onDestroy.
 */
package jaltatro.dix;

import android.content.ContentValues;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import base.BaseActivity;
import base.StringConcat;

import collection.ArrayHelpers;
import collection.MapHelpers;

import compare.ComparatorGroup;

import error.Failures;

import function.CapturingLambda;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import media.TrackMetadata;

import resource.Closeables;

import sequence.FilteredIterator;
import sequence.FilteredSequence;
import sequence.LambdaGroup;

import stream.StreamCopier;

import text.Encodings;
import text.FileTreeWalker;
import text.NumberParsing;
import text.StringHelpers;

import tuple.KeyValue;

public final class MainActivity extends BaseActivity {
    public static final int ZERO = 0;
    /**
     * Each executor has one thread, so tasks given to the same executor run one at a time in the
     * order they were submitted.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();

    /**
     * Replaces path-reserved and control characters with spaces, collapses runs of whitespace,
     * trims both ends and passes the result to StringHelpers.truncate with 120. Example: "  AC/DC:
     * Live?  " becomes "  AC DC  Live   ", then " AC DC Live ", then "AC DC Live".
     */
    public static String sanitizeName(String value) {
        String cleaned = Pattern.compile("[\\/:*?\"<>|\\p{Cntrl}]").matcher(value).replaceAll(" ");
        String collapsed = Pattern.compile("\\s+").matcher(cleaned).replaceAll(" ");
        // Trim characters that are whitespace or space characters from both ends.
        int start = 0;
        int end = collapsed.length() - 1;
        boolean startFound = false;
        // The first phase moves start right to the first non-blank character, and the second moves
        // end left. isSpaceChar also catches no-break spaces, which the \s collapse above leaves
        // in place. On all-blank input, start passes end and the substring is empty. For example,
        // " " gives start=1, end=0, so the result is "".
        while (start <= end) {
            char c = collapsed.charAt(!startFound ? start : end);
            boolean blank = Character.isWhitespace(c) || Character.isSpaceChar(c);
            if (!startFound) {
                if (!blank) {
                    startFound = true;
                } else {
                    start++;
                }
                continue;
            }
            if (!blank) {
                break;
            }
            end--;
        }
        return StringHelpers.truncate(collapsed.subSequence(start, end + 1).toString(), 120);
    }

    /**
     * Returns a raw ArrayList of track maps. Index rows come first, then unindexed disk files, and
     * all are sorted afterwards. The method throws if the cache cannot be written or SHA-256 is
     * unavailable.
     */
    public final ArrayList collectTracks(String directory) throws IOException, NoSuchAlgorithmException {
        int mapCapacity = MapHelpers.capacityFor(4);
        String root = new File(directory).getAbsolutePath();
        // Drop trailing separators from the absolute path.
        int rootEnd = root.length() - 1;
        // Strips trailing separators so "/sdcard/Music/" yields folderPath "/sdcard/Music" and
        // rootPrefix "/sdcard/Music/". The prefix test then rejects "/sdcard/Music2/a.mp3". If the
        // root is "/", folderPath is empty and every absolute path matches the prefix.
        while (rootEnd >= 0 && root.charAt(rootEnd) == File.separatorChar) {
            rootEnd--;
        }
        String folderPath = root.substring(0, rootEnd + 1);
        String rootPrefix = StringConcat.concat(folderPath, File.separator);
        ArrayList tracks = new ArrayList();
        String[] projection = new String[]{"_data", "title", "artist", "duration"};
        // No selection is passed, so every indexed audio row is read and the folder filtering
        // happens in the loop.
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
        if (cursor != null) {
            try {
                // A missing _data column throws. The other columns may be absent (index -1), and
                // their values then become null.
                int pathColumn = cursor.getColumnIndexOrThrow("_data");
                int titleColumn = cursor.getColumnIndex("title");
                int artistColumn = cursor.getColumnIndex("artist");
                int durationColumn = cursor.getColumnIndex("duration");
                while (cursor.moveToNext()) {
                    String trackPath = cursor.getString(pathColumn);
                    if (trackPath == null) {
                        continue;
                    }
                    File trackFile = new File(trackPath);
                    // Skips rows whose path is not an existing regular file or lies outside the
                    // folder.
                    if (!trackFile.isFile() || !trackPath.equals(folderPath) && !trackPath.startsWith(rootPrefix)) {
                        continue;
                    }
                    KeyValue pathEntry = new KeyValue("path", trackPath);
                    KeyValue titleEntry = new KeyValue("title", titleColumn >= 0 && !cursor.isNull(titleColumn) ? cursor.getString(titleColumn) : null);
                    KeyValue artistEntry = new KeyValue("artist", artistColumn >= 0 && !cursor.isNull(artistColumn) ? cursor.getString(artistColumn) : null);
                    Long durationMs = null;
                    if (durationColumn >= 0 && !cursor.isNull(durationColumn)) {
                        long duration = cursor.getLong(durationColumn);
                        // A zero or negative duration is stored as null rather than as a number.
                        if (duration > 0L) {
                            durationMs = duration;
                        }
                    }
                    Map<String, Object> trackRow = new LinkedHashMap<>(mapCapacity);
                    MapHelpers.putAll(trackRow, new KeyValue[]{pathEntry, titleEntry, artistEntry, new KeyValue("durationMs", durationMs)});
                    tracks.add(trackRow);
                }
            } catch (Throwable t) {
                try {
                    throw t;
                } finally {
                    Closeables.closeFinally(cursor, t);
                }
            }
            cursor.close();
        }

        // These are the paths taken from the index. The outer filter of the tree walk captures
        // this set.
        Collection knownPaths = new LinkedHashSet();
        for (Object track : tracks) {
            knownPaths.add(((Map) track).get("path"));
        }
        // Add files found on disk that the media index did not report.
        File directoryFile = new File(folderPath);
        if (directoryFile.isDirectory()) {
            // Nested filters over a FileTreeWalker of the folder. Each element that passes both
            // filters is used as a File.
            FilteredIterator files = new FilteredIterator(new FilteredSequence(
                    new FilteredSequence(new FileTreeWalker(directoryFile), true, new LambdaGroup(3)),
                    false,
                    new CapturingLambda(knownPaths, 3)));
            while (files.hasNext()) {
                File file = (File) files.next();
                TrackMetadata extractedMetadata;
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                // Any Exception from reading the tags gives all-null metadata, so the file is
                // still listed. The retriever is released on every path and release failures are
                // ignored. A non-Exception throwable is rethrown after release.
                try {
                    try {
                        retriever.setDataSource(file.getAbsolutePath());
                        String titleTag = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                        String artistTag = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                        String durationTag = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        // A missing duration tag stays null without parsing. Otherwise the text
                        // goes to NumberParsing.parseLongOrNull.
                        Long durationMs = durationTag != null ? NumberParsing.parseLongOrNull(durationTag) : null;
                        extractedMetadata = new TrackMetadata(titleTag, artistTag, durationMs);
                    } catch (Exception ignored) {
                        extractedMetadata = new TrackMetadata(null, null, null);
                    }
                } catch (Throwable t) {
                    try {
                        retriever.release();
                    } catch (Exception ignored) {
                    }
                    throw t;
                }
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
                // Without a title tag, the file name minus its last extension is used. "01
                // Intro.flac" becomes "01 Intro", while ".hidden" becomes an empty title.
                String title = extractedMetadata.title != null ? extractedMetadata.title : file.getName();
                if (extractedMetadata.title == null) {
                    int extensionIndex = title.lastIndexOf(".");
                    if (extensionIndex != -1) {
                        title = title.substring(0, extensionIndex);
                    }
                }

                Map<String, Object> trackRow = new LinkedHashMap<>(mapCapacity);
                MapHelpers.putAll(trackRow, new KeyValue[]{new KeyValue("path", file.getAbsolutePath()),
                        new KeyValue("title", title),
                        new KeyValue("artist", extractedMetadata.artist),
                        new KeyValue("durationMs", extractedMetadata.durationMs)});
                tracks.add(trackRow);
            }
        }

        // LinkedHashMap keeps insertion order, so the groups below follow this sorted order.
        if (tracks.size() > 1) {
            Collections.sort(tracks, new ComparatorGroup(2));
        }
        Map<String, List<Map<String, Object>>> byParent = new LinkedHashMap<>();
        for (Object track : tracks) {
            // A path without a parent falls into the group keyed by the empty string.
            File parent = new File((String) ((Map) track).get("path")).getParentFile();
            String parentPath = parent != null ? parent.getAbsolutePath() : "";
            List<Map<String, Object>> groupTracks = byParent.get(parentPath);
            if (groupTracks == null) {
                groupTracks = new ArrayList<>();
                byParent.put(parentPath, groupTracks);
            }
            groupTracks.add((Map<String, Object>) track);
        }

        // Each folder gets the first embedded artwork found among its tracks, cached on disk.
        File artCacheDir = new File(getCacheDir(), "album_artwork");
        // The mkdirs result is not checked. If the directory cannot be created, the
        // FileOutputStream below throws IOException.
        artCacheDir.mkdirs();
        // Tracks are tried in group order. The first cached file or extractable picture ends the
        // search, and that one path is then applied to the whole group.
        for (Map.Entry<String, List<Map<String, Object>>> entry : byParent.entrySet()) {
            String groupKey = entry.getKey();
            List<Map<String, Object>> groupTracks = entry.getValue();
            String artworkPath = null;
            Iterator<Map<String, Object>> groupIterator = groupTracks.iterator();
            while (groupIterator.hasNext()) {
                String trackPath = (String) groupIterator.next().get("path");
                File trackFile = new File(trackPath);
                // The cache key hashes the group, path, size and modification time joined by "|".
                // Replacing or editing a file therefore yields a new key and a fresh extraction.
                // The digest is turned into text by ArrayHelpers.joinToString with an empty
                // separator.
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] keyBytes = (groupKey + "|" + trackFile.getAbsolutePath() + "|" + trackFile.length() + "|" + trackFile.lastModified()).getBytes(Encodings.DEFAULT);
                String key = ArrayHelpers.joinToString(digest.digest(keyBytes), "", new LambdaGroup(4), 30);

                File artworkFile = new File(artCacheDir, key + ".art");
                // An empty file does not count as cached, so extraction is retried and the file
                // can be overwritten.
                if (artworkFile.isFile() && artworkFile.length() > 0L) {
                    artworkPath = artworkFile.getAbsolutePath();
                    break;
                }

                // Extraction failures leave artworkBytes null, and the loop moves on to the next
                // track of the group.
                byte[] artworkBytes = null;
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(trackFile.getAbsolutePath());
                    artworkBytes = retriever.getEmbeddedPicture();
                } catch (Exception ignored) {
                } finally {
                    try {
                        retriever.release();
                    } catch (Exception ignored) {
                    }
                }

                // Pictures larger than 8388608 bytes (8 × 1024 × 1024) are not cached, and the
                // next track is tried instead.
                if (artworkBytes != null && artworkBytes.length <= 8388608) {
                    FileOutputStream output = new FileOutputStream(artworkFile);
                    try {
                        output.write(artworkBytes);
                    } catch (Throwable t) {
                        try {
                            throw t;
                        } finally {
                            Closeables.closeFinally(output, t);
                        }
                    }
                    output.close();
                    artworkPath = artworkFile.getAbsolutePath();
                    break;
                }
            }

            // A group where no track yields art gets no artworkPath key at all.
            if (artworkPath != null) {
                Iterator<Map<String, Object>> applyIterator = groupTracks.iterator();
                while (applyIterator.hasNext()) {
                    applyIterator.next().put("artworkPath", artworkPath);
                }
            }
        }

        return tracks;
    }

    /**
     * Returns a path under external storage built from the album folder and file name. The bytes
     * themselves are written through the content resolver.
     */
    public final String saveTrack(String path, String title, String artist, String album, int trackNumber, String extension, String mimeType) throws IOException {
        File sourceFile = new File(path);
        if (!sourceFile.isFile() || !sourceFile.canRead()) {
            // The return is reached only if Failures.fail returns normally.
            Failures.fail("Downloaded audio is unavailable");
            return null;
        }

        String albumFolder = sanitizeName(album);
        if (StringHelpers.isBlank(albumFolder)) {
            albumFolder = "Tracks";
        }

        // The extension is lower-cased with Locale.ROOT. Anything other than 2–5 lowercase letters
        // or digits falls back to mp3, so "m4a" is kept but "mpeg4a" (six characters) becomes
        // "mp3".
        String sourceExtension = StringHelpers.afterLast(extension, '.', "mp3").toLowerCase(Locale.ROOT);
        String safeExtension = !Pattern.compile("[a-z0-9]{2,5}").matcher(sourceExtension).matches() ? "mp3" : sourceExtension;
        // A positive track number is zero-padded to two digits: 7, "Artist" and "Song" give "07
        // Artist - Song". Zero or a negative number adds no prefix.
        String stemBase = (trackNumber > 0 ? String.format("%02d ", trackNumber) : "") + artist + " - " + title;
        String baseName = sanitizeName(stemBase);
        if (StringHelpers.isBlank(baseName)) {
            baseName = "track";
        }

        String fileName = baseName + "." + safeExtension;
        String relativePathForMedia = StringConcat.concat("Music/CultMusic/", albumFolder, "/");
        String[] selectionArgs = new String[]{relativePathForMedia, fileName};
        Uri mediaRoot = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Removes any existing entry with the same folder and display name, so the insert below
        // replaces it rather than sitting beside it.
        getContentResolver().delete(mediaRoot, "relative_path = ? AND _display_name = ?", selectionArgs);

        ContentValues pendingValues = new ContentValues();
        pendingValues.put(MediaStore.Audio.AudioColumns.DISPLAY_NAME, fileName);
        pendingValues.put(MediaStore.Audio.AudioColumns.TITLE, title);
        pendingValues.put(MediaStore.Audio.AudioColumns.ARTIST, artist);
        pendingValues.put(MediaStore.Audio.AudioColumns.ALBUM, albumFolder);
        pendingValues.put(MediaStore.Audio.AudioColumns.MIME_TYPE, mimeType);
        pendingValues.put(MediaStore.Audio.AudioColumns.RELATIVE_PATH, relativePathForMedia);
        // The entry is inserted as pending and stays that way until the update after a successful
        // copy sets the flag back to 0.
        pendingValues.put(MediaStore.Audio.AudioColumns.IS_PENDING, 1);

        Uri target = getContentResolver().insert(mediaRoot, pendingValues);
        if (target == null) {
            Failures.fail("Unable to create audio file");
            return null;
        }

        // Opened in "w" mode. A null stream is reported through Failures.fail.
        OutputStream output = getContentResolver().openOutputStream(target, "w");
        if (output == null) {
            Failures.fail("Unable to write audio file");
            return null;
        }

        // If the copy fails, both streams go to Closeables.closeFinally and the throwable
        // propagates. In that case the pending flag is never cleared.
        try {
            FileInputStream input = new FileInputStream(sourceFile);
            try {
                StreamCopier.copy(input, output);
            } catch (Throwable t) {
                try {
                    throw t;
                } finally {
                    Closeables.closeFinally(input, t);
                }
            }
            input.close();
        } catch (Throwable t) {
            try {
                throw t;
            } finally {
                Closeables.closeFinally(output, t);
            }
        }

        output.close();
        // Clearing the values makes the update change only the pending flag, not the metadata
        // written at insert.
        pendingValues.clear();
        pendingValues.put(MediaStore.Audio.AudioColumns.IS_PENDING, 0);
        getContentResolver().update(target, pendingValues, null, null);

        // Only the Music/CultMusic folder is created here. The returned path joins it with the
        // album folder and file name, and its existence is not checked.
        File directFile = new File(Environment.getExternalStorageDirectory(), "Music/CultMusic");
        if (!directFile.exists()) {
            directFile.mkdirs();
        }
        return new File(directFile.getAbsolutePath(), albumFolder + "/" + fileName).getAbsolutePath();
    }

    @Override
    public final void onDestroy() {
        // shutdown stops new submissions and lets queued tasks finish; it does not wait for them
        // before super.onDestroy runs.
        this.executor.shutdown();
        this.backgroundExecutor.shutdown();
        super.onDestroy();
    }
}
