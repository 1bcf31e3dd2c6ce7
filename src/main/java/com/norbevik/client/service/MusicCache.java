/*
 * Stores downloaded audio under a "cache" subdirectory and keeps its total size under a limit by
 * deleting the least recently modified files. init must run first, since every other method
 * resolves paths from cacheDir. Downloads are written to a tmp file named from the platform and
 * sanitized song id, and then eviction runs. Lookups find files by a "platform_id." name prefix.
 */
package com.norbevik.client.service;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;

public class MusicCache {

    private static Path cacheDir;
    private static long maxBytes = 500 * 1024 * 1024; // 500 MB default

    public static void init(Path dir) {
        cacheDir = dir.resolve("cache");
        try { Files.createDirectories(cacheDir); } catch (Exception ignored) {}
    }

    /**
     * The cast to long comes before the multiplication so large limits do not overflow int; for
     * example, 4096 MB is 2^32 bytes.
     */
    public static void setMaxMb(int mb) { maxBytes = (long) mb * 1024 * 1024; }
    /**
     * Converts back by integer division, so a limit that is not a whole number of megabytes is
     * truncated.
     */
    public static int getMaxMb() { return (int) (maxBytes / 1024 / 1024); }

    public static long getUsedBytes() {
        File dir = cacheDir.toFile();
        if (!dir.exists()) return 0;
        File[] files = dir.listFiles();
        if (files == null) return 0;
        // Sums the lengths of the entries directly inside the cache directory.
        return Arrays.stream(files).mapToLong(File::length).sum();
    }

    public static Path getCachedFile(String songId, String platform) {
        String prefix = platform + "_" + sanitize(songId);
        File dir = cacheDir.toFile();
        if (!dir.isDirectory()) return null;
        // Matching on prefix plus a dot accepts any extension, while stopping id "12" from
        // matching a file for id "123"; if several match, the first one in listing order is
        // returned.
        File[] files = dir.listFiles((d, n) -> n.startsWith(prefix + "."));
        if (files != null && files.length > 0) return files[0].toPath();
        return null;
    }

    /**
     * Download a URL into a temp file in the cache directory and return its path.
     * Evicts the oldest cache files afterwards if the size limit is exceeded.
     */
    public static Path downloadAndCache(String url, String songId, String platform) throws Exception {
        // The same song and platform always map to the same tmp name, so downloading again
        // overwrites the earlier file.
        Path tmp = cacheDir.resolve("tmp_" + platform + "_" + sanitize(songId) + ".tmp");
        try (InputStream in = URI.create(url).toURL().openStream();
             FileOutputStream out = new FileOutputStream(tmp.toFile())) {
            in.transferTo(out);
        }
        evictIfNeeded();
        return tmp;
    }

    private static void evictIfNeeded() {
        long used = getUsedBytes();
        if (used <= maxBytes) return;
        File dir = cacheDir.toFile();
        File[] files = dir.listFiles();
        if (files == null) return;
        // Oldest lastModified first, so the most recently written files are the last to be
        // deleted.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (File f : files) {
            if (used <= maxBytes) break;
            long sz = f.length(); f.delete();
            used -= sz;
        }
    }

    public static void clear() {
        File dir = cacheDir.toFile();
        File[] files = dir.listFiles();
        if (files != null) for (File f : files) f.delete();
    }

    private static String sanitize(String s) {
        // Every character outside letters, digits, underscore and hyphen becomes an underscore;
        // for example, "12/3" becomes "12_3".
        return s.replaceAll("[^a-zA-Z0-9_\\-]", "_");
    }
}
