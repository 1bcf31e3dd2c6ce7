// Stand-in game server launcher: accepts players on 127.0.0.1, relays chat, routes payloads, fires DISCONNECT.
package standin.game;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class GameServer {
    private final MinecraftServer server = new MinecraftServer();
    private final ServerSocket socket;
    private final List<ServerGamePacketListenerImpl> players = new CopyOnWriteArrayList<>();

    private GameServer(int port) throws IOException {
        // Binds only the loopback address, whereas a Minecraft server with no server-ip set
        // listens on every interface.
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon("Server thread", server::runServer);
        daemon("Server accept", this::accept);
    }

    // a server in this JVM on 127.0.0.1:port (0 = any free port); the "main" entrypoints run once per JVM
    public static GameServer start(int port) throws IOException {
        Loader.initMain();
        return new GameServer(port);
    }

    public int port() { return socket.getLocalPort(); }

    public void stop() {
        server.halt();
        try { socket.close(); } catch (IOException ignored) {}
        for (ServerGamePacketListenerImpl h : players) h.conn.close();
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Socket s = socket.accept();
                daemon("Server IO", () -> serve(s));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        ServerGamePacketListenerImpl h = null;
        try {
            Conn conn = new Conn(s);
            if (conn.readKind() != Conn.HELLO) { conn.close(); return; }
            // The name from HELLO is taken as it is, with no online-mode check of the account.
            h = new ServerGamePacketListenerImpl(new ServerPlayer(conn.readText()), conn);
            List<String> types = ServerPlayNetworking.receiverTypes().stream().map(Identifier::toString).toList();
            conn.send(Conn.TYPES, String.join(",", types));
            players.add(h);
            String name = h.player.getName().getString();
            System.out.println("[server] " + name + " joined");
            while (true) {
                int kind = conn.readKind();
                if (kind == Conn.PAYLOAD) {
                    ServerPlayNetworking.receive(h.player, server, conn.readPayload(PayloadTypeRegistry.serverboundPlay()));
                    continue;
                }
                String text = conn.readText();
                // Chat is relayed to every player. A COMMAND frame is never run and always gets
                // the unknown-command message back, unlike the real server.
                if (kind == Conn.CHAT) server.execute(() -> {
                    System.out.println("[server] <" + name + "> " + text);
                    for (ServerGamePacketListenerImpl p : players) p.conn.send(Conn.CHAT, "<" + name + "> " + text);
                });
                else if (kind == Conn.COMMAND) server.execute(() -> conn.send(Conn.SYSTEM, "§cUnknown or incomplete command: /" + text));
            }
        } catch (IOException | RuntimeException e) {
            if (h != null && e instanceof RuntimeException) System.out.println("[server] " + h.player.getName().getString() + " lost connection: " + e);
        }
        if (h != null) {
            ServerGamePacketListenerImpl left = h;
            server.execute(() -> leave(left));
        }
    }

    private void leave(ServerGamePacketListenerImpl h) {
        // Only DISCONNECT is fired. Fabric's INIT and JOIN server events never run in this stub.
        for (ServerPlayConnectionEvents.Disconnect l : ServerPlayConnectionEvents.DISCONNECT.listeners()) l.onPlayDisconnect(h, server);
        h.player.connection = null;
        players.remove(h);
        h.conn.close();
        System.out.println("[server] " + h.player.getName().getString() + " left");
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    // stubs/run server [port]
    public static void main(String[] args) throws Exception {
        GameServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 25565);
        System.out.println("[server] listening on 127.0.0.1:" + s.port());
        Thread.sleep(Long.MAX_VALUE);
    }
}
