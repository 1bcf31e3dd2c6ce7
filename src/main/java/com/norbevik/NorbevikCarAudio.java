/*
 * Server-side entry point: on mod initialization it sets up the music room server, then logs one
 * startup line through the shared logger.
 */
package com.norbevik;

import com.norbevik.room.MusicRoomServer;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NorbevikCarAudio implements ModInitializer {

    public static final String MOD_ID = "norbevik_car_audio";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        MusicRoomServer.init();
        LOGGER.info("Norbevik Car Audio initialized (server)");
    }
}
