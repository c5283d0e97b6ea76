// Stand-in for NeoForge's AddPackFindersEvent: keeps the built-in packs mods offer for one pack type, each resolved
// in the offering mod's files: a pack whose pack.mcmeta is absent or has no "pack" section is not found (no Pack),
// and a namespace no loaded mod owns fails.
package net.neoforged.neoforge.event;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforgespi.language.IModFileInfo;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AddPackFindersEvent extends Event implements IModBusEvent {
    private final PackType packType;
    private final List<OfferedPack> packs = new ArrayList<>();

    public AddPackFindersEvent(PackType packType) { this.packType = packType; }

    public PackType getPackType() { return packType; }

    public void addPackFinders(ResourceLocation packLocation, PackType packType, Component packNameDisplay,
                               PackSource packSource, boolean alwaysActive, Pack.Position packPosition) {
        if (packType != this.packType) return;
        IModFileInfo file = ModList.get().getModFileById(packLocation.getNamespace());
        if (file == null) throw new IllegalArgumentException("Mod not found: " + packLocation.getNamespace());
        Path root = file.getFile().findResource(packLocation.getPath());
        Pack pack = root != null && hasMetadata(root.resolve("pack.mcmeta")) ? new Pack("mod/" + packLocation) : null;
        packs.add(new OfferedPack(packLocation, packNameDisplay, packSource, alwaysActive, packPosition, pack));
    }

    private static boolean hasMetadata(Path mcmeta) {
        if (!Files.isRegularFile(mcmeta)) return false;
        try (Reader in = Files.newBufferedReader(mcmeta)) {
            JsonObject json = JsonParser.parseReader(in).getAsJsonObject();
            return json.has("pack") && json.getAsJsonObject("pack").has("pack_format");
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    public List<OfferedPack> getOfferedPacks() { return Collections.unmodifiableList(packs); }

    /** An offered pack; {@code pack} is null when the game would not find it. */
    public record OfferedPack(ResourceLocation location, Component title, PackSource source, boolean alwaysActive,
                              Pack.Position position, Pack pack) {}
}
