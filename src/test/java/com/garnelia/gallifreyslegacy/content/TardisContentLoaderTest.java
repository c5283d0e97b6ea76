/*
 * Checks how interiors, shells and consoles are loaded. Content comes from datapacks, from the
 * world's generated structures folder, and from geo models in the mod file. The shared reload
 * helper imitates /reload by running the mod's simple reload listeners over the mod's own
 * resources plus any extra folders; other test classes also call it. The model test temporarily
 * points the mod's loading entry at a temporary folder.
 */
package com.garnelia.gallifreyslegacy.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.host.GameHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class TardisContentLoaderTest {
    /**
     * Ids registered by these tests; forget() removes them after each test because the registry
     * outlives a single test.
     */
    private static final ResourceLocation LAB = ResourceLocation.fromNamespaceAndPath("labpack", "lab");
    private static final ResourceLocation DEN = ResourceLocation.fromNamespaceAndPath("labpack", "interiors/den");

    @TempDir
    Path world;
    @TempDir
    Path pack;

    @AfterEach
    void forget() {
        TardisInteriorRegistry.unregister(LAB);
        TardisInteriorRegistry.unregister(DEN);
    }

    /** A plain /reload: the reload listeners the mod added run over the given packs. */
    public static void reload(GameHost host, Path... extraPacks) throws Exception {
        List<Path> packs = new ArrayList<>();
        // The mod's own code location is the first pack, so built-in content stays loaded on a
        // reload with no extra packs.
        packs.add(Path.of(TardisMod.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        packs.addAll(List.of(extraPacks));
        ResourceManager data = ResourceManager.ofFolders(PackType.SERVER_DATA, packs);
        // Posting the event collects the listeners the mod adds. Only
        // ResourceManagerReloadListener ones are run, synchronously, over the folder-backed
        // resources.
        AddReloadListenerEvent event = NeoForge.EVENT_BUS.post(new AddReloadListenerEvent(host.server.registryAccess()));
        for (var listener : event.getListeners()) {
            if (listener instanceof ResourceManagerReloadListener simple) simple.onResourceManagerReload(data);
        }
    }

    @Test
    void aDatapackInteriorComesWithItsPackAndGoesWithIt() throws Exception {
        GameHost host = GameHost.start(world);
        Path json = pack.resolve("data/labpack/tardis_interiors/lab.json");
        Files.createDirectories(json.getParent());
        // The interior names a structure id; the JSON file's path gives the interior id
        // labpack:lab.
        Files.writeString(json, "{\"structure\": \"labpack:interiors/lab\"}");
        reload(host, pack);
        assertTrue(TardisInteriorRegistry.get(LAB).isPresent());
        // A reload without the pack must drop labpack:lab.
        reload(host);
        assertFalse(TardisInteriorRegistry.get(LAB).isPresent());
    }

    @Test
    void worldFolderInteriorsAreFoundAtStartAndKeptOverAReload() throws Exception {
        // The file is written before the server starts so start-up discovery finds it.
        // generated/labpack/structures/interiors/den.nbt becomes labpack:interiors/den; the file
        // is empty because only its presence is needed.
        Path nbt = world.resolve("generated/labpack/structures/interiors/den.nbt");
        Files.createDirectories(nbt.getParent());
        Files.write(nbt, new byte[0]);
        GameHost host = GameHost.start(world);
        assertTrue(TardisInteriorRegistry.get(DEN).isPresent());
        reload(host);
        assertTrue(TardisInteriorRegistry.get(DEN).isPresent());
    }

    @Test
    void aDatapackInteriorStructureStaysOverRepeatedReloads() throws Exception {
        GameHost host = GameHost.start(world);
        Path nbt = pack.resolve("data/labpack/structures/interiors/den.nbt");
        Files.createDirectories(nbt.getParent());
        Files.write(nbt, new byte[0]);
        reload(host, pack);
        // The second reload shows that a datapack structure interior is not lost when reloaded
        // again.
        reload(host, pack);
        assertTrue(TardisInteriorRegistry.get(DEN).isPresent());
    }

    @Test
    void shellAndConsoleModelsInTheModFileAreDiscovered() throws Exception {
        // loadMod loads the mod without starting a server.
        GameHost.loadMod();
        Path geo = pack.resolve("assets/gallifreys_legacy/geo");
        // Two plain exterior models, a folder-style shell model, and one console model, each only
        // an empty JSON object.
        for (String file : new String[] {"exteriors/lab_box.geo.json", "exteriors/lab_box_doors.geo.json",
                "exteriors/crate/shell.geo.json", "consoles/coral/console.geo.json"}) {
            Files.createDirectories(geo.resolve(file).getParent());
            Files.writeString(geo.resolve(file), "{}");
        }
        // The mod file, as the loader would find it, holds these models.
        ModFileInfo jar = LoadingModList.get().getModFileById(TardisMod.MOD_ID);
        // The version is kept so the entry can be added back unchanged.
        String version = jar.getMods().get(0).getVersion().toString();
        LoadingModList.get().removeMod(TardisMod.MOD_ID);
        LoadingModList.get().addMod(TardisMod.MOD_ID, version, pack);
        try {
            TardisExteriorRegistry.discoverBundledExteriors();
            TardisConsoleRegistry.discoverBundled();
        } finally {
            LoadingModList.get().removeMod(TardisMod.MOD_ID);
            // The real mod file root is restored in finally, even if discovery throws.
            LoadingModList.get().addMod(TardisMod.MOD_ID, version, jar.getRoot());
        }
        try {
            // exteriors/lab_box.geo.json gives exteriors/lab_box named "Lab Box".
            // exteriors/crate/shell.geo.json gives exteriors/crate. The _doors model does not
            // become an exterior of its own.
            assertEquals("Lab Box", TardisExteriorRegistry.get(TardisMod.id("exteriors/lab_box")).orElseThrow().displayName().getString());
            assertTrue(TardisExteriorRegistry.get(TardisMod.id("exteriors/crate")).isPresent());
            assertFalse(TardisExteriorRegistry.get(TardisMod.id("exteriors/lab_box_doors")).isPresent());
            assertTrue(TardisConsoleRegistry.get(TardisMod.id("consoles/coral")).isPresent());
        } finally {
            // Discovered exteriors are removed so they do not leak into other tests.
            TardisExteriorRegistry.unregister(TardisMod.id("exteriors/lab_box"));
            TardisExteriorRegistry.unregister(TardisMod.id("exteriors/crate"));
        }
    }
}
