// Stand-in for Minecraft's NarrationElementOutput: only the members this mod calls. There is no narrator here.
package net.minecraft.client.gui.narration;

public interface NarrationElementOutput {
}
