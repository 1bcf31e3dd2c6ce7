// Stand-in for LWJGL's GLFW: key codes, keys held for one frame, and the cursor, set by the stand-in client.
package org.lwjgl.glfw;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class GLFW {
    public static final int GLFW_RELEASE = 0, GLFW_PRESS = 1;
    public static final int GLFW_KEY_0 = 48, GLFW_KEY_O = 79, GLFW_KEY_U = 85, GLFW_KEY_ESCAPE = 256;
    public static final int GLFW_KEY_ENTER = 257, GLFW_KEY_TAB = 258, GLFW_KEY_DOWN = 264, GLFW_KEY_UP = 265, GLFW_KEY_KP_ENTER = 335;
    public static final int GLFW_KEY_KP_4 = 324, GLFW_KEY_KP_5 = 325, GLFW_KEY_KP_7 = 327, GLFW_KEY_KP_8 = 328, GLFW_KEY_KP_9 = 329;

    private static final Set<Integer> held = ConcurrentHashMap.newKeySet();
    private static volatile double cursorX, cursorY;

    public static int glfwGetKey(long window, int key) { return held.contains(key) ? GLFW_PRESS : GLFW_RELEASE; }

    public static void glfwGetCursorPos(long window, double[] x, double[] y) { x[0] = cursorX; y[0] = cursorY; }

    // host side: the stand-in client presses a key for the next frame and moves the cursor (window pixels)
    public static void press(int key) { held.add(key); }
    public static void releaseAll() { held.clear(); }
    public static void setCursor(double x, double y) { cursorX = x; cursorY = y; }
}
