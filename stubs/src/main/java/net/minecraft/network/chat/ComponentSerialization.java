// Stand-in for Minecraft's ComponentSerialization: reads text components from JSON (a string, an array, or an object with "text" or "translate"/"with"/"fallback" and "extra"); writes the plain string.
package net.minecraft.network.chat;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.List;
import java.util.Map;

/**
 * Decoding reads strings, arrays and objects. Encoding writes only the plain text, unlike
 * Minecraft, which writes the full component with its style. Decoding keeps only literal and
 * translatable contents and the colour, with no other style fields. An array becomes an empty
 * component with every element appended, where Minecraft makes the first element the parent.
 */
public final class ComponentSerialization {
    private ComponentSerialization() {}

    public static final Codec<Component> CODEC = new Codec<>() {
        @Override public <T> DataResult<Pair<Component, T>> decode(DynamicOps<T> ops, T input) { return read(ops, input).map(c -> Pair.of(c, ops.empty())); }
        @Override public <T> DataResult<T> encode(Component input, DynamicOps<T> ops, T prefix) { return DataResult.success(ops.createString(input.getString())); }
    };

    private static <T> DataResult<Component> read(DynamicOps<T> ops, T input) {
        DataResult<String> s = ops.getStringValue(input);
        if (s.isSuccess()) return DataResult.success(Component.literal(s.getOrThrow()));
        DataResult<java.util.stream.Stream<T>> list = ops.getStream(input);
        if (list.isSuccess()) {
            MutableComponent out = Component.empty();
            for (T t : list.getOrThrow().toList()) { DataResult<Component> c = read(ops, t); if (c.isError()) return c; out.append(c.getOrThrow()); }
            return DataResult.success(out);
        }
        DataResult<Map<String, T>> map = ops.getMapValues(input);
        if (map.isError()) return DataResult.error(() -> "Not a text component: " + input);
        Map<String, T> m = map.getOrThrow();
        MutableComponent out;
        if (m.containsKey("text")) out = Component.literal(ops.getStringValue(m.get("text")).result().orElse(""));
        else if (m.containsKey("translate")) {
            String key = ops.getStringValue(m.get("translate")).result().orElse("");
            String fallback = m.containsKey("fallback") ? ops.getStringValue(m.get("fallback")).result().orElse(null) : null;
            Object[] args = new Object[0];
            if (m.containsKey("with")) {
                List<T> with = ops.getStream(m.get("with")).result().map(java.util.stream.Stream::toList).orElse(List.of());
                args = new Object[with.size()];
                for (int i = 0; i < args.length; i++) { DataResult<Component> c = read(ops, with.get(i)); if (c.isError()) return c; args[i] = c.getOrThrow(); }
            }
            out = Component.translatableWithFallback(key, fallback, args);
        } else return DataResult.error(() -> "Don't know how to turn " + input + " into a Component");
        if (m.containsKey("color")) {
            TextColor color = ops.getStringValue(m.get("color")).result().map(TextColor::parseColorOrNull).orElse(null);
            if (color != null) out.setStyle(out.getStyle().withColor(color));
        }
        if (m.containsKey("extra")) for (T t : ops.getStream(m.get("extra")).result().map(java.util.stream.Stream::toList).orElse(List.of())) {
            DataResult<Component> c = read(ops, t); if (c.isError()) return c; out.append(c.getOrThrow());
        }
        return DataResult.success(out);
    }
}
