/*
 * Client-side setup and per-tick control of music playback. onInitializeClient registers key
 * bindings, creates the mod's music folder, and initializes the audio manager, config, HUD, music
 * room, caches, login and client commands. It also hands a single play queue to the audio manager.
 * Connection events reset the automatic play state. A tick handler reads keys, then decides each
 * tick whether to start or pause playback automatically, based on global play, riding, gliding or
 * room membership. The counters and flags below are static state shared by these handlers.
 */
package com.norbevik.client;

import com.norbevik.client.command.NorbevikCommand;
import com.norbevik.client.player.PlayQueue;
import com.norbevik.client.player.UnifiedAudioManager;
import com.norbevik.client.screen.AccountScreen;
import com.norbevik.client.screen.SongListScreen;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.Minecraft;

public class NorbevikCarAudioClient implements ClientModInitializer {

    public static final String MOD_ID = "norbevik_car_audio";

    /**
     * Ticks a riding, gliding or idle state must last before auto play or auto pause fires; at the
     * game's 20 ticks per second this is 1.5 seconds.
     */
    private static final int BUFFER_TICKS = 30;
    /**
     * Consecutive ticks spent in the trigger state and the idle state; each counter is zeroed
     * while the other counts.
     */
    private static int triggerTicks = 0;
    private static int groundedTicks = 0;
    /**
     * Make auto play and auto pause fire at most once per uninterrupted trigger or idle stretch.
     */
    private static boolean autoPlayFired = false;
    private static boolean autoPauseFired = false;

    /**
     * Toggled by the global play key; while on, playback is kept going regardless of movement.
     */
    private static boolean globalPlay = false;
    public static boolean isGlobalPlay() { return globalPlay; }
    public static void setGlobalPlay(boolean b) { globalPlay = b; }

    private static PlayQueue onlineQueue;
    private static boolean mcWasEscDown = false;
    private static boolean mcWasEnterDown = false;
    private static boolean mcWasUpDown = false;
    private static boolean mcWasDownDown = false;

    @Override
    public void onInitializeClient() {
        ModKeyBindings.register();

        Minecraft client = Minecraft.getInstance();
        Path baseDir = client.gameDirectory.toPath()
                .toAbsolutePath().resolve("norbevik_car_audio");
        Path musicDir = baseDir.resolve("music");
        // A failure is only printed, and setup continues.
        try { Files.createDirectories(musicDir); } catch (Exception e) { e.printStackTrace(); }

        UnifiedAudioManager.init(musicDir);
        ModConfig.init(baseDir);
        MusicHudOverlay.register();
        MusicRoom.init();

        // Empties the room cache folder on every client start. Only plain files are removed, and
        // any error is ignored.
        try {
            java.io.File roomCache = baseDir.resolve("cache/room").toFile();
            if (roomCache.isDirectory()) {
                java.io.File[] fs = roomCache.listFiles();
                if (fs != null) for (java.io.File f : fs) f.delete();
            }
        } catch (Exception e) {}

        com.norbevik.client.service.MusicCache.init(baseDir);
        com.norbevik.client.service.CacheMeta.init(baseDir);
        com.norbevik.client.service.LoginManager.init(baseDir);

        ClientCommandRegistrationCallback.EVENT.register(NorbevikCommand::register);

        onlineQueue = new PlayQueue();
        UnifiedAudioManager.setQueue(onlineQueue);

        // On leaving a server, the room is left, playback is disconnected and reset to local mode,
        // and the auto counters are cleared so the next session starts from zero.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, mc) -> {
            MusicRoom.leave();
            UnifiedAudioManager.disconnect();
            UnifiedAudioManager.refreshPlaylist();
            UnifiedAudioManager.setPlayMode(UnifiedAudioManager.PlayMode.LOCAL);
            triggerTicks = 0;
            groundedTicks = 0;
            autoPlayFired = false;
            autoPauseFired = false;
        });

        ClientPlayConnectionEvents.JOIN.register((handler, sender, mc) -> {
            UnifiedAudioManager.refreshPlaylist();
            UnifiedAudioManager.setPlayMode(UnifiedAudioManager.PlayMode.LOCAL);
            triggerTicks = 0;
            groundedTicks = 0;
            autoPlayFired = false;
            autoPauseFired = false;
            // Unlike disconnect, joining also asks the music room code to check for the server
            // side of the mod.
            MusicRoom.checkServerMod();
        });

        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            // Without a player, as on the title screen, playing audio is disconnected and the rest
            // of the tick is skipped, including MusicRoom.tick.
            if (mc.player == null) {
                if (UnifiedAudioManager.isPlaying()) UnifiedAudioManager.disconnect();
                return;
            }

            // Each loop drains every queued press of its key. In a room, global play presses are
            // consumed but ignored.
            while (ModKeyBindings.globalPlayKey.consumeClick()) {
                if (MusicRoom.isInRoom()) continue;
                globalPlay = !globalPlay;
                if (globalPlay) {
                    if (UnifiedAudioManager.isFadingOut()) UnifiedAudioManager.cancelFadeOut();
                    if (!UnifiedAudioManager.isPlaying()) UnifiedAudioManager.play();
                } else {
                    UnifiedAudioManager.autoPause();
                }
            }
            while (ModKeyBindings.songListKey.consumeClick()) {
                if (mc.gui.screen() == null) {
                    mc.gui.setScreen(new SongListScreen());
                } else {
                    mc.gui.setScreen(null);
                }
            }
            while (ModKeyBindings.accountKey.consumeClick()) { // 无界面时打开账号界面，否则关闭当前界面
                if (mc.gui.screen() == null) {
                    mc.gui.setScreen(new AccountScreen(mc.gui.screen()));
                } else {
                    mc.gui.setScreen(null);
                }
            }
            // The config screen always opens, with the current screen as its parent, so closing it
            // returns there.
            while (ModKeyBindings.configKey.consumeClick()) {
                mc.gui.setScreen(new ConfigScreen(mc.gui.screen()));
            }
            while (ModKeyBindings.numpadHudKey.consumeClick()) {
                MusicHudOverlay.toggleHud();
            }

            boolean musicScreenOpen = (mc.gui.screen() instanceof SongListScreen);
            boolean roomMemberBlocked = MusicRoom.isInRoom() && !MusicRoom.isDJ();

            if (roomMemberBlocked) {
                // The || short-circuits, so at most one blocked numpad press is consumed per tick,
                // and each consumed press shows the hint.
                if (ModKeyBindings.numpadPrevKey.consumeClick()
                    || ModKeyBindings.numpadPlayPauseKey.consumeClick()
                    || ModKeyBindings.numpadNextKey.consumeClick()) {
                    MusicRoom.showMemberBlockHint();
                }
            }

            // While the song list is open, the numpad keys are not read here, so their presses
            // stay queued.
            if (!musicScreenOpen && !roomMemberBlocked) {
                while (ModKeyBindings.numpadPrevKey.consumeClick()) {
                    UnifiedAudioManager.previous();
                    UnifiedAudioManager.clearManualSelect();
                    MusicHudOverlay.notifyPress(1);
                }
                while (ModKeyBindings.numpadPlayPauseKey.consumeClick()) {
                    UnifiedAudioManager.togglePause();
                    UnifiedAudioManager.clearManualSelect();
                    MusicHudOverlay.notifyPress(2);
                }
                while (ModKeyBindings.numpadNextKey.consumeClick()) {
                    UnifiedAudioManager.next();
                    UnifiedAudioManager.clearManualSelect();
                    MusicHudOverlay.notifyPress(3);
                }
            }

            boolean riding = mc.player.isPassenger();
            boolean gliding = mc.player.isFallFlying();
            boolean shouldAutoPlay = globalPlay || riding || gliding || MusicRoom.isInRoom();

            MusicHudOverlay.setMovementActive(shouldAutoPlay);

            boolean localMode = UnifiedAudioManager.getPlayMode() == UnifiedAudioManager.PlayMode.LOCAL;

            // Branch order matters. Room membership, and non-local modes without global play, only
            // reset the counters. Global play forces playback. Only after those do riding or
            // gliding count toward auto play.
            if (MusicRoom.isInRoom()) {
                triggerTicks = 0; groundedTicks = 0; autoPlayFired = false; autoPauseFired = false;
            } else if (!localMode && !globalPlay) {
                triggerTicks = 0; groundedTicks = 0; autoPlayFired = false; autoPauseFired = false;
            } else if (globalPlay) {
                // Restarts playback whenever it is paused or stopped, unless a manual pause is
                // set.
                if ((UnifiedAudioManager.isPaused() || !UnifiedAudioManager.isPlaying()) && !UnifiedAudioManager.isManualPause()) {
                    UnifiedAudioManager.play();
                }
                triggerTicks = 0; groundedTicks = 0; autoPlayFired = false; autoPauseFired = false;
            } else if (shouldAutoPlay) {
                // Example: mounting at tick 0, triggerTicks reaches 30 on the thirtieth tick and
                // play fires once. autoPlayFired then blocks any repeat until the player dismounts
                // and the counter resets.
                if (triggerTicks == 0) autoPlayFired = false;
                triggerTicks++;
                groundedTicks = 0; autoPauseFired = false;
                if (triggerTicks >= BUFFER_TICKS && !autoPlayFired && !UnifiedAudioManager.isPlaying() && !UnifiedAudioManager.isManualPause()) {
                    UnifiedAudioManager.play();
                    autoPlayFired = true;
                }
            } else {
                if (groundedTicks == 0) autoPauseFired = false;
                groundedTicks++;
                triggerTicks = 0; autoPlayFired = false;
                // After 30 idle ticks, playback is paused once, except while fading out or while a
                // song was selected by hand.
                if (groundedTicks >= BUFFER_TICKS && !autoPauseFired && UnifiedAudioManager.isPlaying() && !UnifiedAudioManager.isFadingOut() && !UnifiedAudioManager.isManuallySelected()) {
                    UnifiedAudioManager.autoPause();
                    autoPauseFired = true;
                }
            }

            // Runs on each tick that has a player, after all key and auto play handling.
            MusicRoom.tick();

        });
    }
}
