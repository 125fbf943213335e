/*
 * Lists a file tree depth-first: iterator() walks the whole tree up front into a list, so each
 * call rescans the disk and an iterator already made sees no later changes.
 */
package text;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The root and everything below it, each folder before its contents. */
public final class FileTreeWalker implements Iterable<File> {
    private final File root;

    public FileTreeWalker(File root) {
        this.root = root;
    }

    @Override
    public Iterator<File> iterator() {
        List<File> files = new ArrayList<>();
        // The root is listed first even when it is a plain file or does not exist.
        walk(root, files);
        return files.iterator();
    }

    private static void walk(File file, List<File> files) {
        files.add(file);
        // listFiles gives null for a plain file or an unreadable folder, which ends recursion
        // there; children come in whatever order the file system returns.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                walk(child, files);
            }
        }
    }
}
