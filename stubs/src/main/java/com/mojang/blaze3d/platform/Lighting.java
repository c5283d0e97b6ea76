// Stand-in for Minecraft's Lighting: only the members this mod calls. No GL here: the calls do nothing.
package com.mojang.blaze3d.platform;

public class Lighting {
    public static void setupForEntityInInventory() {}
    public static void setupFor3DItems() {}
}
