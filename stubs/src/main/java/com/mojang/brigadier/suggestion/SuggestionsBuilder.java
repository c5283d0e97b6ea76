// Stand-in for Brigadier's SuggestionsBuilder: collects completions that match what was typed so far.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
    private final String input;
    private final int start;
    private final List<Suggestion> result = new ArrayList<>();

    public SuggestionsBuilder(String input, int start) { this.input = input; this.start = start; }
    public String getRemaining() { return input.substring(start); }
    public SuggestionsBuilder suggest(String text) { if (!text.equals(getRemaining())) result.add(new Suggestion(new StringRange(start, input.length()), text)); return this; }
    /**
     * Keeps the suggestions in the order they were added, duplicates included; Brigadier's build
     * removes duplicates and sorts them.
     */
    public Suggestions build() { return new Suggestions(result); }
    public CompletableFuture<Suggestions> buildFuture() { return CompletableFuture.completedFuture(build()); }
}
