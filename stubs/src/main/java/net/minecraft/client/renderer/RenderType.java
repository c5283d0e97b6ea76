// Stand-in for Minecraft's RenderType: only the members this mod calls or its subclasses reach. A render type keeps
// its name, vertex format and mode; the stock types are made once per name (per texture).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.resources.ResourceLocation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> STOCK = new ConcurrentHashMap<>();
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
                      boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
    }

    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                    boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new Composite(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    private static RenderType stock(String name, VertexFormat.Mode mode) {
        return STOCK.computeIfAbsent(name, n -> create(n, DefaultVertexFormat.NEW_ENTITY, mode, 256, false, false,
                CompositeState.builder().createCompositeState(false)));
    }

    public static RenderType lines() { return stock("lines", VertexFormat.Mode.LINES); }
    public static RenderType guiOverlay() { return stock("gui_overlay", VertexFormat.Mode.QUADS); }
    public static RenderType entityCutoutNoCull(ResourceLocation texture) { return stock("entity_cutout_no_cull:" + texture, VertexFormat.Mode.QUADS); }
    public static RenderType eyes(ResourceLocation texture) { return stock("eyes:" + texture, VertexFormat.Mode.QUADS); }

    public VertexFormat format() { return format; }
    public VertexFormat.Mode mode() { return mode; }
    public int bufferSize() { return bufferSize; }

    private static final class Composite extends RenderType {
        private final CompositeState state;

        Composite(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
                  boolean sortOnUpload, CompositeState state) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, () -> {}, () -> {});
            this.state = state;
        }
    }

    public static final class CompositeState {
        private final Builder builder;
        private final boolean outline;

        private CompositeState(Builder builder, boolean outline) {
            this.builder = builder;
            this.outline = outline;
        }

        public static Builder builder() { return new Builder(); }

        public static final class Builder {
            private ShaderStateShard shader;
            private TextureStateShard texture;
            private TexturingStateShard texturing;
            private TransparencyStateShard transparency;
            private CullStateShard cull;
            private DepthTestStateShard depthTest;
            private WriteMaskStateShard writeMask;
            private LightmapStateShard lightmap;
            private OverlayStateShard overlay;

            public Builder setShaderState(ShaderStateShard state) { shader = state; return this; }
            public Builder setTextureState(TextureStateShard state) { texture = state; return this; }
            public Builder setTexturingState(TexturingStateShard state) { texturing = state; return this; }
            public Builder setTransparencyState(TransparencyStateShard state) { transparency = state; return this; }
            public Builder setCullState(CullStateShard state) { cull = state; return this; }
            public Builder setDepthTestState(DepthTestStateShard state) { depthTest = state; return this; }
            public Builder setWriteMaskState(WriteMaskStateShard state) { writeMask = state; return this; }
            public Builder setLightmapState(LightmapStateShard state) { lightmap = state; return this; }
            public Builder setOverlayState(OverlayStateShard state) { overlay = state; return this; }
            public CompositeState createCompositeState(boolean outline) { return new CompositeState(this, outline); }
        }
    }
}
