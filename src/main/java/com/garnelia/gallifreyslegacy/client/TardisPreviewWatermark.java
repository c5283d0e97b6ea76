package com.garnelia.gallifreyslegacy.client;

import com.garnelia.gallifreyslegacy.config.TardisConfig;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Beta watermark: the preview badge drawn in the top-left corner, cropped to its
 * non-dark pixels, with a two-line caption beneath it.
 *
 * <p>The caption is rendered once into an off-screen {@link TextureTarget}, read back
 * into a {@link NativeImage}, uploaded as a {@link DynamicTexture} and then blit
 * scaled like the badge. The texture is cached and only rebuilt when the caption text
 * changes.
 */
public final class TardisPreviewWatermark {
    private TardisPreviewWatermark() {}

    private static final Logger LOGGER = LoggerFactory.getLogger(TardisPreviewWatermark.class);

    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "gallifreys_legacy", "textures/gui/preview_watermark.png");

    /** Texture id the baked caption is registered under. */
    private static final ResourceLocation CAPTION_TEXTURE_ID = ResourceLocation.fromNamespaceAndPath(
            "gallifreys_legacy", "preview_caption");

    private static final int MAX_DISPLAY_WIDTH = 88;
    private static final int MARGIN = 2;
    /** Scale applied to the baked caption texture when drawn. */
    private static final float CAPTION_SCALE = 0.52F;
    private static final int CAPTION_GAP = 2;
    /** z-offset used when the badge sits behind a {@code Screen}. */
    private static final int BEHIND_GUI_Z = -400;
    private static final int COLOR_CAPTION_PRIMARY = 0xFFE8C86A;
    private static final int COLOR_CAPTION_MUTED = 0xFF9A9A9A;
    /** Per-channel brightness above which a pixel counts as part of the badge. */
    private static final int CROP_LUMA = 30;

    /** Cached crop of the badge's non-dark pixels, in source coordinates. */
    @Nullable private static Crop crop;

    /** Baked caption texture, cached across frames. */
    @Nullable private static DynamicTexture captionTexture;
    @Nullable private static String captionKey;
    private static int captionTexWidth;
    private static int captionTexHeight;

    /** Drops the cached crop and caption texture. */
    public static void clearCache() {
        // The next cropBounds call reads the PNG again.
        crop = null;
        releaseCaptionTexture();
    }

    public static void render(GuiGraphics graphics, int screenWidth, int screenHeight) {
        render(graphics, screenWidth, screenHeight, false);
    }

    /** Top-left margin, in scaled GUI units. */
    public static int leftMargin() {
        return MARGIN;
    }

    /** Contiguous vertical space the badge + caption occupy, in scaled GUI units. */
    public static int occupiedHeight(int screenWidth, int screenHeight) {
        Minecraft mc = Minecraft.getInstance();
        if (!isShown(mc)) {
            return 0;
        }
        int[] badge = badgePixels(mc, screenWidth, screenHeight);
        if (badge == null) {
            return 0;
        }
        int captionHeight = Math.max(1, Math.round((mc.font.lineHeight * 2 + 1) * CAPTION_SCALE));
        return MARGIN + badge[1] + CAPTION_GAP + captionHeight;
    }

    private static boolean isShown(Minecraft mc) {
        return mc.player != null
                && mc.level != null
                && !mc.options.hideGui
                && TardisConfig.PREVIEW_WATERMARK.get();
    }

    /**
     * Draws the badge and its caption. With {@code behindGui} both are pushed back in z
     * so screen content can render on top.
     */
    public static void render(GuiGraphics graphics, int screenWidth, int screenHeight,
            boolean behindGui) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || mc.options.hideGui) {
            return;
        }

        int[] badge = badgePixels(mc, screenWidth, screenHeight);
        if (badge == null) {
            return;
        }
        Crop bounds = cropBounds(mc);
        if (bounds == null) {
            return;
        }
        int drawWidth = badge[0];
        int drawHeight = badge[1];

        int blitOffset = behindGui ? BEHIND_GUI_Z : 0;
        // One push/pop wraps badge and caption, so the z translation applies to both and never
        // leaks into later GUI drawing.
        graphics.pose().pushPose();
        if (behindGui) {
            graphics.pose().translate(0.0F, 0.0F, blitOffset);
        }
        // Blending keeps the transparent texels around the glyphs and badge from covering what
        // lies beneath.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        graphics.blit(TEXTURE, MARGIN, MARGIN, drawWidth, drawHeight,
                bounds.u, bounds.v, bounds.w, bounds.h, bounds.texW, bounds.texH);
        // Caption goes through the same pose and blit path as the badge.
        renderCaptionBlit(graphics, mc, MARGIN, MARGIN + drawHeight + CAPTION_GAP);
        graphics.pose().popPose();
    }

    // ------------------------------------------------------------------
    // Caption: text baked to a texture, then blit through the same pipeline as the badge.
    // ------------------------------------------------------------------

    private static void renderCaptionBlit(GuiGraphics graphics, Minecraft mc, int x, int y) {
        String version = ModList.get().getModContainerById("gallifreys_legacy")
                .map(c -> c.getModInfo().getVersion().toString())
                .orElse("preview");
        Component tag = Component.translatable("gallifreys_legacy.watermark.beta_tag", version);
        Component disclaimer = Component.translatable("gallifreys_legacy.watermark.disclaimer");
        if (!ensureCaptionTexture(mc, tag, disclaimer)) {
            return;
        }
        int displayWidth = Math.max(1, Math.round(captionTexWidth * CAPTION_SCALE));
        int displayHeight = Math.max(1, Math.round(captionTexHeight * CAPTION_SCALE));
        // Samples the full baked texture and scales it down to the display size.
        graphics.blit(CAPTION_TEXTURE_ID, x, y, displayWidth, displayHeight,
                0.0F, 0.0F, captionTexWidth, captionTexHeight, captionTexWidth, captionTexHeight);
    }

    /** Bakes the two lines into a cached texture. Only rebuilt on cache miss. */
    private static boolean ensureCaptionTexture(Minecraft mc, Component tag, Component disclaimer) {
        // The NUL separator keeps two different line splits of the same characters from producing
        // the same key. A version or language change alters the key and forces a rebake.
        String key = tag.getString() + '\0' + disclaimer.getString();
        if (key.equals(captionKey) && captionTexture != null) {
            return true;
        }
        releaseCaptionTexture();

        Font font = mc.font;
        int width = Math.max(1, Math.max(font.width(tag), font.width(disclaimer)));
        int height = Math.max(1, font.lineHeight * 2 + 1);

        // Pre-clear to transparent so glyph-free texels stay no-alpha after the bake.
        NativeImage image = new NativeImage(width, height, true);
        for (int py = 0; py < height; py++) {
            for (int px = 0; px < width; px++) {
                image.setPixelRGBA(px, py, 0);
            }
        }
        captionTexture = new DynamicTexture(image);
        // Registered before baking so the id already resolves; a failed bake releases it again,
        // leaving no stale registration.
        mc.getTextureManager().register(CAPTION_TEXTURE_ID, captionTexture);

        if (!bakeCaptionTexture(mc, font, tag, disclaimer, width, height, image)) {
            releaseCaptionTexture();
            return false;
        }
        // The texture is uploaded and the key stored only after a successful bake, so a failure
        // leaves the cache empty and the next frame retries.
        captionTexture.upload();
        captionKey = key;
        captionTexWidth = width;
        captionTexHeight = height;
        return true;
    }

    /**
     * Renders the caption glyphs into an off-screen framebuffer with an orthographic
     * projection sized to the texture, then reads the result back into {@code image}.
     */
    private static boolean bakeCaptionTexture(Minecraft mc, Font font, Component tag,
            Component disclaimer, int width, int height, NativeImage image) {
        TextureTarget target = new TextureTarget(width, height, false, false);
        try {
            target.setClearColor(0.0F, 0.0F, 0.0F, 0.0F);
            target.clear(Minecraft.ON_OSX);
            // Redirects drawing, and the viewport, to the off-screen target until unbindWrite.
            target.bindWrite(true);

            Matrix4f savedProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
            // Top-left origin with y pointing down, so glyph coordinates match GUI layout and the
            // target maps one texel per GUI unit.
            Matrix4f ortho = new Matrix4f().setOrtho(0.0F, width, height, 0.0F, 1000.0F, 21000.0F);
            RenderSystem.setProjectionMatrix(ortho, VertexSorting.ORTHOGRAPHIC_Z);
            Matrix4fStack modelView = RenderSystem.getModelViewStack();
            // The model-view is reset to identity so text is placed in raw texture coordinates,
            // then popped afterwards.
            modelView.pushMatrix();
            modelView.identity();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableDepthTest();

            MultiBufferSource.BufferSource buffer = mc.renderBuffers().bufferSource();
            Matrix4f matrix = new Matrix4f(modelView);
            font.drawInBatch(tag, 0.0F, 0.0F, COLOR_CAPTION_PRIMARY, true, matrix, buffer,
                    Font.DisplayMode.NORMAL, 0, LightTexture.FULL_BRIGHT);
            font.drawInBatch(disclaimer, 0.0F, font.lineHeight + 1, COLOR_CAPTION_MUTED, true, matrix, buffer,
                    Font.DisplayMode.NORMAL, 0, LightTexture.FULL_BRIGHT);
            // Flushes the batched glyphs now, while the off-screen target is still bound.
            buffer.endBatch();

            modelView.popMatrix();
            RenderSystem.setProjectionMatrix(savedProjection, VertexSorting.ORTHOGRAPHIC_Z);
            RenderSystem.enableDepthTest();
            target.unbindWrite();
            mc.getMainRenderTarget().bindWrite(true);

            RenderSystem.bindTexture(target.getColorTextureId());
            image.downloadTexture(0, false);
            // Framebuffer rows read back bottom-up, so the image is flipped to match the top-down
            // order blit samples in.
            image.flipY();
            return true;
        } catch (Exception e) {
            LOGGER.warn("Failed to bake preview caption texture: {}", e.toString());
            return false;
        } finally {
            // Runs on success and failure alike; once the pixels are in the image, the framebuffer
            // is no longer needed.
            target.destroyBuffers();
        }
    }

    private static void releaseCaptionTexture() {
        Minecraft mc = Minecraft.getInstance();
        if (captionTexture != null) {
            // Unregistered before closing so the texture manager holds no reference to a closed
            // texture.
            mc.getTextureManager().release(CAPTION_TEXTURE_ID);
            captionTexture.close();
            captionTexture = null;
        }
        // Reset even when no texture exists, so the next ensureCaptionTexture call always
        // rebuilds.
        captionKey = null;
        captionTexWidth = 0;
        captionTexHeight = 0;
    }

    // ------------------------------------------------------------------
    // Badge layout + crop.
    // ------------------------------------------------------------------

    /** @return width/height the cropped badge draws at, or {@code null} */
    @Nullable
    private static int[] badgePixels(Minecraft mc, int screenWidth, int screenHeight) {
        Crop bounds = cropBounds(mc);
        if (bounds == null || bounds.w <= 0 || bounds.h <= 0) {
            return null;
        }

        // Keep the crop's aspect ratio: cap to the width budget, then shrink to fit the
        // remaining height inside the margins.
        int drawWidth = Math.min(MAX_DISPLAY_WIDTH, screenWidth - MARGIN * 2);
        // Screens narrower than both margins yield no badge, and callers then draw nothing and
        // reserve no height.
        if (drawWidth <= 0) {
            return null;
        }
        // Integer division truncates. Example: a 176x64 crop gives 88 * 64 / 176 = 32. On a
        // 20-high screen, height becomes 16 and width 16 * 176 / 64 = 44.
        int drawHeight = drawWidth * bounds.h / bounds.w;
        if (drawHeight > screenHeight - MARGIN * 2) {
            drawHeight = Math.max(1, screenHeight - MARGIN * 2);
            drawWidth = Math.max(1, drawHeight * bounds.w / bounds.h);
        }
        return new int[]{drawWidth, drawHeight};
    }

    @Nullable
    private static Crop cropBounds(Minecraft mc) {
        if (crop != null) {
            return crop;
        }
        try {
            Optional<Resource> resource = mc.getResourceManager().getResource(TEXTURE);
            if (resource.isEmpty()) {
                return null;
            }
            // The image is closed once the crop is measured; only the bounds are kept.
            try (NativeImage image = NativeImage.read(resource.get().open())) {
                crop = analyseCrop(image);
                return crop;
            }
        } catch (Exception e) {
            // Failures are not cached, so the read is attempted again on the next call.
            LOGGER.warn("Failed to read preview watermark: {}", e.toString());
            return null;
        }
    }

    private static Crop analyseCrop(NativeImage image) {
        int texW = image.getWidth();
        int texH = image.getHeight();
        int minX = texW;
        int minY = texH;
        int maxX = 0;
        int maxY = 0;
        for (int y = 0; y < texH; y++) {
            for (int x = 0; x < texW; x++) {
                int argb = image.getPixelRGBA(x, y);
                // Red is taken from the low byte and blue from bits 16-23. Alpha is ignored, so a
                // fully transparent pixel with bright colour still widens the crop.
                int r = argb & 0xFF;
                int g = (argb >> 8) & 0xFF;
                int b = (argb >> 16) & 0xFF;
                if (r > CROP_LUMA || g > CROP_LUMA || b > CROP_LUMA) {
                    if (x < minX) minX = x;
                    if (y < minY) minY = y;
                    if (x > maxX) maxX = x;
                    if (y > maxY) maxY = y;
                }
            }
        }
        // No pixel passed the threshold, so the min/max never moved; fall back to the whole
        // texture.
        if (maxX < minX || maxY < minY) {
            return new Crop(0, 0, texW, texH, texW, texH);
        }
        int w = maxX - minX + 1;
        int h = maxY - minY + 1;
        return new Crop(minX, minY, w, h, texW, texH);
    }

    /** Source-space sub-rect plus the full texture size {@code blit} needs to sample it in PNG coords. */
    private record Crop(int u, int v, int w, int h, int texW, int texH) {}
}
