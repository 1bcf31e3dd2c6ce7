// Host side of the stand-in game: one TCP connection between stand-in client and server, as typed frames.
package standin.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public class Conn {
    // frame kinds: client -> server HELLO name, CHAT text, COMMAND text, PAYLOAD;
    // server -> client TYPES (ids the server receives, comma separated), CHAT line, SYSTEM message, PAYLOAD
    public static final int HELLO = 'H', TYPES = 'T', CHAT = 'C', SYSTEM = 'S', COMMAND = 'M', PAYLOAD = 'P';
    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;

    public Conn(Socket socket) throws IOException {
        this.socket = socket;
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
    }

    public synchronized void send(int kind, String text) {
        try {
            out.writeByte(kind);
            out.writeUTF(text);
            out.flush();
        } catch (IOException e) {
            close();
        }
    }

    // the payload is encoded by the codec registered for its type
    public void sendPayload(CustomPacketPayload payload, PayloadTypeRegistry registry) {
        Identifier id = payload.type().id();
        FriendlyByteBuf buf = new FriendlyByteBuf();
        registry.codec(id).encode(buf, payload);
        byte[] b = buf.toByteArray();
        synchronized (this) {
            try {
                out.writeByte(PAYLOAD);
                out.writeUTF(id.toString());
                out.writeInt(b.length);
                out.write(b);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }
    }

    public int readKind() throws IOException { return in.readUnsignedByte(); }

    public String readText() throws IOException { return in.readUTF(); }

    public CustomPacketPayload readPayload(PayloadTypeRegistry registry) throws IOException {
        Identifier id = Identifier.parse(in.readUTF());
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return registry.codec(id).decode(new FriendlyByteBuf(b));
    }

    public void close() {
        try { socket.close(); } catch (IOException ignored) {}
    }
}
