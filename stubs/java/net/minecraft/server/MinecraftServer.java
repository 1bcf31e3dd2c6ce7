// Stand-in for Minecraft's MinecraftServer: the server thread running queued tasks.
package net.minecraft.server;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class MinecraftServer {
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private volatile boolean running = true;

    public void execute(Runnable task) { tasks.add(task); }

    // host side: the server thread's loop, and stopping it
    public void runServer() {
        while (running) {
            try {
                Runnable r = tasks.poll(100, TimeUnit.MILLISECONDS);
                if (r != null) r.run();
            } catch (InterruptedException e) {
                return;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public void halt() { running = false; }
}
