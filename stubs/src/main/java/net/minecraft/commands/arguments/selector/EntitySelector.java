// Stand-in for Minecraft's EntitySelector: a player name, or @s (the source's player), @p (the nearest player), @a/@r.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class EntitySelector {
    public static final SimpleCommandExceptionType NO_PLAYERS_FOUND = new SimpleCommandExceptionType(Component.translatable("argument.entity.notfound.player"));
    private final String text;
    public EntitySelector(String text) { this.text = text; }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) {
        List<ServerPlayer> all = source.getServer().getPlayerList().getPlayers();
        switch (text) {
            case "@s": return source.getPlayer() == null ? List.of() : List.of(source.getPlayer());
            case "@a": return new ArrayList<>(all);
            // @r returns the nearest player, like @p; Minecraft's @r picks one at random.
            case "@p": case "@r":
                return all.stream().min(Comparator.comparingDouble(p -> p.position().distanceToSqr(source.getPosition()))).map(List::of).orElse(List.of());
            // Other selectors such as @e are looked up as player names here, unlike Minecraft,
            // which parses them as selectors.
            default:
                ServerPlayer p = source.getServer().getPlayerList().getPlayerByName(text);
                return p == null ? List.of() : List.of(p);
        }
    }
    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> found = findPlayers(source);
        if (found.size() != 1) throw NO_PLAYERS_FOUND.create();
        return found.get(0);
    }
}
