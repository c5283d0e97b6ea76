/*
 * Keeps per-portal-layer lists of GeckoLib geometry and draws them again into the depth buffer
 * alone. beginPass(layer) empties a layer's list; capture, called while a model renders, tags the
 * new mesh with the layer reported by PortalRendering and appends it; replay(layer) draws that
 * list with a lazily built raw GL program and then empties it, so each captured mesh is drawn at
 * most once. All state is static and shared: the layer lists, the scratch vertex buffer, the
 * reusable float buffers, and the program with its vertex array and buffer. replay issues GL calls
 * and needs a current GL context on the calling thread.
 */
package com.garnelia.gallifreyslegacy.client.renderer;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

import qouteall.imm_ptl.core.render.context_management.PortalRendering;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;

/**
 * Captures GeckoLib model geometry per portal layer and replays it as a depth-only draw.
 *
 * <p>{@link #capture} re-renders a baked model into a scratch {@link BufferBuilder}, extracts
 * triangle positions and UVs from the built {@link MeshData}, and stores them with the current
 * model-view and projection matrices and the model's texture. {@link #replay} draws the stored
 * meshes with a small shader ({@code Position}+{@code UV0} attributes, {@code Sampler0},
 * {@code ModelViewMat}, {@code ProjMat}) with color writes off, discarding fragments whose
 * texture alpha is below 0.1 so cutouts don't write depth.
 */
public final class PortalOccluderCapture {
  /**
   * Static utility with no instances.
   */
  private PortalOccluderCapture() {}

  /** One captured mesh: quad-split triangles (pos 3 + uv 2) + the captured matrices + texture. */
  private static final class Mesh {
    private final float[] positions; // 5 floats per vertex (pos.xyz, uv.xy), triangles
    /**
     * Copies of the matrices current at capture time, so later changes to the render system's
     * matrices don't shift the replayed mesh.
     */
    private final Matrix4f modelView;
    private final Matrix4f projection;
    /**
     * Resolved to a GL texture id only at replay; if that lookup gives 0 the mesh is skipped.
     */
    private final ResourceLocation texture;

    private Mesh(float[] positions, Matrix4f modelView, Matrix4f projection,
        ResourceLocation texture) {
      this.positions = positions;
      this.modelView = modelView;
      this.projection = projection;
      this.texture = texture;
    }
  }

  /** Meshes captured per portal layer index (beginPass/replay). */
  private static final List<List<Mesh>> LAYERS = new ArrayList<>();

  /**
   * One scratch buffer, starting at 64 KiB, backs every capture's BufferBuilder; capture discards
   * it afterwards so the next capture reuses it from the start.
   */
  private static final ByteBufferBuilder SCRATCH = new ByteBufferBuilder(64 * 1024);
  /**
   * Holds one 4x4 matrix (16 floats) while it is sent as a uniform, reused for both matrices of
   * every mesh.
   */
  private static FloatBuffer MATRIX = BufferUtils.createFloatBuffer(16);
  /**
   * Direct buffer for vertex upload, starting at 1024 floats and replaced by a larger one in
   * upload when a mesh needs more.
   */
  private static FloatBuffer UPLOAD = BufferUtils.createFloatBuffer(1024);
  /**
   * True only while capture is inside reRender, so a nested capture call made during that render
   * returns at once.
   */
  private static boolean capturing;
  /**
   * Limits the capture warning to the first failure; later failures are silent.
   */
  private static boolean loggedFailure;

  // Raw-GL replay shader state.
  private static int program;
  /**
   * Vertex array and buffer, created together with the program and reused for every mesh drawn.
   */
  private static int vao;
  private static int vbo;
  /**
   * Set once compiling or linking fails; program() then returns 0 without retrying, and replay
   * just clears its meshes.
   */
  private static boolean programFailed;

  /**
   * Starts collecting meshes for layer {@code layer}, discarding any meshes still stored for it.
   */
  public static void beginPass(int layer) {
    // Negative layers are ignored here and in replay.
    if (layer < 0) {
      return;
    }
    // Grows the outer list until index layer exists, e.g. layer 2 on an empty list adds three
    // lists.
    while (LAYERS.size() <= layer) {
      LAYERS.add(new ArrayList<>());
    }
    // Drops meshes captured for this layer that no replay consumed.
    LAYERS.get(layer).clear();
  }

  /**
   * Re-renders one GeoModel into the current portal layer's mesh list (skips reentrant captures
   * and models without a texture).
   */
  public static <T extends GeoAnimatable> void capture(GeoRenderer<T> renderer, PoseStack poseStack,
      T animatable, BakedGeoModel bakedModel, RenderType renderType, MultiBufferSource bufferSource,
      float partialTick, int packedLight, int packedOverlay) {
    if (capturing || renderer == null) {
      return;
    }
    // Models without a texture are skipped, since replay needs a texture for its alpha test.
    ResourceLocation texture = renderer.getTextureLocation(animatable);
    if (texture == null) {
      return;
    }
    // Stays at layer 0 when the portal layer can't be read, including when the call throws.
    int layer = 0;
    try {
      layer = PortalRendering.getPortalLayer();
    } catch (Throwable ignored) {
    }
    // Snapshot the current matrices for use at replay time.
    Matrix4f modelView = new Matrix4f(RenderSystem.getModelViewMatrix());
    Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
    // Set before reRender and cleared in finally, so an exception can't leave capture permanently
    // disabled.
    capturing = true;
    MeshData mesh = null;
    try {
      BufferBuilder consumer =
          new BufferBuilder(SCRATCH, VertexFormat.Mode.QUADS, DefaultVertexFormat.NEW_ENTITY);
      renderer.reRender(bakedModel, poseStack, bufferSource, animatable, renderType, consumer,
          partialTick, packedLight, packedOverlay, 0xFFFFFFFF);
      mesh = consumer.build();
      // No mesh means reRender emitted no vertices.
      if (mesh == null) {
        return;
      }
      float[] positions = triangles(mesh);
      // A null result or fewer than 9 floats leaves nothing to draw, so nothing is stored.
      if (positions == null || positions.length < 9) {
        return;
      }
      // Ensures the list exists even if beginPass was not called for this layer; unlike beginPass
      // it keeps existing meshes.
      beginPassCapacity(layer);
      LAYERS.get(layer).add(new Mesh(positions, modelView, projection, texture));
    } catch (final RuntimeException ex) {
      // Runtime failures are swallowed so rendering carries on; only the first is logged.
      if (!loggedFailure) {
        loggedFailure = true;
        TardisMod.LOGGER.warn("TARDIS portal occluder capture failed", ex);
      }
    } finally {
      capturing = false;
      if (mesh != null) {
        // Releases the built mesh before the scratch buffer it was built in is discarded.
        mesh.close();
      }
      try {
        SCRATCH.discard(); // recycle so the next reRender starts at the top
      } catch (final RuntimeException ignored) {
      }
    }
  }

  /**
   * Replays layer {@code layer}'s captured geometry as a depth-only GL draw and clears it,
   * restoring the previous GL state afterwards.
   */
  public static void replay(int layer) {
    // Out-of-range layers had nothing captured for them.
    if (layer < 0 || layer >= LAYERS.size()) {
      return;
    }
    List<Mesh> meshes = LAYERS.get(layer);
    if (meshes.isEmpty()) {
      return;
    }
    int shader = program();
    if (shader == 0) {
      // Without a program the meshes are dropped, so the lists don't grow while replay can't draw.
      meshes.clear();
      return;
    }
    // Every piece of GL state changed below is read first and put back in finally.
    int previousProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
    int previousVao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
    int previousArray = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
    int previousActive = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
    int previousTex;
    // Switches to unit 0 before reading the 2D binding, so previousTex is unit 0's texture, the
    // unit the draw binds to and the one restored before the active unit is.
    GL13.glActiveTexture(GL13.GL_TEXTURE0);
    previousTex = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
    boolean depthTest = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
    boolean depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
    boolean stencil = GL11.glIsEnabled(GL11.GL_STENCIL_TEST);
    boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
    boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
    int depthFunc = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
    try {
      // Color writes off and depth writes on, so fragments that pass the alpha test update depth
      // only; stencil, culling and blending are off so both faces of every triangle are drawn.
      GL11.glColorMask(false, false, false, false);
      GL11.glEnable(GL11.GL_DEPTH_TEST);
      GL11.glDepthMask(true);
      GL11.glDisable(GL11.GL_STENCIL_TEST);
      GL11.glDisable(GL11.GL_CULL_FACE);
      GL11.glDisable(GL11.GL_BLEND);
      // Keep an existing ordering depth function; otherwise fall back to GEQUAL.
      if (depthFunc != GL11.GL_LEQUAL && depthFunc != GL11.GL_LESS
          && depthFunc != GL11.GL_GREATER && depthFunc != GL11.GL_GEQUAL) {
        // E.g. a current ALWAYS becomes GEQUAL for this draw and is restored in finally.
        GL11.glDepthFunc(GL11.GL_GEQUAL);
      }

      GL20.glUseProgram(shader);
      // A location of -1 means the uniform is absent, so each upload below is guarded.
      int modelLoc = GL20.glGetUniformLocation(shader, "ModelViewMat");
      int projLoc = GL20.glGetUniformLocation(shader, "ProjMat");
      int sampler = GL20.glGetUniformLocation(shader, "Sampler0");
      if (sampler >= 0) {
        // Sampler0 reads texture unit 0, where each mesh's texture is bound.
        GL20.glUniform1i(sampler, 0);
      }
      // The same vertex array and buffer serve every mesh; the buffer is refilled per mesh.
      GL30.glBindVertexArray(vao);
      int size = meshes.size();
      for (int i = 0; i < size; i++) {
        Mesh mesh = meshes.get(i);
        int texture = textureId(mesh.texture);
        if (texture == 0) {
          continue; // texture not available, mesh is skipped
        }
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        if (modelLoc >= 0) {
          MATRIX.clear();
          // JOML writes column-major floats as GL expects, hence no transpose flag.
          mesh.modelView.get(MATRIX);
          MATRIX.rewind();
          GL20.glUniformMatrix4fv(modelLoc, false, MATRIX);
        }
        if (projLoc >= 0) {
          MATRIX.clear();
          mesh.projection.get(MATRIX);
          MATRIX.rewind();
          GL20.glUniformMatrix4fv(projLoc, false, MATRIX);
        }
        FloatBuffer verts = upload(mesh.positions);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        // STREAM_DRAW upload replaces the buffer contents for each mesh.
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, verts, GL15.GL_STREAM_DRAW);
        GL20.glEnableVertexAttribArray(0);
        // Stride 20 bytes is five floats per vertex: position at byte 0 and UV at byte 12,
        // matching the layout triangles writes and the attribute locations bound in program().
        GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, 20, 0L);
        GL20.glEnableVertexAttribArray(1);
        GL20.glVertexAttribPointer(1, 2, GL11.GL_FLOAT, false, 20, 12L);
        // Vertex count is floats divided by 5, e.g. 60 floats from two quads give 12 vertices,
        // four triangles.
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, mesh.positions.length / 5);
      }
    } finally {
      meshes.clear(); // cap retained memory at one frame's worth per pass
      // Color mask goes back to all channels on; depth mask and function take their saved values.
      GL11.glColorMask(true, true, true, true);
      GL11.glDepthMask(depthMask);
      GL11.glDepthFunc(depthFunc);
      // Only states that differ from what the draw set are flipped back: depth test was forced on,
      // the other three forced off.
      if (!depthTest) {
        GL11.glDisable(GL11.GL_DEPTH_TEST);
      }
      if (stencil) {
        GL11.glEnable(GL11.GL_STENCIL_TEST);
      }
      if (cull) {
        GL11.glEnable(GL11.GL_CULL_FACE);
      }
      if (blend) {
        GL11.glEnable(GL11.GL_BLEND);
      }
      // Restored while unit 0 is still active, then the original active unit is restored.
      GL11.glBindTexture(GL11.GL_TEXTURE_2D, previousTex);
      GL13.glActiveTexture(previousActive);
      GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, previousArray);
      GL30.glBindVertexArray(previousVao);
      GL20.glUseProgram(previousProgram);
    }
  }

  private static FloatBuffer upload(float[] positions) {
    // Reuses UPLOAD unless the mesh needs more floats; e.g. a 1500-float mesh replaces the
    // 1024-float buffer.
    if (UPLOAD.capacity() < positions.length) {
      UPLOAD = BufferUtils.createFloatBuffer(positions.length);
    }
    UPLOAD.clear();
    UPLOAD.put(positions);
    // Flip sets the limit to the floats written and the position to 0, so glBufferData uploads
    // exactly this mesh.
    UPLOAD.flip();
    return UPLOAD;
  }

  private static void beginPassCapacity(int layer) {
    // Same growth as beginPass, without clearing.
    while (LAYERS.size() <= layer) {
      LAYERS.add(new ArrayList<>());
    }
  }

  /** Extracts triangle positions+UVs (quads split into tris) out of a built MeshData. */
  private static float[] triangles(MeshData mesh) {
    MeshData.DrawState draw = mesh.drawState();
    VertexFormat format = draw.format();
    int count = draw.vertexCount();
    // Fewer than three vertices can't form a triangle.
    if (count < 3 || format == null) {
      return null;
    }
    int stride = format.getVertexSize();
    // Offsets of the first position and first UV element within each vertex; a format lacking
    // either can't be decoded.
    int posOffset = elementOffset(format, VertexFormatElement.Usage.POSITION);
    int uvOffset = elementOffset(format, VertexFormatElement.Usage.UV);
    if (posOffset < 0 || uvOffset < 0) {
      return null;
    }
    ByteBuffer raw = mesh.vertexBuffer();
    if (raw == null) {
      return null;
    }
    // Duplicated so reads don't move the mesh buffer's position, and set to native byte order for
    // the float reads.
    ByteBuffer view = raw.duplicate().order(ByteOrder.nativeOrder());
    boolean quads = draw.mode() == VertexFormat.Mode.QUADS;
    // Leftover vertices that don't fill a quad are dropped: e.g. 10 quad-mode vertices give 2
    // quads, 4 triangles, 60 floats.
    int triangles = quads ? (count / 4) * 2 : count / 3;
    if (triangles <= 0) {
      return null;
    }
    float[] out = new float[triangles * 3 * 5];
    int written = 0;
    if (quads) {
      int quadsN = count / 4;
      for (int quad = 0; quad < quadsN; quad++) {
        int base = quad * 4;
        // split each quad (v0 v1 v2 v3) into (v0 v1 v2) + (v0 v2 v3)
        written = putVertex(out, written, view, stride, posOffset, uvOffset, base);
        written = putVertex(out, written, view, stride, posOffset, uvOffset, base + 1);
        written = putVertex(out, written, view, stride, posOffset, uvOffset, base + 2);
        written = putVertex(out, written, view, stride, posOffset, uvOffset, base);
        written = putVertex(out, written, view, stride, posOffset, uvOffset, base + 2);
        written = putVertex(out, written, view, stride, posOffset, uvOffset, base + 3);
      }
    } else {
      for (int vertex = 0; vertex < count; vertex++) {
        written = putVertex(out, written, view, stride, posOffset, uvOffset, vertex);
      }
    }
    return out;
  }

  private static int putVertex(float[] out, int written, ByteBuffer view, int stride, int posOffset,
      int uvOffset, int vertex) {
    // Byte positions of this vertex's elements: vertex index times stride plus the element's
    // offset.
    int pos = vertex * stride + posOffset;
    int uv = vertex * stride + uvOffset;
    // A vertex whose position (12 bytes) or UV (8 bytes) would read past the limit is skipped
    // without advancing written, leaving zeros at the end of out.
    if (pos + 12 > view.limit() || uv + 8 > view.limit()) {
      return written;
    }
    out[written++] = view.getFloat(pos);
    out[written++] = view.getFloat(pos + 4);
    out[written++] = view.getFloat(pos + 8);
    out[written++] = view.getFloat(uv);
    out[written++] = view.getFloat(uv + 4);
    return written;
  }

  private static int elementOffset(VertexFormat format, VertexFormatElement.Usage usage) {
    // Sums element sizes until the requested usage is found, e.g. a 12-byte position and a 4-byte
    // color put the next element at byte 16; the first match wins.
    int offset = 0;
    for (VertexFormatElement element : format.getElements()) {
      if (element.usage() == usage) {
        return offset;
      }
      offset += element.byteSize();
    }
    return -1;
  }

  private static int textureId(ResourceLocation location) {
    try {
      AbstractTexture texture =
          Minecraft.getInstance().getTextureManager().getTexture(location);
      // 0 stands for unavailable, and replay skips such meshes.
      return texture == null ? 0 : texture.getId();
    } catch (Throwable ignored) {
      return 0;
    }
  }

  // ---- raw GL program ----

  private static int program() {
    // Built once and cached; after a failure the cached 0 is returned on every later call.
    if (program != 0 || programFailed) {
      return program;
    }
    // The vertex stage transforms by the captured matrices and passes the UV on.
    int vert = compile(GL20.GL_VERTEX_SHADER,
        "#version 150\n" + "in vec3 Position;\n" + "in vec2 UV0;\n"
            + "uniform mat4 ModelViewMat;\n" + "uniform mat4 ProjMat;\n" + "out vec2 vUv;\n"
            + "void main() {\n"
            + "  gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);\n" + "  vUv = UV0;\n"
            + "}\n");
    int frag = compile(GL20.GL_FRAGMENT_SHADER,
        "#version 150\n" + "uniform sampler2D Sampler0;\n" + "in vec2 vUv;\n" + "void main() {\n"
            + "  if (texture(Sampler0, vUv).a < 0.1) {\n" + "    discard;\n" + "  }\n" + "}\n");
    if (vert == 0 || frag == 0) {
      programFailed = true;
      return 0;
    }
    int linked = GL20.glCreateProgram();
    GL20.glAttachShader(linked, vert);
    GL20.glAttachShader(linked, frag);
    // Binding attribute names before linking fixes them at locations 0 and 1, the indices replay's
    // glVertexAttribPointer calls use.
    GL20.glBindAttribLocation(linked, 0, "Position");
    GL20.glBindAttribLocation(linked, 1, "UV0");
    GL20.glLinkProgram(linked);
    // Shader objects can be deleted once linked; the program keeps what it needs.
    GL20.glDeleteShader(vert);
    GL20.glDeleteShader(frag);
    if (GL20.glGetProgrami(linked, GL20.GL_LINK_STATUS) == 0) {
      TardisMod.LOGGER.debug("Portal occluder shader failed: {}", GL20.glGetProgramInfoLog(linked));
      GL20.glDeleteProgram(linked);
      programFailed = true;
      return 0;
    }
    // The vertex array and buffer exist only once a program has linked.
    vao = GL30.glGenVertexArrays();
    vbo = GL30.glGenBuffers();
    program = linked;
    return linked;
  }

  private static int compile(int type, String source) {
    int shader = GL20.glCreateShader(type);
    GL20.glShaderSource(shader, source);
    GL20.glCompileShader(shader);
    // On failure the log goes to debug and 0 tells program() to give up.
    if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == 0) {
      TardisMod.LOGGER.debug("Portal occluder stage failed: {}", GL20.glGetShaderInfoLog(shader));
      GL20.glDeleteShader(shader);
      return 0;
    }
    return shader;
  }
}
