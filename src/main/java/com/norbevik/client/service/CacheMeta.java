/*
 * Keeps song metadata in a concurrent map keyed by a fileKey and mirrors the whole map to
 * cache_meta.json in the base directory. init must run first: until metaPath is set, load and save
 * do nothing, so entries live only in memory. Every put, and each remove that finds its key,
 * rewrites the entire file. Lookups for unknown keys return null, 0 or false rather than failing.
 */
package com.norbevik.client.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Persists song metadata (name, artist, duration, trial flag) alongside cached audio files.
 * Uses fileKey as the lookup key.
 */
public class CacheMeta {

    private static final String FILE = "cache_meta.json";
    private static Path metaPath;
    /**
     * The concurrent map lets callers read and put from different threads; file writes are
     * serialized separately by the synchronized save.
     */
    private static ConcurrentHashMap<String, Meta> data = new ConcurrentHashMap<>();
    private static final Gson G = new GsonBuilder().setPrettyPrinting().create();

    public static void init(Path baseDir) {
        metaPath = baseDir.resolve(FILE);
        load();
    }

    public static void put(String fileKey, String name, String artist, long durationMs) {
        // The four-argument form records the entry as not a trial.
        put(fileKey, name, artist, durationMs, false);
    }

    public static void put(String fileKey, String name, String artist, long durationMs, boolean trial) {
        Meta m = new Meta();
        m.name = name;
        m.artist = artist;
        m.duration = durationMs;
        m.trial = trial;
        // Replaces any earlier entry for the key as a whole, so fields not passed here are not
        // kept from the old entry.
        data.put(fileKey, m);
        save();
    }

    public static String getName(String fileKey) {
        Meta m = data.get(fileKey);
        return m != null ? m.name : null;
    }

    public static long getDuration(String fileKey) {
        Meta m = data.get(fileKey);
        return m != null ? m.duration : 0;
    }

    public static String getArtist(String fileKey) {
        Meta m = data.get(fileKey);
        return m != null ? m.artist : null;
    }

    public static boolean isTrial(String fileKey) {
        Meta m = data.get(fileKey);
        return m != null && m.trial;
    }

    /** Strips the audio extension from a file name to get its fileKey. */
    public static String keyFromFile(String fileName) {
        // Only one trailing extension from this list is removed, and the match is case-sensitive:
        // "123.mp3" gives "123", while "123.MP3" is returned unchanged.
        return fileName.replaceFirst("\\.(mp3|flac|m4a|mp4|aac|wav|ogg)$", "");
    }

    public static void remove(String fileKey) {
        // The file is rewritten only when an entry was actually removed.
        if (data.remove(fileKey) != null) save();
    }

    private static void load() {
        if (metaPath == null || !Files.exists(metaPath)) return;
        try (Reader r = Files.newBufferedReader(metaPath)) {
            // Entries are merged into the current map without clearing it. A parse error stops
            // loading but keeps the entries already added, and fields missing from an entry keep
            // their defaults.
            JsonObject j = JsonParser.parseReader(r).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : j.entrySet()) {
                JsonObject o = e.getValue().getAsJsonObject();
                Meta m = new Meta();
                if (o.has("name")) m.name = o.get("name").getAsString();
                if (o.has("artist")) m.artist = o.get("artist").getAsString();
                if (o.has("duration")) m.duration = o.get("duration").getAsLong();
                if (o.has("trial")) m.trial = o.get("trial").getAsBoolean();
                data.put(e.getKey(), m);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Being synchronized stops two saves from writing the file at the same time; the JSON is built
     * from a live view of the map, so it reflects the entries present while it is being built.
     */
    private static synchronized void save() {
        if (metaPath == null) return;
        JsonObject j = new JsonObject();
        for (Map.Entry<String, Meta> e : data.entrySet()) {
            Meta m = e.getValue();
            JsonObject o = new JsonObject();
            // Null names and artists are left out and read back as null, but duration and trial
            // are always written.
            if (m.name != null) o.addProperty("name", m.name);
            if (m.artist != null) o.addProperty("artist", m.artist);
            o.addProperty("duration", m.duration);
            o.addProperty("trial", m.trial);
            j.add(e.getKey(), o);
        }
        try (Writer w = Files.newBufferedWriter(metaPath)) {
            G.toJson(j, w);
        } catch (Exception ignored) {}
    }

    static class Meta {
        String name;
        String artist;
        long duration;
        boolean trial;
    }
}
