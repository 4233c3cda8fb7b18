/*
 * Serves a translation overlay from a ZIP shipped in the app assets. prepare copies the asset into
 * the cache directory, opens it as a ZipFile and indexes only its non-directory entries under
 * data/. Each entry is keyed by its lowercased normalized path, so lookups ignore case. has and
 * open normalize the request the same way and return false or null when the overlay is disabled,
 * the path is invalid or nothing matches. The instance owns the open ZipFile until close;
 * disabled() gives one with no ZIP and no entries.
 */
package io.github.daltaria.android;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Built-in PT-BR translation overlay. Only entries under data/ in the bundled ZIP are served.
 */
public final class BundledTranslation implements AutoCloseable {
    private static final String ASSET_PATH = "translation/ptbr-data.zip";
    private static final String CACHE_NAME = "daltaria-ptbr-1.0.1.zip";

    private final ZipFile zip;
    private final Map<String, ZipEntry> entries;

    private BundledTranslation(ZipFile zip, Map<String, ZipEntry> entries) {
        this.zip = zip;
        this.entries = entries;
    }

    public interface Logger {
        void log(String message);
    }

    public static BundledTranslation disabled() {
        return new BundledTranslation(null, Collections.emptyMap());
    }

    public static BundledTranslation prepare(Context context, Logger logger) throws Exception {
        File cached = new File(context.getCacheDir(), CACHE_NAME);
        try (InputStream in = context.getAssets().open(ASSET_PATH)) {
            byte[] buffer = new byte[64 * 1024];
            long expectedSize = 0;
            // On first use, the asset is streamed into the cache file while its byte count is
            // summed.
            if (!cached.exists()) {
                try (FileOutputStream out = new FileOutputStream(cached)) {
                    int n;
                    while ((n = in.read(buffer)) >= 0) {
                        if (n == 0) continue;
                        out.write(buffer, 0, n);
                        expectedSize += n;
                    }
                }
            } else {
                int n;
                // When a cached copy exists, the whole asset is still read once, only to learn its
                // length for the comparison below.
                while ((n = in.read(buffer)) >= 0) {
                    if (n > 0) expectedSize += n;
                }
                // Re-copy the asset when the cached file size does not match it
                if (cached.length() != expectedSize) {
                    // The first stream is already exhausted, so a fresh one is opened, and the
                    // false flag truncates the stale file before writing.
                    try (InputStream fresh = context.getAssets().open(ASSET_PATH);
                         FileOutputStream out = new FileOutputStream(cached, false)) {
                        while ((n = fresh.read(buffer)) >= 0) {
                            if (n > 0) out.write(buffer, 0, n);
                        }
                    }
                }
            }
        }

        // The asset stream is closed before the cached file is opened as a ZIP, and a failure to
        // open it propagates out of prepare.
        ZipFile zip = new ZipFile(cached);
        Map<String, ZipEntry> map = new HashMap<>();
        zip.stream().forEach(entry -> {
            if (entry.isDirectory()) return;
            String normalized = GameIndex.normalize(entry.getName());
            // Entries whose path normalizes to empty, or to the invalid marker (for example a name
            // containing "../"), are skipped.
            if (normalized.equals("__invalid__") || normalized.isEmpty()) return;
            if (!normalized.toLowerCase(Locale.ROOT).startsWith("data/")) return;
            map.put(normalized.toLowerCase(Locale.ROOT), entry);
        });

        if (logger != null) {
            logger.log("PT-BR built-in ready: " + map.size() + " files");
        }
        return new BundledTranslation(zip, Collections.unmodifiableMap(map));
    }

    public boolean enabled() {
        // At least one data/ entry is required, so a ZIP that has none still counts as disabled.
        return zip != null && !entries.isEmpty();
    }

    public int fileCount() {
        return entries.size();
    }

    public boolean has(String relativePath) {
        if (!enabled()) return false;
        String normalized = GameIndex.normalize(relativePath);
        if (normalized.equals("__invalid__")) return false;
        return entries.containsKey(normalized.toLowerCase(Locale.ROOT));
    }

    public InputStream open(String relativePath) throws Exception {
        if (!enabled()) return null;
        String normalized = GameIndex.normalize(relativePath);
        if (normalized.equals("__invalid__")) return null;
        ZipEntry entry = entries.get(normalized.toLowerCase(Locale.ROOT));
        // The returned stream reads from the shared ZipFile, so it can be read only until close is
        // called.
        return entry == null ? null : zip.getInputStream(entry);
    }

    @Override
    public void close() {
        if (zip != null) {
            try { zip.close(); } catch (Exception ignored) { }
        }
    }
}
