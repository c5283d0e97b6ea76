// Stand-in for Minecraft's InputConstants: only the members this mod calls. There is one window; the keys held on
// its keyboard are those the host presses and has not released (KeyboardHandler.keyPress), as GLFW would report.
package com.mojang.blaze3d.platform;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class InputConstants {
    private static final Set<Integer> HELD = ConcurrentHashMap.newKeySet();

    public static boolean isKeyDown(long window, int key) { return HELD.contains(key); }

    /** What GLFW records for the window when a key goes down or up. */
    public static void setKeyDown(int key, boolean down) {
        if (down) HELD.add(key);
        else HELD.remove(key);
    }

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        public Key getOrCreate(int value) { return new Key(this, value); }
    }

    public record Key(Type type, int value) {
        public Type getType() { return type; }
        public int getValue() { return value; }
    }
}
