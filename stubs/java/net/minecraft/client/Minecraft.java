// Stand-in for Minecraft's Minecraft: the client singleton (game folder, player, gui, font, window, task queue).
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.player.LocalPlayer;

public class Minecraft {
    private static volatile Minecraft instance;
    public final File gameDirectory;
    public final Gui gui = new Gui(this);
    public final Font font = new Font();
    public volatile LocalPlayer player;
    private final Window window = new Window();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile Thread thread;

    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        instance = this;
    }

    public static Minecraft getInstance() { return instance; }

    public void execute(Runnable task) { tasks.add(task); }

    public Window getWindow() { return window; }

    /**
     * Always false here. Minecraft's version returns true while an integrated singleplayer server
     * is running.
     */
    public boolean hasSingleplayerServer() { return false; }

    // host side: the client thread runs the tasks queued before this tick
    public void setThread(Thread t) { thread = t; }
    public boolean isSameThread() { return Thread.currentThread() == thread; }

    public void runTasks() {
        for (int n = tasks.size(); n > 0; n--) {
            Runnable r = tasks.poll();
            if (r == null) break;
            try { r.run(); } catch (Throwable e) { e.printStackTrace(); }
        }
    }
}
