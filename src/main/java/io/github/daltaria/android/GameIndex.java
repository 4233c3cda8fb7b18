/*
 * Indexes every file and folder under a game root into an immutable map from normalized relative
 * path to an Entry that can open the file. The index is built either by querying a Storage Access
 * Framework document tree or by walking a private directory. Both builders recurse depth-first and
 * key entries through normalize, so get, exists and findUniqueFileByName accept the same path
 * forms, matched case-sensitively. Tree entries carry a document URI and MIME type, and directory
 * entries carry a File.
 */
package io.github.daltaria.android;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds a normalized list of files inside a game folder, either a SAF tree URI or a private directory.
 */
public final class GameIndex {
    public static final class Entry {
        public final Uri uri;
        public final File file;
        public final boolean directory;
        public final String mimeType;
        public final long size;

        Entry(Uri uri, File file, boolean directory, String mimeType, long size) {
            this.uri = uri;
            this.file = file;
            this.directory = directory;
            this.mimeType = mimeType;
            this.size = size;
        }

        /**
         * Directories yield null; a File is preferred over a URI when both could apply, and the
         * caller must close the stream.
         */
        public InputStream open(ContentResolver resolver) throws Exception {
            if (directory) return null;
            if (file != null) return new FileInputStream(file);
            if (uri != null) return resolver.openInputStream(uri);
            return null;
        }
    }

    private final Map<String, Entry> entries;

    private GameIndex(Map<String, Entry> entries) {
        this.entries = Collections.unmodifiableMap(entries);
    }

    public static GameIndex build(ContentResolver resolver, Uri treeUri) throws Exception {
        if (treeUri == null) throw new IllegalArgumentException("Game folder is null");
        Map<String, Entry> out = new HashMap<>();
        String rootId = DocumentsContract.getTreeDocumentId(treeUri);
        indexChildren(resolver, treeUri, rootId, "", out);
        return new GameIndex(out);
    }

    public static GameIndex build(File root) throws Exception {
        if (root == null || !root.isDirectory()) throw new IllegalStateException("Private game directory is missing");
        Map<String, Entry> out = new HashMap<>();
        indexFiles(root, root, out);
        return new GameIndex(out);
    }

    private static void indexFiles(File root, File current, Map<String, Entry> out) throws Exception {
        File[] children = current.listFiles();
        if (children == null) return;
        Arrays.sort(children, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        String rootPath = root.getCanonicalPath();
        for (File child : children) {
            // Canonical paths resolve symbolic links, so a child that resolves outside the root
            // aborts the whole build with SecurityException instead of being skipped.
            String childPath = child.getCanonicalPath();
            if (!childPath.equals(rootPath) && !childPath.startsWith(rootPath + File.separator)) {
                throw new SecurityException("Game path escaped private root");
            }
            // Separators are turned into forward slashes so keys take the same form as those built
            // from SAF display names.
            String rel = root.toPath().relativize(child.toPath()).toString().replace(File.separatorChar, '/');
            String key = normalize(rel);
            boolean dir = child.isDirectory();
            long size = dir ? 0 : child.length();
            out.put(key, new Entry(null, child, dir, null, size));
            if (dir) indexFiles(root, child, out);
        }
    }

    private static void indexChildren(ContentResolver resolver, Uri treeUri, String parentId, String parentPath,
                                      Map<String, Entry> out) throws Exception {
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, parentId);
        String[] projection = {
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_SIZE
        };
        try (Cursor c = resolver.query(children, projection, null, null, null)) {
            // A null cursor means the provider could not list the folder, and the whole build
            // fails rather than returning a partial index.
            if (c == null) throw new IllegalStateException("Cannot list selected game folder");
            while (c.moveToNext()) {
                String id = c.getString(0);
                String name = c.getString(1);
                String mime = c.getString(2);
                // A null size becomes 0, and entries with a null, "." or ".." name are skipped.
                long size = c.isNull(3) ? 0L : c.getLong(3);
                if (name == null || name.equals(".") || name.equals("..")) continue;
                boolean dir = DocumentsContract.Document.MIME_TYPE_DIR.equals(mime);
                String rel = parentPath.isEmpty() ? name : parentPath + "/" + name;
                String key = normalize(rel);
                Uri uri = DocumentsContract.buildDocumentUriUsingTree(treeUri, id);
                out.put(key, new Entry(uri, null, dir, mime, size));
                // Each folder is recursed into by its own document ID, with its display-name path
                // as the new prefix.
                if (dir) indexChildren(resolver, treeUri, id, rel, out);
            }
        }
    }

    public Entry get(String relativePath) {
        return entries.get(normalize(relativePath));
    }

    public boolean exists(String relativePath) {
        return get(relativePath) != null;
    }

    public int size() {
        return entries.size();
    }

    /** Returns the path of the only file with this name (case-insensitive), or null if none or several match. */
    public String findUniqueFileByName(String fileName) {
        if (fileName == null || fileName.trim().isEmpty()) return null;
        String wanted = fileName.trim();
        String match = null;
        for (Map.Entry<String, Entry> pair : entries.entrySet()) {
            if (pair.getValue() == null || pair.getValue().directory) continue;
            String path = pair.getKey();
            int slash = path.lastIndexOf('/');
            String base = slash < 0 ? path : path.substring(slash + 1);
            // Only the last path segment is compared, against the trimmed name and ignoring case,
            // and directories are ignored. Example: with data/Map001.json and backup/map001.json
            // both present, "Map001.json" gives null.
            if (base.equalsIgnoreCase(wanted)) {
                if (match != null && !match.equals(path)) return null;
                match = path;
            }
        }
        return match;
    }

    public static String normalize(String path) {
        if (path == null) return "";
        // Uri.decode turns percent escapes into characters before separators are unified, so an
        // encoded slash counts like a literal one. Example: "./%2Fimg//a.png" decodes to
        // ".//img//a.png", loses "./" and the leading slash, then collapses to "img/a.png".
        String s = Uri.decode(path).replace('\\', '/').trim();
        while (s.startsWith("./")) s = s.substring(2);
        while (s.startsWith("/")) s = s.substring(1);
        while (s.contains("//")) s = s.replace("//", "/");
        if (s.equals(".")) return "";
        // Any parent reference yields the "__invalid__" marker, which callers compare against,
        // while null and "." yield the empty string for the root.
        if (s.contains("../") || s.equals("..") || s.endsWith("/..")) return "__invalid__";
        return s;
    }
}
