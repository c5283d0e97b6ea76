/*
 * Draws console control entities as line boxes around their hitboxes. A box's colour, alpha and
 * pulse come from addon mark providers in ClientHooks, from the entity's own dance mark, or from
 * its highlight state. Themed marks may also spawn END_ROD particles above the control at most
 * once per spawn tick. The name tag shows only when the crosshair resolves to this control type on
 * this same console. The console is found through the proxy-block lookup and
 * TardisConsoleBlock.aimedControl.
 */
package com.garnelia.gallifreyslegacy.client.console;

import com.garnelia.gallifreyslegacy.api.client.ClientHooks;
import com.garnelia.gallifreyslegacy.block.TardisConsoleBlock;
import com.garnelia.gallifreyslegacy.block.TardisConsoleProxyBlock;
import com.garnelia.gallifreyslegacy.console.physical.ConsoleControlEntity;
import com.garnelia.gallifreyslegacy.console.physical.ConsoleControlId;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Renders a {@link ConsoleControlEntity} as outline marks around its hitbox and shows
 * its name only while the control is aimed at.
 */
public class ConsoleControlRenderer extends EntityRenderer<ConsoleControlEntity> {

    /** Last tick on which each control spawned its mark particles, so each tick spawns once. */
    private final Map<ConsoleControlEntity, Integer> lastParticleTick = new WeakHashMap<>();

    /**
     * No shadow is drawn under a control.
     */
    public ConsoleControlRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.0F;
    }

    @Override
    public void render(ConsoleControlEntity entity, float entityYaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffer, int packedLight) {
        int danceMark = entity.danceMark();
        // Addon mark providers ({@link ClientHooks}) draw first; any mark they supply
        // replaces the control's own dance mark.
        String controlKey = entity.control().getSerializedName();
        boolean themed = false;
        // Only every tenth tick qualifies. put returns the tick stored before, so later frames of
        // the same tick see an equal value and skip spawning; e.g. several frames at tick 20 spawn
        // once. The WeakHashMap lets entities that are gone be collected.
        boolean particleTick = entity.tickCount % 10 == 0
                && !Integer.valueOf(entity.tickCount).equals(lastParticleTick.put(entity, entity.tickCount));
        // Every provider that returns a non-null mark draws its own box, so several providers can
        // stack outlines on one control.
        for (ClientHooks.ControlMarkProvider provider : ClientHooks.marks()) {
            ClientHooks.ControlMarkProvider.Mark mark =
                    provider.mark(controlKey, danceMark, entity.color(), entity.highlighted());
            if (mark == null) {
                continue;
            }
            themed = true;
            // Pulsing marks draw at full alpha, static ones at 0.9.
            drawMark(pose, buffer, entity, partialTick, mark.rgb(), mark.pulse(),
                    mark.pulse() ? 1.0F : 0.9F);
            if (mark.particle() && particleTick) {
                AABB box = entity.getBoundingBox();
                entity.level().addParticle(ParticleTypes.END_ROD,
                        entity.getX(), box.maxY + 0.04, entity.getZ(), 0.0, 0.02, 0.0);
            }
        }

        // The entity's own dance mark draws only when no provider supplied one. With no dance mark
        // (zero or less), a highlighted control still gets a pulsing outline at 0.95, whether or
        // not a provider drew.
        if (danceMark > 0 && !themed) {
            drawMark(pose, buffer, entity, partialTick, entity.color(),
                    entity.highlighted(), entity.highlighted() ? 1.0F : 0.85F);
        } else if (danceMark <= 0 && entity.highlighted()) {
            drawMark(pose, buffer, entity, partialTick, entity.color(), true, 0.95F);
        }
        // The base renderer draws the name tag, which is gated by shouldShowName below.
        super.render(entity, entityYaw, partialTick, pose, buffer, packedLight);
    }

    /** Outlines the entity's bounding box; a lively mark pulses its padding. */
    private static void drawMark(PoseStack pose, MultiBufferSource buffer,
                                 ConsoleControlEntity entity, float partialTick,
                                 int rgb, boolean lively, float baseAlpha) {
        // A lively pad swings between 0.015 and 0.045 blocks. Adding partialTick to tickCount
        // makes the pulse move smoothly between ticks, and a static mark uses a fixed 0.02.
        float pad = lively
                ? 0.03F + 0.015F * (float) Math.sin((entity.tickCount + partialTick) * 0.45F)
                : 0.02F;
        // The colour is read as 0xRRGGBB; any top byte is ignored, and alpha comes from baseAlpha
        // instead.
        float r = ((rgb >> 16) & 0xFF) / 255.0F;
        float g = ((rgb >> 8) & 0xFF) / 255.0F;
        float b = (rgb & 0xFF) / 255.0F;
        AABB box = entity.getBoundingBox();
        VertexConsumer lines = buffer.getBuffer(RenderType.lines());
        // The box corners are taken relative to the entity position, because the pose is already
        // placed at the entity; each side is widened by pad.
        LevelRenderer.renderLineBox(pose, lines,
                box.minX - entity.getX() - pad, box.minY - entity.getY() - pad, box.minZ - entity.getZ() - pad,
                box.maxX - entity.getX() + pad, box.maxY - entity.getY() + pad, box.maxZ - entity.getZ() + pad,
                r, g, b, baseAlpha);
    }

    /**
     * The name tag only appears when the crosshair, on a console block or on a control
     * entity, resolves to this control of this console.
     */
    @Override
    protected boolean shouldShowName(ConsoleControlEntity entity) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null) {
            return false;
        }
        HitResult hit = minecraft.hitResult;
        if (hit == null || hit.getType() == HitResult.Type.MISS) {
            return false;
        }
        BlockPos looked = null;
        // A block hit uses the block itself, and a hit on a control entity uses that control's
        // console position; any other entity leaves looked null.
        if (hit instanceof BlockHitResult block) {
            looked = block.getBlockPos();
        } else if (hit instanceof EntityHitResult entityHit
                && entityHit.getEntity() instanceof ConsoleControlEntity control) {
            looked = control.consolePos();
        }
        if (looked == null) {
            return false;
        }
        // A proxy block maps to its main console; when that lookup gives null, the looked-at
        // position is treated as the console itself.
        BlockPos console = TardisConsoleProxyBlock.consoleOf(minecraft.level, looked);
        if (console == null) {
            console = looked;
        }
        // Both checks are needed: the same control type on another console must not show its name.
        ConsoleControlId aimed = TardisConsoleBlock.aimedControl(minecraft.player, minecraft.level, console,
                hit.getLocation());
        return aimed == entity.control() && entity.consolePos().equals(console);
    }

    @Override
    public ResourceLocation getTextureLocation(ConsoleControlEntity entity) {
        // Returns the block atlas; drawMark itself draws through the lines render type.
        return InventoryMenu.BLOCK_ATLAS;
    }
}
