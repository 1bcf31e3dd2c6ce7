/*
 * Shows a login QR code for the "netease" or "qq" platform and polls on a background thread until
 * the login succeeds, expires or times out. The constructor starts the worker at once. The
 * "netease" path builds its own QR code from a key into qrMatrix. The "qq" path decodes a fetched
 * image into qrPixels. Rendering reads whichever of the two is set, together with the status text
 * and colour the worker updates. The volatile done flag is shared by both sides: closing the
 * screen sets it, and the worker checks it after every sleep so it stops polling.
 */
package com.norbevik.client.screen;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.norbevik.client.service.LoginManager;
import com.norbevik.client.service.NeteaseApi;
import com.norbevik.client.service.QqAuthService;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public class QrScreen extends Screen {

    private final String platform;
    private final Screen parent;
    /**
     * Filled only on the "netease" path, indexed [x][y] over a fixed 150×150 grid; rendering
     * prefers it over qrPixels when both are set.
     */
    private boolean[][] qrMatrix;
    /**
     * Filled only on the "qq" path, indexed [row][column] as ARGB values read from the decoded
     * image.
     */
    private int[][] qrPixels;
    /**
     * Side length of the drawn QR area. It stays 150 unless a larger image widens it.
     */
    private int qrSize = 150;
    private String statusText = "\u00a77\u6b63\u5728\u83b7\u53d6\u4e8c\u7ef4\u7801...";
    private int statusColor = 0xFFAAAAAA;
    /**
     * Written by both the worker and onClose, so it is volatile; a true value makes the polling
     * loop return at its next check.
     */
    private volatile boolean done;

    public QrScreen(String platform, Screen parent) {
        super(Component.literal("\u626b\u7801\u767b\u5f55"));
        this.platform = platform;
        this.parent = parent;
        this.done = false;
        // Starting here means polling runs even before the screen is shown; a platform other than
        // the two handled leaves only the initial status text.
        startLogin();
    }

    @Override
    public boolean shouldPause() {
        // Returning false keeps the game running while the QR code is on screen.
        return false;
    }

    private void startLogin() {
        if (platform.equals("netease")) {
            doNetease();
        } else if (platform.equals("qq")) {
            doQQ();
        }
    }

    private void doNetease() {
        new Thread(() -> {
            try {
                NeteaseApi.QrKey k = NeteaseApi.getQrKey();
                String url = "https://music.163.com/login?codekey=" + k.key;
                genFromText(url);
                statusText = "\u00a7e\u8bf7\u7528\u7f51\u6613\u4e91\u626b\u7801";
                statusColor = 0xFFFFAA55;

                // 120 polls spaced 2000 ms apart give roughly 240 seconds before the timeout
                // message is shown.
                for (int i = 0; i < 120; i++) {
                    Thread.sleep(2000);
                    if (done) return;
                    NeteaseApi.QrStatus s = NeteaseApi.checkQr(k.key);
                    // Code 803 ends polling with a stored login; a null cookie is saved as an
                    // empty string, and the nickname is left empty.
                    if (s.code == 803) {
                        done = true;
                        LoginManager.setLogin("netease", s.cookie != null ? s.cookie : "", "");
                        statusText = "\u00a7a\u767b\u5f55\u6210\u529f\uff01";
                        statusColor = 0xFF55FF55;
                        Thread.sleep(1000);
                        // Closing is handed to the client thread with execute, because screen
                        // changes must not run on this worker.
                        minecraft.execute(this::onClose);
                        return;
                    }
                    // Code 800 stops polling and keeps the error text on screen; any other code
                    // just waits for the next poll.
                    if (s.code == 800) {
                        statusText = "\u00a7c\u4e8c\u7ef4\u7801\u5df2\u8fc7\u671f\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00";
                        statusColor = 0xFFFF5555;
                        return;
                    }
                }
                statusText = "\u00a7c\u767b\u5f55\u8d85\u65f6";
                statusColor = 0xFFFF5555;
            } catch (Exception e) {
                statusText = "\u00a7c\u9519\u8bef: " + e.getMessage();
                statusColor = 0xFFFF5555;
            }
        }, "norbevik-netease-qr").start();
    }

    private void doQQ() {
        new Thread(() -> {
            try {
                // get() blocks this worker until the fetch finishes; a failed future surfaces here
                // as an exception and its message becomes the error text.
                byte[] imgData = QqAuthService.fetchQr().get();
                loadQrImage(imgData);
                if (qrPixels == null) return;  // 图片解不开：保留错误提示，不再轮询
                statusText = "\u00a7e\u8bf7\u7528\u624b\u673aQQ\u626b\u7801";
                statusColor = 0xFFFFAA55;

                for (int i = 0; i < 120; i++) {
                    Thread.sleep(2000);
                    if (done) return;
                    QqAuthService.Stage s = QqAuthService.pollQr().get();
                    if (s == QqAuthService.Stage.DONE) {
                        done = true;
                        statusText = "\u00a7a\u767b\u5f55\u6210\u529f\uff01";
                        statusColor = 0xFF55FF55;
                        Thread.sleep(1000);
                        // As on the other path, the screen is closed through the client thread
                        // after a one-second pause so the success text stays visible.
                        minecraft.execute(this::onClose);
                        return;
                    }
                    if (s == QqAuthService.Stage.EXPIRED) {
                        statusText = "\u00a7c\u4e8c\u7ef4\u7801\u5df2\u8fc7\u671f";
                        statusColor = 0xFFFF5555;
                        return;
                    }
                }
                statusText = "\u00a7c\u767b\u5f55\u8d85\u65f6";
                statusColor = 0xFFFF5555;
            } catch (Exception e) {
                statusText = "\u00a7c\u9519\u8bef: " + e.getMessage();
                statusColor = 0xFFFF5555;
            }
        }, "norbevik-qq-qr").start();
    }

    private void genFromText(String text) {
        try {
            // Encodes at exactly 150×150 modules so the copy loops and the renderer can use fixed
            // bounds.
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 150, 150);
            qrMatrix = new boolean[150][150];
            for (int x = 0; x < 150; x++)
                for (int y = 0; y < 150; y++)
                    qrMatrix[x][y] = m.get(x, y);
        } catch (WriterException e) {
            statusText = "\u00a7c\u4e8c\u7ef4\u7801\u751f\u6210\u5931\u8d25";
            statusColor = 0xFFFF5555;
        }
    }

    private void loadQrImage(byte[] pngData) {
        try {
            // If the bytes are not a readable image, the result is null and the next line throws;
            // the catch then leaves qrPixels null, which makes doQQ stop.
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(pngData));
            int w = img.getWidth(), h = img.getHeight();
            // The area grows to fit the image but never drops below 150; for example, a 200×180
            // image gives qrSize 200.
            qrSize = Math.max(150, Math.max(w, h));
            qrPixels = new int[h][w];
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    qrPixels[y][x] = img.getRGB(x, y);
        } catch (Exception e) {
            statusText = "\u00a7c\u52a0\u8f7d\u4e8c\u7ef4\u7801\u56fe\u7247\u5931\u8d25";
            statusColor = 0xFFFF5555;
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mx, int my, float delta) {
        super.extractRenderState(ctx, mx, my, delta);
        int cw = width, ch = height;
        int qs = qrSize;
        // Centres the QR area horizontally and lifts it 20 pixels above vertical centre, leaving
        // room for the text lines below.
        int qx = (cw - qs) / 2;
        int qy = (ch - qs) / 2 - 20;

        ctx.fill(0, 0, cw, ch, 0x88000000);
        // Draws a white border 4 pixels wide around the code so it stays scannable against the
        // darkened background.
        ctx.fill(qx - 4, qy - 4, qx + qs + 4, qy + qs + 4, 0xFFFFFFFF);
        ctx.fill(qx - 2, qy - 2, qx + qs + 2, qy + qs + 2, 0xFFFFFFFF);

        if (qrMatrix != null) {
            // The cell size is the whole number of screen pixels per module; with the default
            // qrSize of 150 it is 1, and the offsets centre any remainder.
            int cs = qs / 150;
            int offX = qx + (qs - 150 * cs) / 2;
            int offY = qy + (qs - 150 * cs) / 2;
            for (int x = 0; x < 150; x++)
                for (int y = 0; y < 150; y++)
                    if (qrMatrix[x][y])
                        ctx.fill(offX + x * cs, offY + y * cs,
                                offX + (x + 1) * cs, offY + (y + 1) * cs, 0xFF000000);
        } else if (qrPixels != null) {
            int h = qrPixels.length;
            int w = qrPixels[0].length;
            // Scales the image by a whole factor of at least 1; for a 200×180 image with qs 200,
            // cs is 1 and offY is qy + 10, centring the shorter side.
            int cs = Math.max(1, qs / Math.max(w, h));
            int offX = qx + (qs - w * cs) / 2;
            int offY = qy + (qs - h * cs) / 2;
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    ctx.fill(offX + x * cs, offY + y * cs,
                            offX + (x + 1) * cs, offY + (y + 1) * cs,
                            0xFF000000 | (qrPixels[y][x] & 0xFFFFFF));
        }

        // Each text line is centred on the screen and placed a fixed distance below the QR area:
        // 12, 28 and 44 pixels.
        ctx.text(this.font, statusText,
                cw / 2 - this.font.width(statusText) / 2, qy + qs + 12, statusColor, true);
        ctx.text(this.font, "\u00a77\u6309 ESC \u53d6\u6d88",
                cw / 2 - this.font.width("\u00a77\u6309 ESC \u53d6\u6d88") / 2, qy + qs + 28, 0xFF888888, true);
        // The extra hint appears only for "qq" once its image has loaded.
        if (platform.equals("qq") && qrPixels != null) {
            String tip = "\u00a77\u8bf7\u6253\u5f00\u624b\u673aQQ\u626b\u7801";
            ctx.text(this.font, tip,
                    cw / 2 - this.font.width(tip) / 2, qy + qs + 44, 0xFF888888, true);
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Escape is consumed here, so it always goes through onClose and stops the worker, rather
        // than being left to the default handling.
        if (event.key() == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE) { onClose(); return true; }
        return super.keyPressed(event);
    }

    @Override
    public void onClose() {
        // Setting done before leaving makes a still-running worker return at its next check
        // instead of polling or closing again.
        done = true;
        // The null check covers a call made before the screen has been given its client.
        if (this.minecraft != null) this.minecraft.gui.setScreen(parent);
    }
}
