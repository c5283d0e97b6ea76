// Stand-in for Minecraft's SoundManager: only the members this mod calls. There is no sound device: nothing is
// heard; it keeps the sounds it is asked to play until they stop. Its sound events are those the sounds.json of
// each namespace of the client resources declares, read on first use.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

import com.google.gson.JsonParser;
import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();

    private Map<ResourceLocation, WeighedSoundEvents> registry;

    public synchronized WeighedSoundEvents getSoundEvent(ResourceLocation location) {
        if (registry == null) registry = readSoundsJson(Minecraft.getInstance().getResourceManager());
        return registry.get(location);
    }

    private static Map<ResourceLocation, WeighedSoundEvents> readSoundsJson(ResourceManager resources) {
        Map<ResourceLocation, WeighedSoundEvents> out = new HashMap<>();
        for (String namespace : resources.getNamespaces()) {
            Optional<Resource> file = resources.getResource(ResourceLocation.fromNamespaceAndPath(namespace, "sounds.json"));
            if (file.isEmpty()) continue;
            try (Reader reader = file.get().openAsReader()) {
                for (String event : JsonParser.parseReader(reader).getAsJsonObject().keySet()) {
                    out.put(ResourceLocation.fromNamespaceAndPath(namespace, event), new WeighedSoundEvents());
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return out;
    }
    public void play(SoundInstance sound) { playing.add(sound); }
    public boolean isActive(SoundInstance sound) {
        return playing.contains(sound) && !(sound instanceof TickableSoundInstance t && t.isStopped());
    }
    public void stop(SoundInstance sound) { playing.remove(sound); }
    public void stop(ResourceLocation location, SoundSource source) {
        playing.removeIf(s -> location == null || location.equals(s.getLocation()));
    }
    /** The sounds played and not stopped since the last call, which forgets them. */
    public List<SoundInstance> takePlaying() {
        List<SoundInstance> out = List.copyOf(playing);
        playing.clear();
        return out;
    }
}
