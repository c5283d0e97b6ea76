// Stand-in for Minecraft's GameRules: the rules this mod reads, at their defaults.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

public class GameRules {
    public static final Key<IntegerValue> RULE_RANDOMTICKING = new Key<>("randomTickSpeed", 3);
    private final Map<Key<?>, IntegerValue> values = new HashMap<>();

    public int getInt(Key<IntegerValue> key) { return getRule(key).get(); }
    public IntegerValue getRule(Key<IntegerValue> key) { return values.computeIfAbsent(key, k -> new IntegerValue(k.defaultValue)); }

    public static final class Key<T> {
        private final String id;
        final int defaultValue;
        Key(String id, int defaultValue) { this.id = id; this.defaultValue = defaultValue; }
    }
    public static class IntegerValue {
        private int value;
        IntegerValue(int v) { value = v; }
        public int get() { return value; }
        /**
         * The server is ignored; the game's set also runs the rule's change callback.
         */
        public void set(int v, net.minecraft.server.MinecraftServer server) { value = v; }
    }
}
