// Stand-in for NeoForge SPI's IModFile: resolves paths inside a mod's file.
package net.neoforged.neoforgespi.locating;

import java.nio.file.Path;

public interface IModFile {
    Path findResource(String... pathName);
}
