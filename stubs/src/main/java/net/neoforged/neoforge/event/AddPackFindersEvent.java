// Stand-in for NeoForge's AddPackFindersEvent: keeps the built-in packs mods offer for one pack type.
package net.neoforged.neoforge.event;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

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
        if (packType == this.packType) packs.add(new OfferedPack(packLocation, packNameDisplay, packSource, alwaysActive, packPosition));
    }

    public List<OfferedPack> getOfferedPacks() { return Collections.unmodifiableList(packs); }

    public record OfferedPack(ResourceLocation location, Component title, PackSource source, boolean alwaysActive, Pack.Position position) {}
}
