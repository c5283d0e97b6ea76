// Stand-in for Brigadier's ParseResults: a typed command parsed as far as it goes, for the dispatcher to complete.
package com.mojang.brigadier;

import com.mojang.brigadier.tree.CommandNode;

import java.util.List;
import java.util.Map;

public class ParseResults<S> {
    final String input;
    final S source;
    final Map<String, Object> args;
    /** The nodes matched in order, and the input offset each one ends at. */
    final List<CommandNode<S>> nodes;
    final List<Integer> ends;

    ParseResults(String input, S source, Map<String, Object> args, List<CommandNode<S>> nodes, List<Integer> ends) {
        this.input = input; this.source = source; this.args = args; this.nodes = nodes; this.ends = ends;
    }
}
