// Stand-in game client launcher: joins a server, ticks 20 times a second, draws frames and runs stdin-style commands.
package standin.game;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;

import javax.imageio.ImageIO;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.chat.GuiMessageSource;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.resources.Identifier;
import org.lwjgl.glfw.GLFW;

public class GameClient {
    public static final Map<String, Integer> KEYS = Map.ofEntries(
            Map.entry("U", 85), Map.entry("0", 48), Map.entry("O", 79), Map.entry("KP4", 324), Map.entry("KP5", 325),
            Map.entry("KP7", 327), Map.entry("KP8", 328), Map.entry("KP9", 329), Map.entry("ESC", 256),
            Map.entry("ENTER", 257), Map.entry("TAB", 258), Map.entry("BACKSPACE", 259), Map.entry("UP", 265), Map.entry("DOWN", 264));
    private static final List<String> OUT = new ArrayList<>();

    private final Minecraft mc;
    private final Conn conn;
    private final CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
    private final BlockingQueue<Runnable> commands = new LinkedBlockingQueue<>();
    private final Thread thread;
    private volatile boolean running = true;
    private volatile BufferedImage frame = new BufferedImage(640, 360, BufferedImage.TYPE_INT_ARGB);
    private volatile List<String> frameText = List.of();
    private int mouseX, mouseY;

    // every line the client prints (its stdout) is kept for output()/awaitLine
    public static void print(String line) {
        synchronized (OUT) {
            OUT.add(line);
            OUT.notifyAll();
        }
        System.out.println(line);
    }

    private GameClient(String name, Path gameDir, String host, int port) throws IOException {
        if (Minecraft.getInstance() != null) throw new IllegalStateException("one client per JVM");
        Files.createDirectories(gameDir);
        mc = new Minecraft(gameDir.toFile());
        Loader.initClient();
        conn = new Conn(new Socket(host, port));
        conn.send(Conn.HELLO, name);
        if (conn.readKind() != Conn.TYPES) throw new IOException("bad server greeting");
        Set<Identifier> types = new HashSet<>();
        for (String t : conn.readText().split(",")) if (!t.isEmpty()) types.add(Identifier.parse(t));
        mc.player = new LocalPlayer(name, new ClientPacketListener(conn, types));
        thread = new Thread(this::loop, "Render thread");
        thread.setDaemon(true);
        thread.start();
        Thread reader = new Thread(this::read, "Netty Client IO");
        reader.setDaemon(true);
        reader.start();
    }

    // a client in this JVM, connected and joined, ticking on its own thread
    public static GameClient start(String name, Path gameDir, String host, int port) throws IOException {
        GameClient c = new GameClient(name, gameDir, host, port);
        c.call(() -> {
            ClientPacketListener handler = c.mc.player.connection;
            // Client commands are registered with an empty anonymous CommandBuildContext, where
            // Fabric passes a context backed by the joined world's registries.
            for (ClientCommandRegistrationCallback l : ClientCommandRegistrationCallback.EVENT.listeners()) l.register(c.dispatcher, new CommandBuildContext() {});
            // Only JOIN is fired here, once, right after the commands are registered. Fabric's
            // client also fires ClientPlayConnectionEvents.INIT before JOIN, so INIT listeners
            // never run in this stub.
            for (ClientPlayConnectionEvents.Join l : ClientPlayConnectionEvents.JOIN.listeners()) l.onPlayReady(handler, handler, c.mc);
        });
        return c;
    }

    // runs one stdin-style command; returns once the client thread handled it ("wait" sleeps in the caller)
    public void command(String line) {
        line = line.trim();
        if (line.startsWith("wait ")) {
            try { Thread.sleep((long) (Double.parseDouble(line.substring(5).trim()) * 1000)); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            return;
        }
        String l = line;
        call(() -> handle(l));
        if (l.equals("quit")) {
            try { thread.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
    }

    public List<String> output() {
        synchronized (OUT) { return List.copyOf(OUT); }
    }

    // number of lines printed so far, to await only lines after it
    public int mark() {
        synchronized (OUT) { return OUT.size(); }
    }

    public String awaitLine(String contains, long timeoutMs) { return awaitLine(0, contains, timeoutMs); }

    // the first line from index 'from' on that contains the text, waiting for it
    public String awaitLine(int from, String contains, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (OUT) {
            while (true) {
                for (int i = from; i < OUT.size(); i++) if (OUT.get(i).contains(contains)) return OUT.get(i);
                long left = end - System.currentTimeMillis();
                if (left <= 0) throw new AssertionError("no line containing \"" + contains + "\" in output:\n" + String.join("\n", OUT));
                try { OUT.wait(left); } catch (InterruptedException e) { throw new AssertionError("interrupted", e); }
            }
        }
    }

    public List<String> frameText() { return frameText; }

    public BufferedImage frame() { return frame; }

    public void quit() { command("quit"); }

    private void call(Runnable r) {
        if (!running) throw new IllegalStateException("client has quit");
        CompletableFuture<Void> done = new CompletableFuture<>();
        commands.add(() -> {
            try { r.run(); done.complete(null); } catch (Throwable e) { done.completeExceptionally(e); }
        });
        try {
            done.get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof RuntimeException re ? re : new RuntimeException(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // 20 ticks a second: one command, queued tasks, END_CLIENT_TICK, then a frame
    private void loop() {
        mc.setThread(Thread.currentThread());
        long next = System.nanoTime();
        while (running) {
            Runnable cmd = commands.poll();
            if (cmd != null) cmd.run();
            if (!running) break;
            try {
                mc.runTasks();
                // Only END_CLIENT_TICK listeners run. START_CLIENT_TICK, which Fabric fires at the
                // start of every client tick, is never fired here.
                for (ClientTickEvents.EndTick l : ClientTickEvents.END_CLIENT_TICK.listeners()) l.onEndTick(mc);
                render();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            GLFW.releaseAll();
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            if (sleep > 0) {
                try { Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L)); } catch (InterruptedException e) { return; }
            } else {
                next = System.nanoTime();
            }
        }
    }

    private void render() {
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(640, 360);
        // No world is drawn: each frame is a fixed 640 by 360 image filled with one colour, with
        // HUD elements and the open screen drawn over it. The game renders at window size.
        g.fill(0, 0, 640, 360, 0xFF6F8FAF);
        // HUD elements always get DeltaTracker.ONE, where the game passes the real frame timing.
        for (HudElement e : HudElementRegistry.elements()) e.extractRenderState(g, DeltaTracker.ONE);
        Screen s = mc.gui.screen();
        if (s != null) s.extractRenderState(g, mouseX, mouseY, 0f);
        frameText = List.copyOf(g.texts);
        frame = g.image;
    }

    // server frames: chat lines and payloads are handled on the client thread
    private void read() {
        try {
            while (true) {
                int kind = conn.readKind();
                if (kind == Conn.PAYLOAD) {
                    ClientPlayNetworking.receive(conn.readPayload(PayloadTypeRegistry.clientboundPlay()));
                } else {
                    String text = conn.readText();
                    GuiMessageSource src = kind == Conn.CHAT ? GuiMessageSource.PLAYER : GuiMessageSource.SYSTEM;
                    mc.execute(() -> mc.gui.getChat().addMessage(Component.literal(text), null, src, null));
                }
            }
        } catch (IOException | RuntimeException e) {
            mc.execute(() -> {
                if (mc.player == null) return;
                disconnect();
                print("[disconnected]");
            });
        }
    }

    private void disconnect() {
        ClientPacketListener handler = mc.player.connection;
        for (ClientPlayConnectionEvents.Disconnect l : ClientPlayConnectionEvents.DISCONNECT.listeners()) l.onPlayDisconnect(handler, mc);
        mc.player = null;
        conn.close();
    }

    private void handle(String line) {
        String[] a = line.split(" ");
        LocalPlayer p = mc.player;
        Screen s = mc.gui.screen();
        if (line.startsWith("/")) {
            if (p == null) { print("[error] not connected"); return; }
            String cmd = line.substring(1);
            if (!dispatcher.hasRoot(cmd.split(" ", 2)[0])) { p.connection.send(new ServerboundChatCommandPacket(cmd)); return; }
            try {
                dispatcher.execute(cmd, new FabricClientCommandSource() {});
            } catch (CommandSyntaxException e) {
                mc.gui.getChat().addClientSystemMessage(Component.literal("§c" + e.getMessage()));
            }
        } else if (a[0].equals("chat") && a.length > 1) {
            if (p == null) { print("[error] not connected"); return; }
            p.connection.sendChat(line.substring(5));
        } else if (a[0].equals("key") && a.length == 2 && KEYS.containsKey(a[1])) {
            int key = KEYS.get(a[1]);
            GLFW.press(key);
            if (s == null) KeyMapping.click(key);
            else s.keyPressed(new KeyEvent(key, 0, 0));
        } else if (a[0].equals("type") && a.length > 1) {
            if (s != null) line.substring(5).codePoints().forEach(cp -> s.charTyped(new CharacterEvent(cp, 0)));
        } else if (a[0].equals("click") && a.length >= 3) {
            moveMouse(a[1], a[2]);
            // The double-click flag is always false, so a screen never sees a double click, unlike
            // the game.
            if (s != null) s.mouseClicked(new MouseButtonEvent(mouseX, mouseY, a.length > 3 && a[3].equals("right") ? 1 : 0), false);
        } else if (a[0].equals("scroll") && a.length == 4) {
            moveMouse(a[1], a[2]);
            if (s != null) s.mouseScrolled(mouseX, mouseY, 0, Double.parseDouble(a[3]));
        } else if ((a[0].equals("ride") || a[0].equals("fly")) && a.length == 2) {
            if (p == null) { print("[error] not connected"); return; }
            if (a[0].equals("ride")) p.passenger = a[1].equals("on");
            else p.fallFlying = a[1].equals("on");
        } else if (line.equals("modmenu")) {
            for (ModMenuApi api : Loader.modMenu()) {
                ConfigScreenFactory<?> f = api.getModConfigScreenFactory();
                if (f != null) { mc.gui.setScreen(f.create(s)); break; }
            }
        } else if (a[0].equals("shot") && a.length == 2) {
            try {
                File f = new File(a[1]).getAbsoluteFile();
                f.getParentFile().mkdirs();
                ImageIO.write(frame, "png", f);
            } catch (IOException e) {
                print("[error] " + e);
            }
        } else if (line.equals("quit")) {
            if (mc.player != null) disconnect();
            running = false;
        } else {
            print("[error] unknown command: " + line);
        }
    }

    private void moveMouse(String x, String y) {
        mouseX = (int) Double.parseDouble(x);
        mouseY = (int) Double.parseDouble(y);
        int scale = mc.getWindow().getGuiScale();
        GLFW.setCursor(mouseX * scale, mouseY * scale);
    }

    // stubs/run client <name> [host:port]: game folder run/<name>, commands from stdin
    public static void main(String[] args) throws Exception {
        String[] hp = (args.length > 1 ? args[1] : "127.0.0.1:25565").split(":");
        GameClient c = start(args[0], Path.of("run", args[0]), hp[0], hp.length > 1 ? Integer.parseInt(hp[1]) : 25565);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank() || line.startsWith("#")) continue;
            try {
                c.command(line);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            if (line.trim().equals("quit")) System.exit(0);
        }
        c.thread.join();
    }
}
