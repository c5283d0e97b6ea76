// Stand-in for Minecraft's CommonComponents: shared GUI texts.
package net.minecraft.network.chat;

public final class CommonComponents {
    private CommonComponents() {}
    public static final Component GUI_DONE = Component.translatable("gui.done");
}
