// Stand-in for Minecraft's GameProfileCache: the known player profiles by name and UUID (joined players are added).
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class GameProfileCache {
    private final Map<String, GameProfile> byName = new ConcurrentHashMap<>();
    private final Map<UUID, GameProfile> byId = new ConcurrentHashMap<>();
    public void add(GameProfile profile) { byName.put(profile.getName().toLowerCase(Locale.ROOT), profile); byId.put(profile.getId(), profile); }
    /**
     * An unknown name gives empty here; Minecraft's cache would also ask the profile repository.
     */
    public Optional<GameProfile> get(String name) { return Optional.ofNullable(byName.get(name.toLowerCase(Locale.ROOT))); }
    public Optional<GameProfile> get(UUID id) { return Optional.ofNullable(byId.get(id)); }
}
