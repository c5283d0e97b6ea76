/*
 * Registers the mod's blocks with their physical properties. The exterior, interior door, both
 * proxies and the portal frame cannot be mined, blown up or pushed. The door inserter, console and
 * display screen can be mined. The flight lamp and cabin fire are light sources without collision
 * that pistons destroy. ModBlockEntities reads these holders, so they resolve only after register
 * has aliased the old ids and attached BLOCKS to the mod bus.
 */
package com.garnelia.gallifreyslegacy.registry;

import com.garnelia.gallifreyslegacy.block.CabinFireBlock;
import com.garnelia.gallifreyslegacy.block.TardisConsoleBlock;
import com.garnelia.gallifreyslegacy.block.TardisConsoleProxyBlock;
import com.garnelia.gallifreyslegacy.block.TardisDisplayScreenBlock;
import com.garnelia.gallifreyslegacy.block.TardisDoorInserterBlock;
import com.garnelia.gallifreyslegacy.block.TardisDoorProxyBlock;
import com.garnelia.gallifreyslegacy.block.TardisExteriorBlock;
import com.garnelia.gallifreyslegacy.block.TardisFlightLampBlock;
import com.garnelia.gallifreyslegacy.block.TardisInteriorDoorBlock;
import com.garnelia.gallifreyslegacy.block.TardisInteriorPortalFrameBlock;

import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlocks {
    /**
     * createBlocks gives a register whose registerBlock hands the Properties built beside each
     * entry to that block's constructor.
     */
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("gallifreys_legacy");

    /**
     * Hardness -1 makes the block unbreakable by players, and blast resistance 3600000 keeps
     * explosions from removing it. forceSolidOn makes it count as solid even though noOcclusion
     * keeps it from hiding neighbouring faces. PushReaction.BLOCK stops pistons from moving it.
     */
    public static final DeferredBlock<TardisExteriorBlock> TARDIS_EXTERIOR =
            BLOCKS.registerBlock("tardis_exterior", TardisExteriorBlock::new,
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.COLOR_BLUE)
                            .strength(-1.0f, 3600000.0f)
                            .sound(SoundType.METAL)
                            .noOcclusion()
                            .forceSolidOn()
                            .pushReaction(PushReaction.BLOCK));

    /**
     * It has the same protection set as the exterior, so this side of the door cannot be mined,
     * blown up or pushed either.
     */
    public static final DeferredBlock<TardisInteriorDoorBlock> TARDIS_INTERIOR_DOOR =
            BLOCKS.registerBlock("tardis_interior_door", TardisInteriorDoorBlock::new,
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.COLOR_BLUE)
                            .strength(-1.0f, 3600000.0f)
                            .sound(SoundType.METAL)
                            .noOcclusion()
                            .forceSolidOn()
                            .pushReaction(PushReaction.BLOCK));

    /**
     * noLootTable means it drops nothing even when something does remove it, and MapColor.NONE
     * leaves it blank on maps.
     */
    public static final DeferredBlock<TardisDoorProxyBlock> TARDIS_DOOR_PROXY =
            BLOCKS.registerBlock("tardis_door_proxy", TardisDoorProxyBlock::new,
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.NONE)
                            .strength(-1.0f, 3600000.0f)
                            .sound(SoundType.METAL)
                            .noOcclusion()
                            .noLootTable()
                            .forceSolidOn()
                            .pushReaction(PushReaction.BLOCK));

    /**
     * This is the only door piece without that protection. Hardness and resistance of 0.5 make it
     * quick to mine, and it emits light level 4 in every state. With the default push reaction,
     * pistons can move it.
     */
    public static final DeferredBlock<TardisDoorInserterBlock> TARDIS_DOOR_INSERTER =
            BLOCKS.registerBlock("tardis_door_inserter", TardisDoorInserterBlock::new,
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.COLOR_PURPLE)
                            .strength(0.5f, 0.5f)
                            .sound(SoundType.METAL)
                            .lightLevel(state -> 4)
                            .noOcclusion());

    /**
     * It is protected like the exterior and interior door.
     */
    public static final DeferredBlock<TardisInteriorPortalFrameBlock> TARDIS_INTERIOR_PORTAL_FRAME =
            BLOCKS.registerBlock("tardis_interior_portal_frame", TardisInteriorPortalFrameBlock::new,
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.COLOR_BLUE)
                            .strength(-1.0f, 3600000.0f)
                            .sound(SoundType.METAL)
                            .noOcclusion()
                            .forceSolidOn()
                            .pushReaction(PushReaction.BLOCK));

    /**
     * Mineable with hardness 2 and resistance 6, and always at light level 8. Unlike its proxy
     * below, it keeps a loot table and the default push reaction.
     */
    public static final DeferredBlock<TardisConsoleBlock> TARDIS_CONSOLE =
            BLOCKS.registerBlock("tardis_console", TardisConsoleBlock::new,
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.COLOR_LIGHT_BLUE)
                            .strength(2.0f, 6.0f)
                            .sound(SoundType.COPPER)
                            .noOcclusion()
                            .lightLevel(state -> 8));

    /**
     * Mineable with hardness 1.5 and resistance 6, and it emits no light.
     */
    public static final DeferredBlock<TardisDisplayScreenBlock> TARDIS_DISPLAY_SCREEN =
            BLOCKS.registerBlock("tardis_display_screen", TardisDisplayScreenBlock::new,
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.COLOR_BLACK)
                            .strength(1.5f, 6.0f)
                            .sound(SoundType.COPPER)
                            .noOcclusion());

    /**
     * Light level equals the state's TardisFlightLampBlock.LEVEL value, so a state with LEVEL 10
     * emits 10. replaceable lets placed blocks overwrite it, and noCollission lets entities walk
     * through it. PushReaction.DESTROY removes it when a piston pushes it.
     */
    public static final DeferredBlock<TardisFlightLampBlock> TARDIS_FLIGHT_LAMP =
            BLOCKS.registerBlock("tardis_flight_lamp", TardisFlightLampBlock::new,
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.NONE)
                            .noCollission()
                            .noOcclusion()
                            .noLootTable()
                            .replaceable()
                            .strength(-1.0f, 3600000.0f)
                            .lightLevel(state -> state.getValue(TardisFlightLampBlock.LEVEL))
                            .pushReaction(PushReaction.DESTROY));

    // Proxy block paired with TARDIS_CONSOLE, like TARDIS_DOOR_PROXY for the door:
    // unbreakable, no loot, solid and immovable by pistons.
    public static final DeferredBlock<TardisConsoleProxyBlock> TARDIS_CONSOLE_PROXY =
            BLOCKS.registerBlock("tardis_console_proxy", TardisConsoleProxyBlock::new,
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.NONE)
                            .strength(-1.0f, 3600000.0f)
                            .sound(SoundType.COPPER)
                            .noOcclusion()
                            .noLootTable()
                            .forceSolidOn()
                            .pushReaction(PushReaction.BLOCK));

    /**
     * It breaks instantly, emits full light 15, lets entities pass through and drops nothing; a
     * piston push destroys it.
     */
    public static final DeferredBlock<CabinFireBlock> CABIN_FIRE =
            BLOCKS.registerBlock("cabin_fire", CabinFireBlock::new,
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.FIRE)
                            .noCollission()
                            .instabreak()
                            .lightLevel(state -> 15)
                            .sound(SoundType.WOOL)
                            .noOcclusion()
                            .noLootTable()
                            .pushReaction(PushReaction.DESTROY));

    /**
     * The aliases are added before the register goes onto the bus, while getEntries already holds
     * every block declared above.
     */
    public static void register(IEventBus modBus) {
        // Every saved-data reference to an old id (`tardismod:…`) is aliased
        // to the current entry.
        LegacyAliases.addFor(BLOCKS);
        BLOCKS.register(modBus);
    }

    private ModBlocks() {}
}
