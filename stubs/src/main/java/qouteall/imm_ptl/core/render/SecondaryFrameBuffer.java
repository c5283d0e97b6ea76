// Stand-in for Immersive Portals' SecondaryFrameBuffer.
package qouteall.imm_ptl.core.render;

import com.mojang.blaze3d.pipeline.RenderTarget;

public class SecondaryFrameBuffer {
    public RenderTarget fb;
}
