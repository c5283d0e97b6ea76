// Stand-in for Minecraft's DataComponents: the vanilla item data components this mod names.
package net.minecraft.core.component;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Unit;
import net.minecraft.world.item.component.CustomData;

public final class DataComponents {
    private DataComponents() {}
    private static <T> DataComponentType<T> register(String id, DataComponentType.Builder<T> builder) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, ResourceLocation.withDefaultNamespace(id), builder.build());
    }
    /**
     * No builder here is given a codec, so codec() gives null for each of these, unlike
     * Minecraft's, which all carry persistent codecs.
     */
    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data", DataComponentType.<CustomData>builder());
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name", DataComponentType.<Component>builder());
    public static final DataComponentType<Unit> FIRE_RESISTANT = register("fire_resistant", DataComponentType.<Unit>builder());
}
