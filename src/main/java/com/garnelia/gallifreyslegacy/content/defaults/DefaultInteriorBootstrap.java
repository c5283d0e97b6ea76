package com.garnelia.gallifreyslegacy.content.defaults;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.api.content.TardisInteriorBuilder;
import com.garnelia.gallifreyslegacy.content.TardisInteriorRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.SharedConstants;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;

/**
 * Ensures the starter classic interior schematic exists on disk and is
 * registered with the interior registry.
 *
 * <p>If no generated structure file exists yet, this copies the bundled
 * {@code classic.nbt} resource when present, or otherwise writes a small
 * classic TARDIS room (walls, floor, ceiling, inserter door, console) built
 * in code. The written file can then be edited to customise the interior
 * layout.</p>
 */
public final class DefaultInteriorBootstrap {

    private DefaultInteriorBootstrap() {}

    public static final ResourceLocation CLASSIC_ID =
            ResourceLocation.fromNamespaceAndPath("gallifreys_legacy", "interiors/defaults/classic");
    /** Optional pack resource copied in place of the generated room. */
    private static final ResourceLocation BUNDLED_NBT =
            ResourceLocation.fromNamespaceAndPath("gallifreys_legacy", "structures/interiors/defaults/classic.nbt");

    /** Ensures the classic interior NBT template exists and is registered. Safe to call repeatedly. */
    public static void ensure(MinecraftServer server) {
        // Resolves to the world's generated-structures location for CLASSIC_ID, the same id the
        // registration below points its structure at.
        Path target = server.getStructureManager().createAndValidatePathToGeneratedStructure(CLASSIC_ID, ".nbt");
        try {
            // An existing file is never overwritten, so hand edits to the template survive
            // restarts.
            if (!Files.exists(target)) {
                writeDefaultSchematic(server, target);
                TardisMod.LOGGER.info("Created default TARDIS interior schematic at {}", target);
            }
        } catch (IOException e) {
            TardisMod.LOGGER.error("Failed to create default interior schematic at {}: {}", target, e.getMessage());
            // Registration is skipped when the file could not be written; a later call retries
            // both steps.
            return;
        }

        // This check keeps repeated calls from registering the same interior twice.
        if (TardisInteriorRegistry.get(CLASSIC_ID).isEmpty()) {
            TardisInteriorBuilder.of(CLASSIC_ID)
                .structure(CLASSIC_ID)
                .register();
            TardisMod.LOGGER.debug("Registered default interior {}", CLASSIC_ID);
        }
    }

    /**
     * Copies the bundled pack structure when present (editable {@code classic.nbt} override),
     * otherwise generates a classic room programmatically.
     */
    private static void writeDefaultSchematic(MinecraftServer server, Path target) throws IOException {
        Files.createDirectories(target.getParent());
        Optional<Resource> bundled = server.getResourceManager().getResource(BUNDLED_NBT);
        if (bundled.isPresent()) {
            try (InputStream in = bundled.get().open()) {
                // Runs only when the target was missing; Files.copy without REPLACE_EXISTING fails
                // if a file appears there in between.
                Files.copy(in, target);
            }
            return;
        }
        // Structure templates are read as gzip-compressed NBT, hence writeCompressed.
        NbtIo.writeCompressed(buildClassicRoomStructure(), target);
    }

    /**
     * Builds a vanilla structure NBT for a small classic TARDIS room:
     * 11x8x11, spruce floor and ceiling, stone brick walls, interior air,
     * a south-facing door inserter in the z = 0 wall and a console in the middle.
     */
    static CompoundTag buildClassicRoomStructure() {
        final int sizeX = 11;
        final int sizeY = 8;
        final int sizeZ = 11;
        // Door inserter centred on the z = 0 wall, one block above the floor.
        final int centerX = sizeX / 2;
        final int doorZ = 0;
        final int doorY = 1;

        final PaletteEntry air = PaletteEntry.of("minecraft:air");
        final PaletteEntry floor = PaletteEntry.of("minecraft:spruce_planks");
        final PaletteEntry wall = PaletteEntry.of("minecraft:stone_bricks");
        final PaletteEntry ceiling = PaletteEntry.of("minecraft:spruce_planks");
        final PaletteEntry inserter = PaletteEntry.of("gallifreys_legacy:tardis_door_inserter",
                Map.of("facing", "south"));
        final PaletteEntry console = PaletteEntry.of("gallifreys_legacy:tardis_console");

        Map<PaletteEntry, Integer> paletteIndex = new LinkedHashMap<>();
        List<PaletteEntry> paletteOrder = new ArrayList<>();
        ListTag blocksTag = new ListTag();

        // Loop order x, then y, then z fixes both the block list order and which entry takes each
        // palette index first.
        for (int x = 0; x < sizeX; x++) {
            for (int y = 0; y < sizeY; y++) {
                for (int z = 0; z < sizeZ; z++) {
                    PaletteEntry entry = pickPaletteEntry(x, y, z, sizeX, sizeY, sizeZ, centerX, doorZ, doorY,
                            air, floor, wall, ceiling, inserter, console);
                    // Air never reaches the palette, so it gets no index.
                    if (entry.equals(air)) {
                        continue; // Sparse storage; air is implied everywhere not listed.
                    }
                    // Equal records share one index, so floor and ceiling (both plain
                    // spruce_planks) reuse index 0. First-seen order gives planks 0, stone_bricks
                    // 1, inserter 2 at (5,1,0) and console 3 at (5,1,5).
                    int index = paletteIndex.computeIfAbsent(entry, e -> {
                        paletteOrder.add(e);
                        return paletteOrder.size() - 1;
                    });
                    blocksTag.add(blockEntry(x, y, z, index));
                }
            }
        }

        ListTag paletteTag = new ListTag();
        // A palette entry's list position must equal the index stored in each block's "state".
        for (PaletteEntry entry : paletteOrder) {
            paletteTag.add(entry.toTag());
        }

        CompoundTag tag = new CompoundTag();
        tag.put("size", intList(sizeX, sizeY, sizeZ));
        tag.put("palette", paletteTag);
        tag.put("blocks", blocksTag);
        tag.put("entities", new ListTag());
        // The version lets the game upgrade the template when it is loaded under a later data
        // version.
        tag.putInt("DataVersion", structureDataVersion());
        return tag;
    }

    private static int structureDataVersion() {
        try {
            return SharedConstants.getCurrentVersion().getDataVersion().getVersion();
        } catch (IllegalStateException ignored) {
            return 3955; // Fallback when the game version is unavailable.
        }
    }

    /** Writes the generated template to the given path for external tooling. */
    public static void writeBundledResource(Path output) throws IOException {
        Files.createDirectories(output.getParent());
        NbtIo.writeCompressed(buildClassicRoomStructure(), output);
    }

    private static PaletteEntry pickPaletteEntry(int x, int y, int z, int sizeX, int sizeY, int sizeZ,
                                                 int centerX, int doorZ, int doorY,
                                                 PaletteEntry air, PaletteEntry floor, PaletteEntry wall,
                                                 PaletteEntry ceiling, PaletteEntry inserter, PaletteEntry console) {
        // Depends only on x and z, so the shell check runs the full height except where floor or
        // ceiling win.
        boolean onShell = x == 0 || x == sizeX - 1 || z == 0 || z == sizeZ - 1;

        // Order matters: floor and ceiling take their layers first, and the inserter is checked
        // before the shell because doorZ = 0 lies on the wall.
        if (y == 0) {
            return floor;
        }
        if (y == sizeY - 1) {
            return ceiling;
        }
        if (x == centerX && z == doorZ && y == doorY) {
            return inserter;
        }
        // Console in the middle of the room, on the floor.
        if (x == centerX && z == sizeZ / 2 && y == 1) {
            return console;
        }
        if (onShell) {
            return wall;
        }
        return air;
    }

    private static CompoundTag blockEntry(int x, int y, int z, int paletteId) {
        CompoundTag entry = new CompoundTag();
        entry.put("pos", intList(x, y, z));
        entry.putInt("state", paletteId);
        return entry;
    }

    private static ListTag intList(int... values) {
        ListTag list = new ListTag();
        for (int value : values) {
            list.add(IntTag.valueOf(value));
        }
        return list;
    }

    /**
     * Record equality covers blockId and properties, which lets entries act as palette map keys.
     */
    private record PaletteEntry(String blockId, Map<String, String> properties) {
        static PaletteEntry of(String blockId) {
            return new PaletteEntry(blockId, Map.of());
        }

        static PaletteEntry of(String blockId, Map<String, String> properties) {
            return new PaletteEntry(blockId, Map.copyOf(properties));
        }

        CompoundTag toTag() {
            CompoundTag tag = new CompoundTag();
            tag.putString("Name", blockId);
            // Properties is written only when the entry has any.
            if (!properties.isEmpty()) {
                CompoundTag props = new CompoundTag();
                properties.forEach(props::putString);
                tag.put("Properties", props);
            }
            return tag;
        }
    }
}
