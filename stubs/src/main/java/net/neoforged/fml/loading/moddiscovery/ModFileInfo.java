// Stand-in for FML's ModFileInfo: a mod file (a directory or jar root) and the mods it declares.
package net.neoforged.fml.loading.moddiscovery;

import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;
import net.neoforged.neoforgespi.locating.IModFile;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class ModFileInfo implements IModFileInfo {
    private final Path root;
    private final List<IModInfo> mods = new ArrayList<>();
    private final IModFile file;

    /** A mod file rooted at {@code root} (may be null for a mod without files). */
    public ModFileInfo(Path root) {
        this.root = root;
        this.file = parts -> {
            if (this.root == null) return null;
            Path p = this.root;
            for (String part : parts) p = p.resolve(part);
            return p;
        };
    }

    public ModFileInfo addMod(IModInfo mod) { mods.add(mod); return this; }
    public Path getRoot() { return root; }

    @Override public IModFile getFile() { return file; }
    @Override public List<IModInfo> getMods() { return mods; }
}
