// Stand-in for Minecraft's KeyboardHandler: only the members the host calls. A key press or release from the
// window goes into the window's key state and to the key mappings bound to that key, as the game's does.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class KeyboardHandler {
    /** The window's key callback; {@code action} is GLFW's: 0 release, 1 press, 2 repeat. */
    public void keyPress(long window, int key, int scanCode, int action, int modifiers) {
        boolean down = action != 0;
        InputConstants.setKeyDown(key, down);
        InputConstants.Key mapped = InputConstants.Type.KEYSYM.getOrCreate(key);
        KeyMapping.set(mapped, down);
        if (action == 1) KeyMapping.click(mapped);
    }
}
