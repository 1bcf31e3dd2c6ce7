// Stand-in for Minecraft's Window: a 1280x720 window at GUI scale 2 (640x360 GUI pixels).
package com.mojang.blaze3d.platform;

public class Window {
    public long handle() { return 1L; }
    public int getWidth() { return 1280; }
    public int getHeight() { return 720; }
    public int getScreenWidth() { return 1280; }
    public int getGuiScaledWidth() { return 640; }
    public int getGuiScaledHeight() { return 360; }
    public int getGuiScale() { return 2; }
}
