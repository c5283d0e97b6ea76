// Stand-in for Minecraft's PreparableReloadListener: a listener of pack reloads (the prepare/apply split is not modelled).
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
}
