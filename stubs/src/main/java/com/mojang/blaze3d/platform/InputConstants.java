// Stand-in for Minecraft's InputConstants: only the members this mod calls. No window here: no key is held.
package com.mojang.blaze3d.platform;

public class InputConstants {
    public static boolean isKeyDown(long window, int key) { return false; }

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        public Key getOrCreate(int value) { return new Key(this, value); }
    }

    public record Key(Type type, int value) {
        public Type getType() { return type; }
        public int getValue() { return value; }
    }
}
