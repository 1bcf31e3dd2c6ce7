/*
 * Rewrites chat lines that Shares.parseFull recognises as song shares before ChatComponent stores
 * them. The parsed platform, id, name, artist and duration become one formatted line with three
 * clickable tags, and each tag suggests a different /norbevik command. Lines that do not parse
 * pass through untouched.
 */
package com.norbevik.client.mixin;

import com.norbevik.client.Shares;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.multiplayer.chat.GuiMessageSource;
import net.minecraft.client.multiplayer.chat.GuiMessageTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MessageSignature;
import net.minecraft.network.chat.Style;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ChatComponent.class)
public class ChatHudMixin {

    /**
     * Injected at the head of addMessage with cancellation enabled, so a matched message can be
     * suppressed before it is added.
     */
    @Inject(
        method = "addMessage(Lnet/minecraft/network/chat/Component;Lnet/minecraft/network/chat/MessageSignature;Lnet/minecraft/client/multiplayer/chat/GuiMessageSource;Lnet/minecraft/client/multiplayer/chat/GuiMessageTag;)V",
        at = @At("HEAD"),
        cancellable = true
    )
    private void onMsg(Component contents, MessageSignature signature,
                       GuiMessageSource source, GuiMessageTag tag, CallbackInfo ci) {
        String raw = contents.getString();
        String[] info = Shares.parseFull(raw);
        // A null result means no share was found, and returning without cancelling leaves normal
        // chat handling in place.
        if (info == null) return;

        String platform = info[0];
        String id       = info[1];
        String name     = info[2];
        String artist   = info[3];
        // Indexes 0 to 4 are read without checks, so a non-null result must have at least five
        // entries.
        long dur        = parseLong(info[4]);

        boolean isQQ = "qq".equals(platform);
        String platLabel = isQQ ? "§bQQ" : "§c";
        String platIcon  = isQQ ? "♪" : "♫";

        String timeStr = "";
        // A duration of 0 or less shows no time, and so does the 0 that parseLong gives for
        // unreadable text. For example, 215000 ms gives mm = 3 and ss = 35, which produces the
        // label [3:35].
        if (dur > 0) {
            long mm = dur / 1000 / 60;
            long ss = dur / 1000 % 60;
            timeStr = String.format(" §7[§f%d:%02d§7]", mm, ss);
        }
        String display = name + (artist.isEmpty() ? "" : " §7- " + artist);

        // 播放指令只传平台+ID，缓存和试听指令附带完整歌曲信息
        String fullId = platform + " " + id + " " + name + " | " + artist + " | " + dur;
        String playCmd  = "/norbevik play " + platform + " " + id;
        String cacheCmd = "/norbevik cache " + fullId;
        String trialCmd = "/norbevik trial " + fullId;

        // SuggestCommand places the command in the chat input instead of running it, so the player
        // still has to send each one.
        Component formatted = Component.literal("")
            .append(Component.literal(platIcon + " " + platLabel + " §r")
                .setStyle(Style.EMPTY))
            .append(Component.literal("§f" + display + timeStr + "  ")
                .setStyle(Style.EMPTY))
            .append(Component.literal("§a[▶]")
                .setStyle(Style.EMPTY
                    .withClickEvent(new ClickEvent.SuggestCommand(playCmd))
                    .withHoverEvent(new HoverEvent.ShowText(
                        Component.literal("§a▶ §7-   "))
                    )))
            .append(Component.literal(" "))
            .append(Component.literal("§b[↓]")
                .setStyle(Style.EMPTY
                    .withClickEvent(new ClickEvent.SuggestCommand(cacheCmd))
                    .withHoverEvent(new HoverEvent.ShowText(
                        Component.literal("§b↓ §7-   "))
                    )))
            .append(Component.literal(" "))
            .append(Component.literal("§e[♪]")
                .setStyle(Style.EMPTY
                    .withClickEvent(new ClickEvent.SuggestCommand(trialCmd))
                    .withHoverEvent(new HoverEvent.ShowText(
                        Component.literal("§e♪ §7-   "))
                    )));

        // Cancelling keeps the raw line out of the chat, and the formatted component is then
        // posted as a client system message.
        ci.cancel();
        ((ChatComponent)(Object)this).addClientSystemMessage(formatted);
    }

    /**
     * Trims first and maps any exception, such as a null or non-numeric string, to 0; " 1500 "
     * yields 1500.
     */
    private static long parseLong(String s) {
        try { return Long.parseLong(s.trim()); } catch (Exception e) { return 0L; }
    }
}
