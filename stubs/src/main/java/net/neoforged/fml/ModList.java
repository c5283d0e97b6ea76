// Stand-in for FML's ModList: the loaded mods (those of LoadingModList: this mod, plus any a run
// adds) and the mod containers built for them.
package net.neoforged.fml;

import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> containers = new ConcurrentHashMap<>();

    public static ModList get() { return INSTANCE; }

    public boolean isLoaded(String modId) { return LoadingModList.get().getModFileById(modId) != null; }

    public IModFileInfo getModFileById(String modId) { return LoadingModList.get().getModFileById(modId); }

    public List<IModInfo> getMods() {
        List<IModInfo> mods = new ArrayList<>();
        for (ModFileInfo file : LoadingModList.get().getModFiles()) mods.addAll(file.getMods());
        return mods;
    }

    /**
     * Empty until a ModContainer with that id is constructed, even while isLoaded already answers
     * true; FML answers both from one container map.
     */
    public Optional<? extends ModContainer> getModContainerById(String modId) { return Optional.ofNullable(containers.get(modId)); }

    void addContainer(ModContainer container) { containers.put(container.getModId(), container); }
}
