// Stand-in for Minecraft's ItemStack: an item, a count and data components (the item's defaults patched
// by the stack's own values). CODEC keeps id, count and the stack's own values of the persistent components.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.UnaryOperator;
import com.mojang.serialization.Codec;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Void) null);
    public static final Codec<ItemStack> CODEC = Codecs.CODEC;
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = Codecs.STREAM_CODEC;
    public static final StreamCodec<RegistryFriendlyByteBuf, List<ItemStack>> LIST_STREAM_CODEC = STREAM_CODEC.apply(ByteBufCodecs.list());

    private final Item item;
    private int count;
    final Map<DataComponentType<?>, Object> patch = new HashMap<>();   // a null value removes a default

    private ItemStack(Void empty) { item = null; count = 0; }
    public ItemStack(ItemLike item) { this(item, 1); }
    public ItemStack(ItemLike item, int count) { this.item = item == null ? null : item.asItem(); this.count = count; }

    public boolean isEmpty() { return this == EMPTY || item == null || item == Items.AIR || count <= 0; }
    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public boolean is(Item other) { return getItem() == other; }
    public boolean is(TagKey<Item> tag) { return net.minecraft.core.registries.BuiltInRegistries.ITEM.wrapAsHolder(getItem()).is(tag); }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int n) { if (this != EMPTY) count = n; }
    public void grow(int n) { setCount(count + n); }
    public void shrink(int n) { grow(-n); }
    /**
     * This stub reads only the item's setting and ignores a max stack size component set on the
     * stack, which Minecraft reads; it also gives 64 for an empty stack, where Minecraft gives 1.
     */
    public int getMaxStackSize() { return isEmpty() ? 64 : item.getDefaultMaxStackSize(); }
    public ItemStack copy() { return copyWithCount(getCount()); }
    public ItemStack copyWithCount(int n) {
        if (isEmpty()) return EMPTY;
        ItemStack s = new ItemStack(item, n);
        s.patch.putAll(patch);
        return s;
    }
    public ItemStack copyAndClear() { ItemStack s = copy(); setCount(0); return s; }

    // data components
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        if (isEmpty()) return null;
        if (patch.containsKey(type)) return (T) patch.get(type);
        return (T) item.components.get(type);
    }
    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) { T v = get(type); return v != null ? v : fallback; }
    public boolean has(DataComponentType<?> type) { return get(type) != null; }
    public <T> T set(DataComponentType<? super T> type, T value) {
        if (this == EMPTY) return null;
        @SuppressWarnings("unchecked") T old = (T) get((DataComponentType<T>) type);
        if (value == null) remove(type); else patch.put(type, value);
        return old;
    }
    public <T> T update(DataComponentType<T> type, T fallback, UnaryOperator<T> fn) { return set(type, fn.apply(getOrDefault(type, fallback))); }
    public <T> T remove(DataComponentType<? extends T> type) {
        T old = get(type);
        if (item != null && item.components.containsKey(type)) patch.put(type, null); else patch.remove(type);
        return old;
    }
    Map<DataComponentType<?>, Object> components() {
        Map<DataComponentType<?>, Object> all = new HashMap<>(isEmpty() ? Map.of() : item.components);
        patch.forEach((k, v) -> { if (v == null) all.remove(k); else all.put(k, v); });
        return all;
    }

    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        return custom != null ? custom : getItem().getName(this);
    }
    /**
     * This stub has an empty body, so no damage is applied and nothing breaks, unlike Minecraft,
     * which adds damage and breaks the stack at its maximum.
     */
    public void hurtAndBreak(int amount, LivingEntity entity, net.minecraft.world.entity.EquipmentSlot slot) {}

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) return false;
        return a.isEmpty() && b.isEmpty() || a.components().equals(b.components());
    }
    public static boolean matches(ItemStack a, ItemStack b) { return a == b || a.getCount() == b.getCount() && isSameItemSameComponents(a, b); }

    @Override public String toString() { return getCount() + " " + getItem(); }

    /**
     * CODEC keeps id, count and the stack's own values of the persistent components ("components": {id: value});
     * the stream codec keeps id and count only.
     */
    private static final class Codecs {
        static ItemStack of(net.minecraft.resources.ResourceLocation id, int count) {
            Item item = net.minecraft.core.registries.BuiltInRegistries.ITEM.get(id);
            // This stub turns an unknown id or air into EMPTY, where Minecraft's item codec fails
            // to decode either.
            return item == null || item == Items.AIR ? EMPTY : new ItemStack(item, count);
        }
        static ItemStack of(net.minecraft.resources.ResourceLocation id, int count, Map<DataComponentType<?>, Object> components) {
            ItemStack s = of(id, count);
            if (!s.isEmpty()) s.patch.putAll(components);
            return s;
        }
        static net.minecraft.resources.ResourceLocation id(ItemStack s) { return net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(s.getItem()); }
        /**
         * This stub drops removals (null values), so a removed default comes back after a round
         * trip; Minecraft writes them as keys prefixed with "!".
         */
        static Map<DataComponentType<?>, Object> persistentPatch(ItemStack s) {
            Map<DataComponentType<?>, Object> out = new HashMap<>();
            s.patch.forEach((type, value) -> { if (value != null && type.codec() != null) out.put(type, value); });
            return out;
        }
        static final Codec<Map<DataComponentType<?>, Object>> COMPONENTS = new Codec<>() {
            @Override public <T> com.mojang.serialization.DataResult<com.mojang.datafixers.util.Pair<Map<DataComponentType<?>, Object>, T>> decode(com.mojang.serialization.DynamicOps<T> ops, T input) {
                return ops.getMapValues(input).flatMap(entries -> {
                    Map<DataComponentType<?>, Object> out = new HashMap<>();
                    for (Map.Entry<String, T> e : entries.entrySet()) {
                        DataComponentType<?> type = net.minecraft.core.registries.BuiltInRegistries.DATA_COMPONENT_TYPE.get(net.minecraft.resources.ResourceLocation.parse(e.getKey()));
                        if (type == null || type.codec() == null) return com.mojang.serialization.DataResult.error(() -> "No persistent component " + e.getKey());
                        var value = type.codec().parse(ops, e.getValue());
                        if (value.isError()) return com.mojang.serialization.DataResult.error(() -> value.error().get().message());
                        out.put(type, value.getOrThrow());
                    }
                    return com.mojang.serialization.DataResult.success(com.mojang.datafixers.util.Pair.of(out, ops.empty()));
                });
            }
            @Override public <T> com.mojang.serialization.DataResult<T> encode(Map<DataComponentType<?>, Object> input, com.mojang.serialization.DynamicOps<T> ops, T prefix) {
                Map<String, T> out = new java.util.TreeMap<>();
                for (Map.Entry<DataComponentType<?>, Object> e : input.entrySet()) {
                    var value = encodeValue(e.getKey(), e.getValue(), ops);
                    if (value.isError()) return value;
                    out.put(String.valueOf(net.minecraft.core.registries.BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(e.getKey())), value.getOrThrow());
                }
                return com.mojang.serialization.DataResult.success(ops.createMap(out));
            }
            @SuppressWarnings("unchecked")
            private static <V, T> com.mojang.serialization.DataResult<T> encodeValue(DataComponentType<V> type, Object value, com.mojang.serialization.DynamicOps<T> ops) {
                return type.codec().encodeStart(ops, (V) value);
            }
        };
        static final Codec<ItemStack> CODEC = com.mojang.serialization.codecs.RecordCodecBuilder.create(i -> i.group(
                net.minecraft.resources.ResourceLocation.CODEC.fieldOf("id").forGetter(Codecs::id),
                Codec.INT.optionalFieldOf("count", 1).forGetter(ItemStack::getCount),
                COMPONENTS.optionalFieldOf("components", Map.of()).forGetter(Codecs::persistentPatch)).apply(i, Codecs::of));
        /**
         * Minecraft's stream codec also carries the stack's component patch, removals included.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, (ItemStack s) -> s.isEmpty() ? "" : String.valueOf(id(s)),
                ByteBufCodecs.VAR_INT, ItemStack::getCount,
                (id, n) -> id.isEmpty() ? EMPTY : of(net.minecraft.resources.ResourceLocation.parse(id), n));
    }
}
