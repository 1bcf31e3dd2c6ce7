/*
 * Keeps an ordered track list and a cursor into it, with -1 meaning there is no current track.
 * Adding, removing and clearing keep the cursor in range. next and prev step through the list in
 * order, wrapping when loop is on, or jump to a random index in shuffle mode.
 */
package com.norbevik.client.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlayQueue {

    public static class OnlineTrack {
        public final String songId;
        public final String platform;
        public final String songName;
        public final String artist;
        public final long durationMs;
        /**
         * The only mutable field; the constructor leaves it null.
         */
        public String cachedFilePath;

        public OnlineTrack(String songId, String platform, String songName, String artist, long durationMs) {
            this.songId = songId;
            this.platform = platform;
            this.songName = songName;
            this.artist = artist;
            this.durationMs = durationMs;
        }
    }

    private final List<OnlineTrack> tracks = new ArrayList<>();
    private int currentIndex = -1;
    private boolean shuffle = false;
    private boolean loop = true;

    public void add(OnlineTrack track) { this.tracks.add(track); if (currentIndex < 0) currentIndex = 0; }
    public void addAll(List<OnlineTrack> list) { this.tracks.addAll(list); if (currentIndex < 0 && !tracks.isEmpty()) currentIndex = 0; }
    public void clear() { tracks.clear(); currentIndex = -1; }

    public void remove(int index) {
        if (index < 0 || index >= tracks.size()) return;
        tracks.remove(index);
        // Removing at or before the cursor moves it back one. A cursor at 2 becomes 1 after
        // removing index 1 or 2, while removing index 0 with the cursor at 0 leaves it at 0.
        if (tracks.isEmpty()) currentIndex = -1;
        else if (index <= currentIndex) currentIndex = Math.max(0, currentIndex - 1);
    }

    public OnlineTrack getCurrent() {
        if (tracks.isEmpty() || currentIndex < 0) return null;
        return tracks.get(currentIndex);
    }

    public OnlineTrack get(int index) { return (index >= 0 && index < tracks.size()) ? tracks.get(index) : null; }
    public int size() { return tracks.size(); }
    public boolean isEmpty() { return tracks.isEmpty(); }
    public int getCurrentIndex() { return currentIndex; }
    /**
     * Returns the live internal list, so outside edits skip the cursor upkeep done here.
     */
    public List<OnlineTrack> getAll() { return tracks; }

    public OnlineTrack next() {
        if (tracks.isEmpty()) return null;
        // Without loop, stepping past the end parks the cursor on the last track and returns null.
        // With loop, a size of 3 and a cursor at 2 wrap to 0. Shuffle may pick the current index
        // again.
        if (shuffle) { currentIndex = (int)(Math.random() * tracks.size()); }
        else { currentIndex++; if (currentIndex >= tracks.size()) { if (!loop) { currentIndex = tracks.size() - 1; return null; } currentIndex = 0; } }
        return tracks.get(currentIndex);
    }

    public OnlineTrack prev() {
        if (tracks.isEmpty()) return null;
        if (shuffle) { currentIndex = (int)(Math.random() * tracks.size()); }
        else { currentIndex--; if (currentIndex < 0) { if (!loop) { currentIndex = 0; return null; } currentIndex = tracks.size() - 1; } }
        return tracks.get(currentIndex);
    }

    public void playIndex(int index) { if (index >= 0 && index < tracks.size()) currentIndex = index; }

    public void setShuffle(boolean s) {
        if (shuffle == s) return;
        shuffle = s;
        // Reorders the list in place and finds the same object again with indexOf, since
        // OnlineTrack keeps Object equality. Switching shuffle off leaves the shuffled order as it
        // is.
        if (shuffle) { OnlineTrack current = getCurrent(); Collections.shuffle(tracks); if (current != null) currentIndex = tracks.indexOf(current); }
    }
    public boolean isShuffle() { return shuffle; }

    public boolean isLoop() { return loop; }
    public void setLoop(boolean l) { this.loop = l; }
}
