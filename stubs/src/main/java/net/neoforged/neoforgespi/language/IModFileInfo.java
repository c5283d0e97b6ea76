// Stand-in for NeoForge SPI's IModFileInfo: a mod file and the mods it declares.
package net.neoforged.neoforgespi.language;

import net.neoforged.neoforgespi.locating.IModFile;

import java.util.List;

public interface IModFileInfo {
    IModFile getFile();
    List<IModInfo> getMods();
}
