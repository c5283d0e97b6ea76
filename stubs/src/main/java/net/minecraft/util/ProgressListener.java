// Stand-in for Minecraft's ProgressListener: save/load progress reporting (does nothing here).
package net.minecraft.util;

public interface ProgressListener {
}
