// Stand-in for Minecraft's TooltipComponent: marker for tooltip image data.
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}
