/*
 * Runs a music room with two clients. Alice, in a second JVM driven through Env.Remote, creates
 * the room and plays as DJ. Bob, in this JVM, joins through the room tab and follows. Alice's two
 * 30-second cached WAVs and their metadata are written under dir/run/Alice before she starts,
 * because Remote runs her in that folder. The test then covers play sync, pause and resume, resync
 * requests, a refused control by the member, dissolving the room, and a refused rejoin.
 */
package com.norbevik.jobs;

import static com.norbevik.client.player.UnifiedAudioManager.*;
import static org.junit.jupiter.api.Assertions.*;

import com.norbevik.client.MusicRoom;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.game.GameClient;

/** Job 11: Alice (another JVM) is the DJ, Bob (this JVM) the member. */
class MusicRoomTest {
    @TempDir static Path dir;

    @Test
    void djPlaysAndTheMemberFollows() throws Exception {
        // The same folder that Env.Remote gives Alice (dir/run/name), so her client finds these
        // files.
        Path aliceMod = Env.mod(dir.resolve("run/Alice"));
        Env.wav(aliceMod.resolve("cache/qq_001NbvCoastRd0.wav"), 30);
        Env.wav(aliceMod.resolve("cache/qq_001NbvNightDrv.wav"), 30);
        Files.writeString(aliceMod.resolve("cache_meta.json"), "{\"qq_001NbvCoastRd0\": {\"name\": \"Coastal Road\", \"duration\": 30000},"
                + " \"qq_001NbvNightDrv\": {\"name\": \"Night Drive\", \"duration\": 30000}}");
        // Bob gets his own folder under dir, so his cache stays apart from Alice's.
        GameClient bob = Env.join("Bob", dir.resolve("bob"));
        try (Env.Remote alice = new Env.Remote("Alice", dir)) {
            alice.command("/norbevik room create Jam");
            alice.awaitLine("You created room Jam", 5000);

            // One mark on Bob's output serves the waits that follow, each of which wants a line
            // printed after the join started.
            int m = bob.mark();
            bob.command("key 0");
            bob.command("click 598 53");  // room tab
            Env.until("the server check", 5000, () -> Env.drawn(bob, "✔ 服务端已支持音乐房"));
            bob.command("click 400 95");  // room name box
            bob.command("type Jam");
            bob.command("click 470 110"); // [ 加入房间 ]
            bob.awaitLine(m, "已加入，等待房主播放歌曲", 5000);
            alice.awaitLine("Bob joined", 5000);
            // The DJ is listed first, then members in join order.
            assertEquals(List.of("Alice", "Bob"), MusicRoom.getMembers());

            alice.command("key 0");
            alice.command("click 472 53");  // cache tab
            alice.command("click 400 71");  // plays row 1
            alice.awaitLine("已同步给 1 位成员", 10_000);
            // Switching within a second of the first broadcast: Bob must end on Night Drive, the
            // second song, not the first.
            alice.command("click 400 85");  // row 2, within a second of that broadcast
            bob.awaitLine(m, "同步播放: Night Drive", 10_000);
            assertTrue(isPlaying());
            // Bob's copy is stored under cache/room, apart from his own cache.
            assertTrue(Files.exists(Env.mod(dir.resolve("bob")).resolve("cache/room/M800003NbvNightDrv.mp3")));

            alice.command("key KP8");
            // Either state counts, since the pause may still be fading when checked.
            Env.until("the DJ's pause", 5000, () -> isFadingOut() || isPaused());
            alice.command("key KP8");
            Env.until("the DJ's resume", 5000, () -> isPlaying() && !isFadingOut());

            // Alice's mark is reset so only a resync line after Bob's request matches.
            alice.mark();
            bob.command("click 400 137");  // 🔄 请求同步
            bob.awaitLine(m, "已向房主请求同步", 2000);
            alice.awaitLine("↻ Bob 请求同步，已重发", 5000);

            bob.command("key 0");
            // Bob reopens the screen and tries the keypad pause; as a member he is refused.
            bob.command("key KP8");
            bob.awaitLine(m, "播放控制权属于房主 Alice", 2000);

            alice.command("/norbevik room leave");
            bob.awaitLine(m, "DJ dissolved the room", 5000);
            Env.until("Bob out of the room", 2000, () -> !MusicRoom.isInRoom() && !isPlaying());
            // Scans Bob's whole output, not just the lines after the mark.
            assertTrue(bob.output().stream().noneMatch(l -> l.contains("与房主失去同步")), "a false lost-sync line after the join");

            m = bob.mark();
            bob.command("/norbevik room join Jam");
            // The room was dissolved, so joining it by name is refused and Bob stays out of any
            // room.
            bob.awaitLine(m, "Room not found", 5000);
            Env.until("Bob in no room after the refusal", 2000, () -> !MusicRoom.isInRoom());
        }
    }
}
