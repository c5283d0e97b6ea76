/*
 * Checks that a datapack can supply a shell together with its door sounds and sound pack, and that
 * all three leave when the content is reloaded without the pack. Three JSON files are written into
 * a temporary pack under the labpack namespace and loaded through TardisContentLoaderTest.reload.
 * The test then reads the exterior, door-sound and sound-pack registries.
 */
package com.garnelia.gallifreyslegacy.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.garnelia.gallifreyslegacy.host.GameHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatapackShellContentTest {
    @TempDir
    Path world;
    @TempDir
    Path pack;

    private void write(String path, String json) throws Exception {
        // Every file goes under data/labpack, so the ids take the labpack namespace and the file's
        // path.
        Path file = pack.resolve("data/labpack/" + path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, json);
    }

    @Test
    void aPackShellBringsItsDoorSoundsAndSoundPackAndTakesThemAway() throws Exception {
        GameHost host = GameHost.start(world);
        ResourceLocation shell = ResourceLocation.fromNamespaceAndPath("labpack", "lab_box");
        write("tardis_sound_packs/lab_pack.json", "{\"folder\": \"lab\", \"aliases\": [\"lab_box\"], \"open\": \"labpack:lab/open\"}");
        write("tardis_door_sounds/creaky.json", "{\"open\": [\"labpack:creak_open\", \"\"], \"close\": \"labpack:creak_close\", \"volume\": 0.6}");
        // The exterior points at the door-sound def by its file id, which is how forExterior finds
        // the creaky sounds.
        write("tardis_exteriors/lab_box.json", "{\"door_sound\": \"labpack:creaky\", \"display_name\": {\"text\": \"Lab Box\"}}");
        try {
            TardisContentLoaderTest.reload(host, pack);
            assertEquals("Lab Box", TardisExteriorRegistry.get(shell).orElseThrow().displayName().getString());
            TardisDoorSoundDef doors = TardisDoorSoundRegistry.forExterior(shell);
            assertEquals(List.of(ResourceLocation.parse("labpack:creak_open")), doors.openSounds());
            assertEquals(List.of(ResourceLocation.parse("labpack:creak_close")), doors.closeSounds());
            assertEquals(0.6F, doors.volume(), 1e-6);
            // The sound pack is found through its alias, and its id comes from the file name
            // lab_pack.
            assertEquals(ResourceLocation.parse("labpack:lab_pack"), TardisSoundPackRegistry.packIdForShellAlias("lab_box"));
        } finally {
            // The reload without the pack runs in finally so the pack content cannot outlive a
            // failing assertion.
            TardisContentLoaderTest.reload(host);
        }
        // All three registries are checked after the bare reload, since each must drop what the
        // pack brought.
        assertFalse(TardisExteriorRegistry.get(shell).isPresent());
        assertFalse(TardisDoorSoundRegistry.get(ResourceLocation.parse("labpack:creaky")).isPresent());
        assertNull(TardisSoundPackRegistry.packIdForShellAlias("lab_box"));
    }
}
