// Stand-in for NeoForge's ModConfigSpec: a built set of config values. Each value gives its default
// until the config is loaded from its file (ConfigTracker) or a value is set.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Supplier;

public class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private boolean loaded;

    private ModConfigSpec(List<ConfigValue<?>> values) { this.values = values; }

    public boolean isLoaded() { return loaded; }

    /**
     * Takes every value from a loaded config file. A value missing, of the wrong kind or out of range gets its
     * default, written back into the config with its comment; true when the config was so corrected.
     */
    public boolean acceptConfig(CommentedConfig config) {
        boolean corrected = false;
        for (ConfigValue<?> v : values) {
            if (v.accept(config.get(v.getPath()))) continue;
            // An out-of-range number is reset to its default here, where NeoForge clamps it to the
            // nearer bound.
            v.reset();
            config.set(v.getPath(), v.getDefault());
            if (v.comment.length > 0) config.setComment(v.getPath(), String.join("\n", v.comment));
            corrected = true;
        }
        loaded = true;
        return corrected;
    }

    public void unload() { loaded = false; }

    public static class Builder {
        private final Deque<String> path = new ArrayDeque<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String[] comment = new String[0];

        public Builder comment(String... comment) { this.comment = comment; return this; }

        /**
         * A comment given before push is dropped here; NeoForge keeps it as that section's
         * comment.
         */
        public Builder push(String name) { path.addLast(name); comment = new String[0]; return this; }

        public Builder pop() {
            if (path.isEmpty()) throw new IllegalStateException("Attempted to pop an empty path");
            path.removeLast();
            return this;
        }

        private <V extends ConfigValue<?>> V add(V value) { values.add(value); comment = new String[0]; return value; }

        private List<String> pathOf(String name) {
            List<String> p = new ArrayList<>(path);
            p.add(name);
            return List.copyOf(p);
        }

        public <T> ConfigValue<T> define(String name, T defaultValue) {
            return add(new ConfigValue<>(pathOf(name), defaultValue, comment));
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(pathOf(name), defaultValue, comment));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(pathOf(name), defaultValue, min, max, comment));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(pathOf(name), defaultValue, min, max, comment));
        }

        public ModConfigSpec build() {
            if (!path.isEmpty()) throw new IllegalStateException("Config path not popped: " + path);
            return new ModConfigSpec(new ArrayList<>(values));
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final T defaultValue;
        private final String[] comment;
        private T value;
        private boolean set;

        ConfigValue(List<String> path, T defaultValue, String[] comment) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
        }

        public List<String> getPath() { return path; }
        public T getDefault() { return defaultValue; }

        @Override public T get() { return set ? value : defaultValue; }

        public void set(T value) { this.value = value; this.set = true; }

        void reset() { this.value = null; this.set = false; }

        /** Sets the value read from a file (a number is taken as the value's own kind); false when it does not fit. */
        @SuppressWarnings("unchecked")
        boolean accept(Object raw) {
            Object v = raw instanceof Number n && defaultValue instanceof Integer ? Integer.valueOf(n.intValue())
                    : raw instanceof Number n && defaultValue instanceof Double ? Double.valueOf(n.doubleValue()) : raw;
            if (!defaultValue.getClass().isInstance(v)) return false;
            try {
                set((T) v);
                return true;
            } catch (IllegalArgumentException e) {
                return false;
            }
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue, String[] comment) { super(path, defaultValue, comment); }

    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min, max;

        IntValue(List<String> path, int defaultValue, int min, int max, String[] comment) {
            super(path, defaultValue, comment);
            this.min = min;
            this.max = max;
        }

        @Override public void set(Integer value) {
            if (value == null || value < min || value > max) throw new IllegalArgumentException(getPath() + " out of range: " + value);
            super.set(value);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        private final double min, max;

        DoubleValue(List<String> path, double defaultValue, double min, double max, String[] comment) {
            super(path, defaultValue, comment);
            this.min = min;
            this.max = max;
        }

        @Override public void set(Double value) {
            if (value == null || value < min || value > max) throw new IllegalArgumentException(getPath() + " out of range: " + value);
            super.set(value);
        }
    }
}
