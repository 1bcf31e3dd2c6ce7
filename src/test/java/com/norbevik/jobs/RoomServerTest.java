/*
 * Tests the server's room handling with Bob in this JVM and Alice in a second JVM. The server must
 * answer the ping before room commands. The test then covers creating a room, joining a missing
 * room and an existing one, relaying a DJ play to the member, refusing a duplicate name, and
 * dissolving on leave and on a dropped DJ connection. Bob's mark and Alice's mark are reset before
 * each step whose lines must be new.
 */
package com.norbevik.jobs;

import com.norbevik.client.MusicRoom;
import com.norbevik.room.MusicRoomServer;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.game.GameClient;

/** Job 1: the server's room handling, with Bob in this JVM and Alice in another. */
class RoomServerTest {
    @TempDir static Path dir;
    static GameClient bob;

    @BeforeAll
    static void start() throws Exception { bob = Env.join("Bob", dir.resolve("bob")); }

    @Test
    void roomsAreCreatedJoinedRelayedRefusedAndDissolved() throws Exception {
        try (Env.Remote alice = new Env.Remote("Alice", dir)) {
            // Room commands depend on the server having answered the client's ping.
            Env.until("ping → pong", 5000, MusicRoom::isServerModAvailable);
            int m = bob.mark();
            bob.command("/norbevik room create Jam");
            bob.awaitLine(m, "You created room Jam (You are the DJ)", 5000);

            alice.mark();
            alice.command("/norbevik room join Nope");
            alice.awaitLine("Music Room Nope does not exist or was dissolved", 5000);
            alice.command("/norbevik room join Jam");
            alice.awaitLine("You joined room Jam", 5000);
            bob.awaitLine(m, "Alice joined", 5000);
            // The DJ is first, then Alice as the member who joined.
            Env.until("the member list", 5000, () -> MusicRoom.getMembers().equals(List.of("Bob", "Alice")));

            // Fields joined by NUL characters and sent straight from Bob's JVM as DJ; Alice's
            // client must receive it and show the synced play.
            String play = String.join("\0", "dj_play", "https://m701.music.126.net/tone_a.mp3", "Relayed", "3000", "0");
            ClientPlayNetworking.send(new MusicRoomServer.RoomPayload(play));
            alice.awaitLine("同步播放: Relayed", 10_000);

            m = bob.mark();
            alice.command("/norbevik room create Jam");
            alice.awaitLine("Music Room Jam already exists", 5000);
            // Alice's create is refused, and in the same step she leaves Jam, which Bob sees.
            bob.awaitLine(m, "Alice left", 5000);
            alice.command("/norbevik room join Jam");
            bob.awaitLine(m, "Alice joined", 5000);
            // Alice's mark is reset so the earlier join and leave lines cannot match the dissolve
            // wait.
            alice.mark();
            bob.command("/norbevik room leave");
            alice.awaitLine("DJ dissolved the room", 5000);

            alice.command("/norbevik room create Road");
            alice.awaitLine("You created room Road", 5000);
            m = bob.mark();
            bob.command("/norbevik room join Road");
            bob.awaitLine(m, "You joined room Road", 5000);
            // A forced kill, with no leave command, so the server must notice the dropped
            // connection.
            alice.kill();  // the DJ's connection drops
            bob.awaitLine(m, "DJ left, room dissolved", 5000);
            Env.until("Bob out of the room", 2000, () -> !MusicRoom.isInRoom());
            // Dissolving frees the name, so Bob can create Road again.
            bob.command("/norbevik room create Road");
            bob.awaitLine(m, "You created room Road", 5000);
        }
    }
}
