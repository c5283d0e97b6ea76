// Stand-in for Minecraft's RenderType: only the members this mod calls or its subclasses reach. A render type keeps
// its name and mode (its vertex format and composite state are not kept: nothing reads them); the stock types are made once per name (per texture).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.resources.ResourceLocation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Makes every render type through create, and stock sends the named getters through create once
 * per key, keeping the result in a concurrent map so the same name or texture always gives the
 * same object.
 */
public abstract class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> STOCK = new ConcurrentHashMap<>();
    private final VertexFormat.Mode mode;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
                      boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.mode = mode;
    }

    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                    boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new Composite(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload);
    }

    private static RenderType stock(String name, VertexFormat.Mode mode) {
        return STOCK.computeIfAbsent(name, n -> create(n, DefaultVertexFormat.NEW_ENTITY, mode, 256, false, false,
                CompositeState.builder().createCompositeState(false)));
    }

    public static RenderType lines() { return stock("lines", VertexFormat.Mode.LINES); }
    public static RenderType guiOverlay() { return stock("gui_overlay", VertexFormat.Mode.QUADS); }
    public static RenderType entityCutoutNoCull(ResourceLocation texture) { return stock("entity_cutout_no_cull:" + texture, VertexFormat.Mode.QUADS); }
    public static RenderType eyes(ResourceLocation texture) { return stock("eyes:" + texture, VertexFormat.Mode.QUADS); }

    public VertexFormat.Mode mode() { return mode; }

    private static final class Composite extends RenderType {
        Composite(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
                  boolean sortOnUpload) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, () -> {}, () -> {});
        }
    }

    public static final class CompositeState {
        private CompositeState() {}

        public static Builder builder() { return new Builder(); }

        /**
         * Each setter here ignores its shard, and createCompositeState returns an empty state
         * whatever the outline flag; Minecraft's builder records each shard and the flag so the
         * render type can apply them.
         */
        public static final class Builder {
            public Builder setShaderState(ShaderStateShard state) { return this; }
            public Builder setTextureState(TextureStateShard state) { return this; }
            public Builder setTexturingState(TexturingStateShard state) { return this; }
            public Builder setTransparencyState(TransparencyStateShard state) { return this; }
            public Builder setCullState(CullStateShard state) { return this; }
            public Builder setDepthTestState(DepthTestStateShard state) { return this; }
            public Builder setWriteMaskState(WriteMaskStateShard state) { return this; }
            public Builder setLightmapState(LightmapStateShard state) { return this; }
            public Builder setOverlayState(OverlayStateShard state) { return this; }
            public CompositeState createCompositeState(boolean outline) { return new CompositeState(); }
        }
    }
}
