// Stand-in for FML's ModInfo: one [[mods]] entry of a mod file (id and version).
package net.neoforged.fml.loading.moddiscovery;

import net.neoforged.neoforgespi.language.IModInfo;
import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

public class ModInfo implements IModInfo {
    private final String modId;
    private final ArtifactVersion version;

    public ModInfo(String modId, String version) {
        this.modId = modId;
        // Parsed as given; FML first substitutes placeholders such as ${file.jarVersion}.
        this.version = new DefaultArtifactVersion(version);
    }

    @Override public String getModId() { return modId; }
    @Override public ArtifactVersion getVersion() { return version; }
    @Override public String toString() { return modId + " " + version; }
}
