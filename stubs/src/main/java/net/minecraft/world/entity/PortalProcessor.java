// Stand-in for Minecraft's PortalProcessor: an entity's time inside a portal.
package net.minecraft.world.entity;

public class PortalProcessor {
}
