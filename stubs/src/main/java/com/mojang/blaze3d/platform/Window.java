// Stand-in for Minecraft's Window: only the members this mod calls. There is no window: handle 0, a fixed gui size.
package com.mojang.blaze3d.platform;

public class Window {
    private int guiScaledWidth = 854, guiScaledHeight = 480;

    public long getWindow() { return 0L; }
    public int getGuiScaledWidth() { return guiScaledWidth; }
    public int getGuiScaledHeight() { return guiScaledHeight; }
}
