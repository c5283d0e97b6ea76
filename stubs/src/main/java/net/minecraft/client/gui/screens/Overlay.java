// Stand-in for Minecraft's Overlay (loading overlay): only the members this mod calls. None is ever shown here.
package net.minecraft.client.gui.screens;

public abstract class Overlay {
}
