package com.norbevik.room;

import com.norbevik.NorbevikCarAudio;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.Utf8String;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * 音乐房间服务器端
 *
 *   创建者就是DJ，DJ 离开即解散房间
 *   连接断开房间自动解散，不留死房
 */
public class MusicRoomServer {

    public static final Identifier CHANNEL = Identifier.parse("norbevik_car_audio:room");

    private static final Map<String, Room> rooms = new ConcurrentHashMap<>();
    private static final Map<ServerPlayer, String> playerRoom = new ConcurrentHashMap<>();


    public static void init() {
        PayloadTypeRegistry.serverboundConfiguration().register(RoomPayload.TYPE, RoomPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundConfiguration().register(RoomPayload.TYPE, RoomPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(RoomPayload.TYPE, RoomPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(RoomPayload.TYPE, RoomPayload.STREAM_CODEC);

        ServerPlayNetworking.registerGlobalReceiver(RoomPayload.TYPE, (payload, context) -> {
            context.server().execute(() -> {
                ServerPlayer player = context.player();
                String fullData = payload.data();

                // 先按命令名分发，再用分隔符提取参数
                int firstNull = fullData.indexOf('\u0000');
                String cmd = (firstNull >= 0) ? fullData.substring(0, firstNull) : fullData;
                String rest = (firstNull >= 0) ? fullData.substring(firstNull + 1) : "";

                switch (cmd) {
                    case "ping" -> sendTo(player, "pong");

                    case "create" -> {
                        String name = rest.split("\u0000", 2)[0];
                        if (name.isEmpty() || name.contains("|")) return;
                        Room existing = rooms.get(name);
                        if (existing != null && !existing.dj.getUUID().equals(player.getUUID())) {
                            sendTo(player, "error\0Room already exists");
                            player.sendSystemMessage(Component.literal("§cMusic Room §f" + name + " §calready exists"));
                            return;
                        }
                        leaveAny(player);
                        Room room = new Room(name, player);
                        rooms.put(name, room);
                        playerRoom.put(player, name);
                        sendTo(player, "created\0" + name + "\0" + player.getName().getString());
                        player.sendSystemMessage(Component.literal("§d[Music Room] §7You created room §f" + name + " §7(You are the DJ)"));
                    }
                    case "join" -> {
                        String name = rest.split("\u0000", 2)[0];
                        Room room = rooms.get(name);
                        if (room == null) {
                            sendTo(player, "error\0Room not found");
                            player.sendSystemMessage(Component.literal("§cMusic Room §f" + name + " §cdoes not exist or was dissolved"));
                            return;
                        }
                        // 防止重复加入：已经是该房间成员，忽略
                        String cur = playerRoom.get(player);
                        if (cur != null && cur.equals(name)) {
                            return;
                        }
                        leaveAny(player);
                        room.members.add(player);
                        playerRoom.put(player, name);
                        StringBuilder sb = new StringBuilder(room.dj.getName().getString());
                        for (ServerPlayer m : room.members) sb.append(",").append(m.getName().getString());
                        sendTo(player, "joined\0" + name + "\0" + sb);
                        player.sendSystemMessage(Component.literal("§d[Music Room] §7You joined room §f" + name));
                        // 通知房间内所有人 members 更新
                        for (ServerPlayer p : room.allPlayers()) {
                            p.sendSystemMessage(Component.literal("§7[Music Room] §f" + player.getName().getString() + " §7joined"));
                            if (!p.equals(player)) {
                                StringBuilder sb2 = new StringBuilder(room.dj.getName().getString());
                                for (ServerPlayer m : room.members) sb2.append(",").append(m.getName().getString());
                                sendTo(p, "members_update\0" + name + "\0" + sb2);
                            }
                        }
                    }
                    case "leave" -> {
                        leaveAny(player);
                        sendTo(player, "left\0");
                        player.sendSystemMessage(Component.literal("§7[Music Room] Left"));
                    }

                    case "dj_info" -> {
                        Room room = findRoomByDJ(player);
                        if (room != null) {
                            for (ServerPlayer m : room.members) sendTo(m, "info\0" + rest);
                        }
                    }
                    case "dj_play" -> {
                        Room room = findRoomByDJ(player);
                        if (room == null) return;
                        for (ServerPlayer m : room.members) sendTo(m, "play\0" + rest);
                    }
                    case "dj_pause" -> {
                        Room room = findRoomByDJ(player);
                        if (room == null) return;
                        for (ServerPlayer m : room.members) sendTo(m, "pause\0" + rest);
                    }
                    case "dj_resume" -> {
                        Room room = findRoomByDJ(player);
                        if (room == null) return;
                        for (ServerPlayer m : room.members) sendTo(m, "resume\0" + rest);
                    }
                    case "req_sync" -> {
                        Room room = findRoomByMember(player);
                        if (room != null) sendTo(room.dj, "req_sync\0" + rest);
                    }
                    case "dj_sync" -> {
                        Room room = findRoomByDJ(player);
                        if (room == null) return;
                        for (ServerPlayer m : room.members) sendTo(m, "sync\0" + rest);
                    }
                }
            });
        });

        // 断线 → 自动清理房间
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            ServerPlayer player = handler.getPlayer();

            Room room = findRoomByDJ(player);
            if (room != null) {
                // DJ 断线 → 解散 + 通知
                for (ServerPlayer m : room.members) {
                    sendTo(m, "dissolved\0" + room.name);
                    m.sendSystemMessage(Component.literal("§c[Music Room] DJ left, room dissolved"));
                }
                for (ServerPlayer p : room.allPlayers()) playerRoom.remove(p);
                rooms.remove(room.name);
                return;
            }

            room = findRoomByMember(player);
            if (room != null) {
                room.members.removeIf(m -> m.getUUID().equals(player.getUUID()));
                playerRoom.remove(player);
                // 通知 DJ
                if (room.dj != null) {
                    room.dj.sendSystemMessage(Component.literal("§7[Music Room] §f" + player.getName().getString() + " §7left"));
                    StringBuilder sb = new StringBuilder(room.dj.getName().getString());
                    for (ServerPlayer m : room.members) sb.append(",").append(m.getName().getString());
                    sendTo(room.dj, "members_update\0" + room.name + "\0" + sb);
                }
            }
        });
    }


    public static boolean hasModOnServer() {
        return true;
    }


    private static void leaveAny(ServerPlayer player) {
        // 先检查是不是 DJ（DJ 离开 = 解散）
        Room room = findRoomByDJ(player);
        if (room != null) {
            for (ServerPlayer m : room.members) {
                sendTo(m, "dissolved\0" + room.name);
                m.sendSystemMessage(Component.literal("§c[Music Room] DJ dissolved the room"));
            }
            for (ServerPlayer p : room.allPlayers()) playerRoom.remove(p);
            rooms.remove(room.name);
            return;
        }

        room = findRoomByMember(player);
        if (room != null) {
            room.members.removeIf(m -> m.getUUID().equals(player.getUUID()));
            playerRoom.remove(player);
            sendTo(player, "left\0");
            // 通知 DJ 一名成员离开
            if (room.dj != null) {
                room.dj.sendSystemMessage(Component.literal("§7[Music Room] §f" + player.getName().getString() + " §7left"));
                StringBuilder sb = new StringBuilder(room.dj.getName().getString());
                for (ServerPlayer m : room.members) sb.append(",").append(m.getName().getString());
                sendTo(room.dj, "members_update\0" + room.name + "\0" + sb);
            }
        }
    }


    private static void sendTo(ServerPlayer player, String data) {
        if (player.connection == null) {
            NorbevikCarAudio.LOGGER.warn("[RoomServer] sendTo failed: connection null for {}", player.getName().getString());
            return;
        }
        try {
            ServerPlayNetworking.send(player, new RoomPayload(data));
        } catch (Exception e) {
            NorbevikCarAudio.LOGGER.error("[RoomServer] sendTo failed for {}: {}", player.getName().getString(), e.getMessage());
        }
    }

    private static Room findRoomByDJ(ServerPlayer player) {
        for (Room r : rooms.values()) if (r.dj.getUUID().equals(player.getUUID())) return r;
        return null;
    }

    private static Room findRoomByMember(ServerPlayer player) {
        for (Room r : rooms.values()) if (r.members.stream().anyMatch(m -> m.getUUID().equals(player.getUUID()))) return r;
        return null;
    }
    // ─── 数据结构 ──────────────────────────────────


    private static class Room {
        final String name;
        final ServerPlayer dj;
        final List<ServerPlayer> members = new ArrayList<>();
        final long createdAt = System.currentTimeMillis();

        Room(String name, ServerPlayer dj) {
            this.name = name;
            this.dj = dj;
        }

        List<ServerPlayer> allPlayers() {
            List<ServerPlayer> all = new ArrayList<>();
            all.add(dj);
            all.addAll(members);
            return all;
        }
    }


    public record RoomPayload(String data) implements CustomPacketPayload {
        public static final Type<RoomPayload> TYPE = new Type<>(CHANNEL);
        public static final StreamCodec<FriendlyByteBuf, RoomPayload> STREAM_CODEC = StreamCodec.of(
                (buf, value) -> Utf8String.write(buf, value.data, 32767),
                buf -> new RoomPayload(Utf8String.read(buf, 32767))
        );
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
