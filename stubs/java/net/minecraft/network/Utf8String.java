// Stand-in for Minecraft's Utf8String: VarInt-prefixed UTF-8 with a length limit.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;

public class Utf8String {
    public static void write(FriendlyByteBuf buf, CharSequence s, int maxLength) {
        if (s.length() > maxLength) throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        byte[] b = s.toString().getBytes(StandardCharsets.UTF_8);
        if (b.length > maxLength * 3) throw new IllegalArgumentException("String too big (was " + b.length + " bytes encoded, max " + maxLength * 3 + ")");
        buf.writeVarInt(b.length);
        buf.writeBytes(b);
    }

    public static String read(FriendlyByteBuf buf, int maxLength) {
        int n = buf.readVarInt();
        if (n > maxLength * 3) throw new IllegalArgumentException("The received encoded string buffer length is longer than maximum allowed (" + n + " > " + maxLength * 3 + ")");
        if (n < 0) throw new IllegalArgumentException("The received encoded string buffer length is less than zero! Weird string!");
        // Too few bytes fail here with an IndexOutOfBoundsException, and bad lengths with an
        // IllegalArgumentException, where Minecraft's Utf8String throws a DecoderException.
        String s = new String(buf.readBytes(n), StandardCharsets.UTF_8);
        if (s.length() > maxLength) throw new IllegalArgumentException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
        return s;
    }
}
