// Stand-in for Minecraft's GameProfileArgument: player profiles by name (online players first, then the profile cache) or selector.
package net.minecraft.commands.arguments;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GameProfileArgument implements ArgumentType<GameProfileArgument.Result> {
    public static final SimpleCommandExceptionType ERROR_UNKNOWN_PLAYER = new SimpleCommandExceptionType(Component.translatable("argument.player.unknown"));

    public static GameProfileArgument gameProfile() { return new GameProfileArgument(); }
    public static Collection<GameProfile> getGameProfiles(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, Result.class).getNames(context.getSource());
    }

    @FunctionalInterface
    public interface Result { Collection<GameProfile> getNames(CommandSourceStack source) throws CommandSyntaxException; }

    @Override public Result parse(StringReader reader) {
        String text = EntityArgument.readName(reader);
        if (text.startsWith("@")) {
            EntitySelector selector = new EntitySelector(text);
            return source -> {
                List<GameProfile> out = new ArrayList<>();
                for (ServerPlayer p : selector.findPlayers(source)) out.add(p.getGameProfile());
                if (out.isEmpty()) throw EntitySelector.NO_PLAYERS_FOUND.create();
                return out;
            };
        }
        return source -> {
            // Online players are checked before the profile cache in this stub; Minecraft's looks
            // names up in the profile cache alone.
            ServerPlayer online = source.getServer().getPlayerList().getPlayerByName(text);
            if (online != null) return List.of(online.getGameProfile());
            return List.of(source.getServer().getProfileCache().get(text).orElseThrow(ERROR_UNKNOWN_PLAYER::create));
        };
    }
}
