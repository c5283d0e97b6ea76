/*
 * Declares the block entity types for the TARDIS exterior, interior door, door inserter, interior
 * portal frame and console, and ties each type to exactly one block from ModBlocks that may hold
 * it. The suppliers build the types only when the register fires. That happens after register has
 * added the tardismod aliases and attached BLOCK_ENTITY_TYPES to the mod bus.
 */
package com.garnelia.gallifreyslegacy.registry;

import com.garnelia.gallifreyslegacy.blockentity.TardisConsoleBlockEntity;
import com.garnelia.gallifreyslegacy.blockentity.TardisDoorInserterBlockEntity;
import com.garnelia.gallifreyslegacy.blockentity.TardisExteriorBlockEntity;
import com.garnelia.gallifreyslegacy.blockentity.TardisInteriorDoorBlockEntity;
import com.garnelia.gallifreyslegacy.blockentity.TardisInteriorPortalFrameBlockEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlockEntities {
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "gallifreys_legacy");

    /**
     * The supplier calls ModBlocks.TARDIS_EXTERIOR.get() only when the type is built, so that
     * block must already be registered by then. That block is the only valid holder of this type,
     * and build(null) passes no data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TardisExteriorBlockEntity>> TARDIS_EXTERIOR =
            BLOCK_ENTITY_TYPES.register("tardis_exterior", () ->
                    BlockEntityType.Builder.of(TardisExteriorBlockEntity::new, new Block[]{ModBlocks.TARDIS_EXTERIOR.get()}).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TardisInteriorDoorBlockEntity>> TARDIS_INTERIOR_DOOR =
            BLOCK_ENTITY_TYPES.register("tardis_interior_door", () ->
                    BlockEntityType.Builder.of(TardisInteriorDoorBlockEntity::new, new Block[]{ModBlocks.TARDIS_INTERIOR_DOOR.get()}).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TardisDoorInserterBlockEntity>> TARDIS_DOOR_INSERTER =
            BLOCK_ENTITY_TYPES.register("tardis_door_inserter", () ->
                    BlockEntityType.Builder.of(TardisDoorInserterBlockEntity::new, new Block[]{ModBlocks.TARDIS_DOOR_INSERTER.get()}).build(null));

    /**
     * This follows the same pattern as the entries above, with the portal frame block as the
     * single valid block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TardisInteriorPortalFrameBlockEntity>> TARDIS_INTERIOR_PORTAL_FRAME =
            BLOCK_ENTITY_TYPES.register("tardis_interior_portal_frame", () ->
                    BlockEntityType.Builder.of(
                            TardisInteriorPortalFrameBlockEntity::new,
                            new Block[]{ModBlocks.TARDIS_INTERIOR_PORTAL_FRAME.get()}).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TardisConsoleBlockEntity>> TARDIS_CONSOLE =
            BLOCK_ENTITY_TYPES.register("tardis_console", () ->
                    BlockEntityType.Builder.of(TardisConsoleBlockEntity::new, new Block[]{ModBlocks.TARDIS_CONSOLE.get()}).build(null));

    /**
     * LegacyAliases walks getEntries, which already lists all five holders, because the static
     * fields above run when the class loads, before this method can be called.
     */
    public static void register(IEventBus modBus) {
        // Map old `tardismod:` block entity type ids to the current entries.
        LegacyAliases.addFor(BLOCK_ENTITY_TYPES);
        BLOCK_ENTITY_TYPES.register(modBus);
    }

    private ModBlockEntities() {}
}
