// Stand-in for Brigadier's CommandDispatcher: holds the command tree, parses typed commands and runs them.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root;

    public CommandDispatcher() { this(new RootCommandNode<>()); }
    public CommandDispatcher(RootCommandNode<S> root) { this.root = root; }
    public RootCommandNode<S> getRoot() { return root; }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    private record Parse<S>(int cursor, Map<String, Object> args, List<CommandNode<S>> nodes, List<Integer> ends, CommandSyntaxException error) {}

    private static CommandSyntaxException error(String message, StringReader reader) {
        return new SimpleCommandExceptionType(new LiteralMessage(message)).createWithContext(reader);
    }

    /** Tries the children of {@code node} in insertion order (a matching literal alone when there is one); the first parse that uses the whole input wins. */
    private Parse<S> parseNodes(CommandNode<S> node, StringReader reader, S source, Map<String, Object> args, List<CommandNode<S>> nodes, List<Integer> ends) {
        List<CommandNode<S>> relevant = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren())
            if (child instanceof LiteralCommandNode<S> lit && lit.matches(reader)) { relevant.add(child); break; }
        if (relevant.isEmpty())
            for (CommandNode<S> child : node.getChildren()) if (child instanceof ArgumentCommandNode<?, ?>) relevant.add(child);
        Parse<S> best = null;
        CommandSyntaxException err = null;
        for (CommandNode<S> child : relevant) {
            if (!child.canUse(source)) continue;
            StringReader r = new StringReader(reader);
            Map<String, Object> a = new LinkedHashMap<>(args);
            List<CommandNode<S>> n = new ArrayList<>(nodes);
            List<Integer> at = new ArrayList<>(ends);
            try {
                Object value = child.parse(r);
                if (r.canRead() && r.peek() != ' ') throw error("Expected whitespace to end one argument, but found trailing data", r);
                if (child instanceof ArgumentCommandNode<?, ?>) a.put(child.getName(), value);
            } catch (CommandSyntaxException e) {
                if (err == null) err = e;
                continue;
            }
            n.add(child);
            at.add(r.getCursor());
            Parse<S> p;
            if (r.canRead(2)) {
                r.skip();
                p = parseNodes(child.getRedirect() != null ? child.getRedirect() : child, r, source, a, n, at);
            } else {
                p = new Parse<>(r.getCursor(), a, n, at, null);
            }
            if (p.cursor == reader.getString().length() && p.error == null) return p;
            if (best == null || p.cursor > best.cursor) best = p;
        }
        if (best != null) return best;
        return new Parse<>(reader.getCursor(), args, nodes, ends, err);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Parse<S> p = parseNodes(root, reader, source, new LinkedHashMap<>(), new ArrayList<>(), new ArrayList<>());
        if (p.cursor < input.length()) {
            // Throws the first failing child's error even when several children failed, unlike
            // Brigadier, which throws a node's error only when exactly one node failed and
            // otherwise reports an unknown command or argument.
            if (p.error != null) throw p.error;
            reader.setCursor(p.cursor);
            throw error(p.nodes.isEmpty() ? "Unknown command" : "Incorrect argument for command", reader);
        }
        if (p.nodes.isEmpty() || p.nodes.get(p.nodes.size() - 1).getCommand() == null) {
            reader.setCursor(p.cursor);
            throw error("Unknown or incomplete command", reader);
        }
        // Runs only the last node's command with the original source, unlike Brigadier, which also
        // applies redirect modifiers and forks along the chain.
        Command<S> command = p.nodes.get(p.nodes.size() - 1).getCommand();
        return command.run(new CommandContext<>(source, input, p.args, command, p.nodes));
    }

    public ParseResults<S> parse(String input, S source) {
        Parse<S> p = parseNodes(root, new StringReader(input), source, new LinkedHashMap<>(), new ArrayList<>(), new ArrayList<>());
        return new ParseResults<>(input, source, p.args, p.nodes, p.ends);
    }

    /**
     * The completions of the word typed at {@code cursor}: the last node parsed before it (the root at first) asks each
     * child the source may use (an argument its provider, a literal its own name), sorted by text.
     */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse, int cursor) {
        CommandNode<S> parent = root;
        int start = 0;
        for (int i = 0; i < parse.nodes.size() && parse.ends.get(i) < cursor; i++) {
            parent = parse.nodes.get(i);
            start = parse.ends.get(i) + 1;
        }
        String typed = parse.input.substring(0, cursor);
        CommandContext<S> context = new CommandContext<>(parse.source, typed, parse.args, null, parse.nodes);
        // Suggestions are keyed case-insensitively by text, so two that differ only in case
        // collapse to the first one found, unlike Brigadier, whose merge keeps them apart.
        Map<String, Suggestion> found = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(parse.source)) continue;
            try {
                for (Suggestion s : child.listSuggestions(context, new SuggestionsBuilder(typed, start)).join().getList()) found.putIfAbsent(s.getText(), s);
            } catch (CommandSyntaxException e) {
                // A provider that fails offers nothing.
            }
        }
        return CompletableFuture.completedFuture(new Suggestions(new ArrayList<>(found.values())));
    }
}
