package com.norbevik.jobs;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import standin.game.GameClient;
import standin.game.GameServer;
import standin.services.Services;

/** Set-up shared by the job tests: a server and a client in this JVM, files, waiting, a second client JVM, QR reading. */
final class Env {
    static GameServer server;

    /** Starts the services, a server and the client "name" in game folder dir (files put there first are seen at start). */
    static GameClient join(String name, Path dir) throws Exception {
        Services.start();
        server = GameServer.start(0);
        return GameClient.start(name, dir, "127.0.0.1", server.port());
    }

    static Path mod(Path dir) { return dir.resolve("norbevik_car_audio"); }

    /** Copies a stand-in tone from stubs/music to dest. */
    static Path put(String tone, Path dest) throws IOException {
        Files.createDirectories(dest.getParent());
        return Files.copy(Path.of("stubs/music", tone), dest, StandardCopyOption.REPLACE_EXISTING);
    }

    /** Writes a silent WAV of the given length (the stand-in tones last 3 s). */
    static Path wav(Path dest, int seconds) throws IOException {
        Files.createDirectories(dest.getParent());
        byte[] pcm = new byte[16000 * seconds];
        AudioFormat f = new AudioFormat(8000, 16, 1, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), f, pcm.length / 2), AudioFileFormat.Type.WAVE, dest.toFile());
        return dest;
    }

    static void until(String what, long ms, BooleanSupplier ok) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!ok.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    static boolean drawn(GameClient c, String text) {
        return c.frameText().stream().anyMatch(t -> t.contains(text));
    }

    /** Reads the QR code in an image, or null when there is none. */
    static String qr(BufferedImage img) {
        try {
            int w = img.getWidth(), h = img.getHeight();
            int[] px = img.getRGB(0, 0, w, h, null, 0, w);
            BinaryBitmap b = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)));
            return new QRCodeReader().decode(b, Map.of(DecodeHintType.TRY_HARDER, true)).getText();
        } catch (Exception e) { return null; }
    }

    /** Opens a URL as the player's phone would; returns the status code. */
    static int open(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        int code = c.getResponseCode();
        c.disconnect();
        return code;
    }

    /** A second client in its own JVM (game folder dir/run/name), driven by stdin commands as stubs/run drives one. */
    static final class Remote implements AutoCloseable {
        private final Process proc;
        private final List<String> out = new CopyOnWriteArrayList<>();
        private volatile int mark;

        Remote(String name, Path dir) throws Exception {
            List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
            cmd.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
            cmd.addAll(List.of("-cp", System.getProperty("java.class.path"), "standin.game.GameClient", name, "127.0.0.1:" + server.port()));
            Files.createDirectories(dir);
            proc = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(proc::destroyForcibly));
            Thread t = new Thread(() -> {
                try (BufferedReader r = proc.inputReader(StandardCharsets.UTF_8)) {
                    for (String l; (l = r.readLine()) != null; ) out.add(l);
                } catch (IOException ignored) {}
            });
            t.setDaemon(true);
            t.start();
            // a second round trip: by then the server's pong (handled a tick after its chat line) is in
            for (String word : new String[]{"hello", "ready"}) {
                command("chat " + word);
                awaitLine("<" + name + "> " + word, 30_000);
            }
        }

        void command(String line) throws IOException {
            proc.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
            proc.getOutputStream().flush();
        }

        void mark() { mark = out.size(); }

        String awaitLine(String text, long ms) throws InterruptedException {
            long end = System.currentTimeMillis() + ms;
            while (System.currentTimeMillis() < end) {
                for (int i = mark; i < out.size(); i++) if (out.get(i).contains(text)) return out.get(i);
                Thread.sleep(50);
            }
            throw new AssertionError("no line with \"" + text + "\" in:\n" + String.join("\n", out));
        }

        /** Drops the connection without leaving, as a crash would. */
        void kill() throws InterruptedException { proc.destroyForcibly().waitFor(); }

        @Override public void close() throws Exception {
            if (!proc.isAlive()) return;
            try { command("quit"); } catch (IOException ignored) {}
            if (!proc.waitFor(5, java.util.concurrent.TimeUnit.SECONDS)) proc.destroyForcibly();
        }
    }
}
