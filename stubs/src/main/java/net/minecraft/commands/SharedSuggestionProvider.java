// Stand-in for Minecraft's SharedSuggestionProvider: helpers that offer matching completions.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import net.minecraft.resources.ResourceLocation;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

public interface SharedSuggestionProvider {
    static boolean matchesSubStr(String typed, String candidate) {
        for (int i = 0; !candidate.startsWith(typed, i); i++) {
            i = candidate.indexOf('_', i);
            if (i < 0) return false;
        }
        return true;
    }
    static CompletableFuture<Suggestions> suggest(Iterable<String> values, SuggestionsBuilder builder) {
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String s : values) if (matchesSubStr(typed, s.toLowerCase(Locale.ROOT))) builder.suggest(s);
        return builder.buildFuture();
    }
    static CompletableFuture<Suggestions> suggest(String[] values, SuggestionsBuilder builder) { return suggest(Arrays.asList(values), builder); }
    static CompletableFuture<Suggestions> suggestResource(Iterable<ResourceLocation> values, SuggestionsBuilder builder) {
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        boolean hasColon = typed.indexOf(':') > -1;
        for (ResourceLocation id : values) {
            if (hasColon ? matchesSubStr(typed, id.toString()) : (matchesSubStr(typed, id.getNamespace()) || (id.getNamespace().equals("minecraft") && matchesSubStr(typed, id.getPath()))))
                builder.suggest(id.toString());
        }
        return builder.buildFuture();
    }
}
