/*
 * Wraps another vertex consumer and collects vertices four at a time. Each full quad is tested
 * against the plane and rectangle of a doorway frame, then forwarded whole, cut into pieces, or
 * partly dropped. Vertices arrive either through the chained addVertex, setColor, setUv and
 * setNormal calls, where setNormal completes the vertex, or through the full addVertex call. Both
 * paths fill the same four-slot buffer. For each vertex, measure computes its signed distance to
 * the plane and which side it lies on of four planes through the view origin and the rectangle's
 * edges. Pieces are found by Sutherland–Hodgman clipping against one half-space at a time and are
 * sent on as fans of degenerate quads.
 */
package com.garnelia.gallifreyslegacy.client.renderer;

import com.garnelia.gallifreyslegacy.client.TardisDoorwayGeoCull;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.FastColor;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/** Clips every quad against the doorway plane and rectangle before passing it on. */
public final class TardisDoorwayClipVertexConsumer implements VertexConsumer {
    /**
     * Clipping a convex polygon against one half-space adds at most one vertex. The longest chain
     * here, interior then NOT_LEFT, NOT_RIGHT, NOT_LOW and HIGH, grows a quad to at most 9
     * vertices, well under 16.
     */
    private static final int MAX_CLIPPED = 16;
    /** When set on this thread, every quad passes through untouched. */
    private static final ThreadLocal<Boolean> KEEP_ALL = ThreadLocal.withInitial(() -> false);

    /**
     * The flag is per thread, so the thread that sets it must also clear it. Turning it on also
     * calls clearIrisDoorwayPlane; turning it off does not.
     */
    public static void keepAll(final boolean on) {
        KEEP_ALL.set(on);
        if (on) TardisDoorwayGeoCull.clearIrisDoorwayPlane();
    }

    public static boolean keepingAll() {
        return Boolean.TRUE.equals(KEEP_ALL.get());
    }
    private final VertexConsumer delegate;
    private final TardisDoorwayGeoCull.DoorRect frame;
    /**
     * Holds the vertices of the quad being assembled, indexed by count, which cycles 0 to 3.
     */
    private final Vert[] quad = {new Vert(), new Vert(), new Vert(), new Vert()};
    /**
     * The three scratch arrays are reused for every quad, so a clip result is valid only until the
     * next clip writes into the same array.
     */
    private final Vert[] scratchA = newScratch();
    private final Vert[] scratchB = newScratch();
    private final Vert[] scratchC = newScratch();
    /**
     * Reused work vectors for measure, so no vectors are allocated per vertex.
     */
    private final Vector4f eye = new Vector4f();
    private final Vector4f center = new Vector4f();
    private final Vector4f axisW = new Vector4f();
    private final Vector4f axisH = new Vector4f();
    private int count;

    /**
     * Chain state for the builder-style calls. These values are not reset between vertices, so a
     * vertex that skips setColor or setUv reuses the previous one. The color starts at -1, which
     * is all channels 255.
     */
    private float chainX;
    private float chainY;
    private float chainZ;
    private float chainU;
    private float chainV;
    private float chainNx;
    private float chainNy;
    private float chainNz;
    private int chainColor = -1;
    private int chainOverlay;
    private int chainLight;
    private boolean chainPos;

    public TardisDoorwayClipVertexConsumer(final VertexConsumer delegate,
            final TardisDoorwayGeoCull.DoorRect frame) {
        this.delegate = delegate;
        this.frame = frame;
    }

    private static Vert[] newScratch() {
        Vert[] v = new Vert[MAX_CLIPPED];
        for (int i = 0; i < v.length; i++) {
            v[i] = new Vert();
        }
        return v;
    }

    /**
     * Only records the position; the vertex is queued when setNormal follows.
     */
    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        this.chainX = x;
        this.chainY = y;
        this.chainZ = z;
        this.chainPos = true;
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        this.chainColor = FastColor.ARGB32.color(alpha, red, green, blue);
        return this;
    }

    public VertexConsumer setColor(int color) {
        this.chainColor = color;
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        this.chainU = u;
        this.chainV = v;
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        // Packs the two overlay coordinates into one int, u in the low 16 bits and v in the high
        // 16 bits. For example, u=10, v=3 gives 10 | 196608 = 196618. setUv2 packs the light the
        // same way.
        this.chainOverlay = u | (v << 16);
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        this.chainLight = u | (v << 16);
        return this;
    }

    @Override
    public VertexConsumer setNormal(float normalX, float normalY, float normalZ) {
        this.chainNx = normalX;
        this.chainNy = normalY;
        this.chainNz = normalZ;
        // setNormal ends a chained vertex, so it must be the last call. A setNormal with no
        // addVertex(x,y,z) before it updates the normal but queues nothing.
        if (this.chainPos) {
            this.chainPos = false;
            addVertex(this.chainX, this.chainY, this.chainZ, this.chainColor, this.chainU, this.chainV,
                    this.chainOverlay, this.chainLight, this.chainNx, this.chainNy, this.chainNz);
        }
        return this;
    }

    @Override
    public void addVertex(float x, float y, float z, int color, float u, float v, int packedOverlay, int packedLight, float normalX, float normalY, float normalZ) {
        // Every fourth vertex completes a quad and resets count. Three stray vertices would join
        // the next caller's quad.
        Vert vert = this.quad[this.count++];
        vert.set(x, y, z, color, u, v, packedOverlay, packedLight, normalX, normalY, normalZ);
        measure(vert, x, y, z);
        if (this.count == 4) {
            this.count = 0;
            emitClippedQuad();
        }
    }

    /**
     * Works in model-view space. It transforms the vertex and the frame's center as points (w=1)
     * and its two axes as directions (w=0). When no model-view matrix is available, it uses the
     * raw coordinates.
     */
    private void measure(final Vert vert, final float x, final float y, final float z) {
        Matrix4f modelView = RenderSystem.getModelViewMatrix();
        this.eye.set(x, y, z, 1.0F);
        this.center.set(this.frame.cx, this.frame.cy, this.frame.cz, 1.0F);
        this.axisW.set(this.frame.wx, this.frame.wy, this.frame.wz, 0.0F);
        this.axisH.set(this.frame.hx, this.frame.hy, this.frame.hz, 0.0F);
        if (modelView != null) {
            modelView.transform(this.eye);
            modelView.transform(this.center);
            modelView.transform(this.axisW);
            modelView.transform(this.axisH);
        }
        // Plane test on the transformed position: d is negative behind the plane, which decides
        // whether the quad needs clipping.
        vert.d = this.frame.px * this.eye.x + this.frame.py * this.eye.y + this.frame.pz * this.eye.z + this.frame.pw;
        float wLen = length(this.axisW);
        float hLen = length(this.axisH);
        // A collapsed axis gives no usable rectangle. Setting all four edge values to -1 makes
        // LEFT hold for every vertex (metric +1), so the whole part behind the plane comes out as
        // the left strip and is kept.
        if (wLen < 1.0e-6F || hLen < 1.0e-6F) {
            vert.left = vert.right = vert.low = vert.high = -1.0F;
            return;
        }
        float ux = this.axisW.x / wLen;
        float uy = this.axisW.y / wLen;
        float uz = this.axisW.z / wLen;
        float vx = this.axisH.x / hLen;
        float vy = this.axisH.y / hLen;
        float vz = this.axisH.z / hLen;
        // The half sizes are scaled by the transformed axis lengths, so any scaling in the matrix
        // keeps the rectangle's edges where they were.
        float hw = this.frame.halfW * wLen;
        float hh = this.frame.halfH * hLen;
        float cx = this.center.x;
        float cy = this.center.y;
        float cz = this.center.z;
        // side is the sign of the triple product of the two axes and the center. It flips all four
        // edge tests when the rectangle faces the other way, so a negative value always means past
        // that edge.
        float side = det(ux, uy, uz, vx, vy, vz, cx, cy, cz) < 0.0F ? -1.0F : 1.0F;
        // Each edge value is the triple product of an edge point, the edge direction and the
        // vertex. Its sign tells which side the vertex lies of the plane through the origin that
        // contains that edge.
        vert.left = side * det(vx, vy, vz, cx - ux * hw, cy - uy * hw, cz - uz * hw, this.eye.x, this.eye.y, this.eye.z);
        vert.right = side * det(cx + ux * hw, cy + uy * hw, cz + uz * hw, vx, vy, vz, this.eye.x, this.eye.y, this.eye.z);
        vert.low = side * det(cx - vx * hh, cy - vy * hh, cz - vz * hh, ux, uy, uz, this.eye.x, this.eye.y, this.eye.z);
        vert.high = side * det(ux, uy, uz, cx + vx * hh, cy + vy * hh, cz + vz * hh, this.eye.x, this.eye.y, this.eye.z);
    }

    /**
     * Scalar triple product (a × b) · c, the determinant of the three vectors as rows.
     */
    private static float det(float ax, float ay, float az, float bx, float by, float bz, float cx, float cy, float cz) {
        return (ay * bz - az * by) * cx + (az * bx - ax * bz) * cy + (ax * by - ay * bx) * cz;
    }

    private static float length(final Vector4f axis) {
        return (float) Math.sqrt(axis.x * axis.x + axis.y * axis.y + axis.z * axis.z);
    }

    private void emitClippedQuad() {
        // Non-rectangle frames and the keep-all flag skip the plane test entirely.
        if (Boolean.TRUE.equals(KEEP_ALL.get()) || !this.frame.rectangle) {
            emit(this.quad[0], this.quad[1], this.quad[2], this.quad[3]);
            return;
        }
        // A quad with every vertex at d >= 0 lies wholly in front and is sent unchanged, with no
        // clipping cost.
        boolean behindPlane = false;
        for (int i = 0; i < 4; i++) {
            if (this.quad[i].d < 0.0F) {
                behindPlane = true;
                break;
            }
        }
        if (!behindPlane) {
            emit(this.quad[0], this.quad[1], this.quad[2], this.quad[3]);
            return;
        }
        // Keep the part in front of the plane; of the part behind it, keep only what lies outside the doorway rectangle.
        int front = clip(this.quad, 4, this.scratchA, Edge.FRONT);
        emitPoly(this.scratchA, front);
        // Fewer than 3 vertices behind the plane means no area there, so nothing from the
        // rectangle checks is emitted.
        int interior = clip(this.quad, 4, this.scratchB, Edge.INTERIOR);
        if (interior < 3) {
            return;
        }
        // The behind part is peeled into strips: left of the left edge, then of the rest right of
        // the right edge, then of the middle band below the low edge, then above the high edge.
        // What remains, inside all four edges, is never emitted. Each result in scratchA is
        // emitted before the next clip overwrites it.
        int left = clip(this.scratchB, interior, this.scratchA, Edge.LEFT);
        emitPoly(this.scratchA, left);
        int notLeft = clip(this.scratchB, interior, this.scratchC, Edge.NOT_LEFT);
        int right = clip(this.scratchC, notLeft, this.scratchA, Edge.RIGHT);
        emitPoly(this.scratchA, right);
        int band = clip(this.scratchC, notLeft, this.scratchB, Edge.NOT_RIGHT);
        int low = clip(this.scratchB, band, this.scratchA, Edge.LOW);
        emitPoly(this.scratchA, low);
        int notLow = clip(this.scratchB, band, this.scratchC, Edge.NOT_LOW);
        int high = clip(this.scratchC, notLow, this.scratchA, Edge.HIGH);
        emitPoly(this.scratchA, high);
    }

    /**
     * One Sutherland–Hodgman pass: walks the edges prev→cur, keeps inside vertices, and adds a
     * crossing point wherever an edge crosses the boundary. Inputs with fewer than 3 vertices give
     * 0. Output is capped at out.length.
     */
    private int clip(final Vert[] in, final int count, final Vert[] out, final Edge edge) {
        if (count < 3) {
            return 0;
        }
        int outCount = 0;
        Vert prev = in[count - 1];
        boolean prevIn = inside(prev, edge);
        // For a square with one corner outside, the pass keeps 3 corners and adds 2 crossings, so
        // it returns 5 vertices.
        for (int i = 0; i < count && outCount < out.length; i++) {
            Vert cur = in[i];
            boolean curIn = inside(cur, edge);
            if (prevIn && curIn) {
                out[outCount++].copy(cur);
            } else if (prevIn && !curIn) {
                if (outCount < out.length) {
                    intersect(prev, cur, out[outCount++], edge);
                }
            } else if (!prevIn && curIn) {
                if (outCount < out.length) {
                    intersect(prev, cur, out[outCount++], edge);
                }
                if (outCount < out.length) {
                    out[outCount++].copy(cur);
                }
            }
            prev = cur;
            prevIn = curIn;
        }
        return outCount;
    }

    /**
     * Points exactly on a boundary (metric 0) count as inside both an edge and its NOT_
     * counterpart, so adjacent strips share that line.
     */
    private boolean inside(final Vert vert, final Edge edge) {
        return metric(vert, edge) >= 0.0F;
    }

    private float metric(final Vert vert, final Edge edge) {
        return switch (edge) {
            case FRONT -> vert.d;
            case INTERIOR -> -vert.d;
            case LEFT -> -vert.left;
            case NOT_LEFT -> vert.left;
            case RIGHT -> -vert.right;
            case NOT_RIGHT -> vert.right;
            case LOW -> -vert.low;
            case NOT_LOW -> vert.low;
            case HIGH -> -vert.high;
        };
    }

    /**
     * t is where the metric reaches zero along prev→cur. For example, a=2 and b=-1 give t=2/3.
     * Nearly equal metrics fall back to the midpoint instead of dividing by about zero. Every
     * attribute, including the measured d and edge values, is interpolated so later passes can
     * clip the new vertex again.
     */
    private void intersect(final Vert prev, final Vert cur, final Vert dest, final Edge edge) {
        float a = metric(prev, edge);
        float b = metric(cur, edge);
        float denom = a - b;
        float t = Math.abs(denom) < 1.0e-8F ? 0.5F : a / denom;
        dest.x = prev.x + (cur.x - prev.x) * t;
        dest.y = prev.y + (cur.y - prev.y) * t;
        dest.z = prev.z + (cur.z - prev.z) * t;
        dest.u = prev.u + (cur.u - prev.u) * t;
        dest.v = prev.v + (cur.v - prev.v) * t;
        dest.nx = prev.nx + (cur.nx - prev.nx) * t;
        dest.ny = prev.ny + (cur.ny - prev.ny) * t;
        dest.nz = prev.nz + (cur.nz - prev.nz) * t;
        dest.left = prev.left + (cur.left - prev.left) * t;
        dest.right = prev.right + (cur.right - prev.right) * t;
        dest.low = prev.low + (cur.low - prev.low) * t;
        dest.high = prev.high + (cur.high - prev.high) * t;
        dest.d = prev.d + (cur.d - prev.d) * t;
        dest.color = lerpArgb(prev.color, cur.color, t);
        dest.overlay = lerpPacked(prev.overlay, cur.overlay, t);
        dest.light = lerpPacked(prev.light, cur.light, t);
    }

    /**
     * For a 5-vertex polygon, this sends three quads: (0,1,2,2), (0,2,3,3) and (0,3,4,4). Fewer
     * than 3 vertices send nothing.
     */
    private void emitPoly(final Vert[] verts, final int count) {
        if (count < 3) {
            return;
        }
        // Fan of triangles, each sent as a quad with its last vertex repeated.
        for (int i = 1; i < count - 1; i++) {
            emit(verts[0], verts[i], verts[i + 1], verts[i + 1]);
        }
    }

    private void emit(final Vert a, final Vert b, final Vert c, final Vert d) {
        emitVert(a);
        emitVert(b);
        emitVert(c);
        emitVert(d);
    }

    private void emitVert(final Vert v) {
        this.delegate.addVertex(v.x, v.y, v.z, v.color, v.u, v.v, v.overlay, v.light, v.nx, v.ny, v.nz);
    }

    private static int lerpArgb(final int a, final int b, final float t) {
        int aa = FastColor.ARGB32.alpha(a);
        int ar = FastColor.ARGB32.red(a);
        int ag = FastColor.ARGB32.green(a);
        int ab = FastColor.ARGB32.blue(a);
        int ba = FastColor.ARGB32.alpha(b);
        int br = FastColor.ARGB32.red(b);
        int bg = FastColor.ARGB32.green(b);
        int bb = FastColor.ARGB32.blue(b);
        return FastColor.ARGB32.color(lerpByte(aa, ba, t), lerpByte(ar, br, t), lerpByte(ag, bg, t), lerpByte(ab, bb, t));
    }

    /**
     * Interpolates the two 16-bit halves separately, so a carry in one half cannot spill into the
     * other. For example, u 240 and 0 at t=0.5 give u 120.
     */
    private static int lerpPacked(final int a, final int b, final float t) {
        int au = a & 0xFFFF;
        int av = (a >> 16) & 0xFFFF;
        int bu = b & 0xFFFF;
        int bv = (b >> 16) & 0xFFFF;
        return lerpByte(au, bu, t) | (lerpByte(av, bv, t) << 16);
    }

    /**
     * Rounds to the nearest int, so a result is never truncated toward the first value.
     */
    private static int lerpByte(final int a, final int b, final float t) {
        return Math.round(a + (b - a) * t);
    }

    private enum Edge {
        FRONT,
        INTERIOR,
        LEFT,
        NOT_LEFT,
        RIGHT,
        NOT_RIGHT,
        LOW,
        NOT_LOW,
        HIGH
    }

    /**
     * Along with the vertex attributes, carries the measured plane distance d and the four edge
     * values. copy keeps them but set does not, because measure fills them after set.
     */
    private static final class Vert {
        float x;
        float y;
        float z;
        float u;
        float v;
        float nx;
        float ny;
        float nz;
        float d;
        float left;
        float right;
        float low;
        float high;
        int color;
        int overlay;
        int light;

        void set(final float x, final float y, final float z, final int color, final float u, final float v, final int overlay, final int light, final float nx, final float ny, final float nz) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.color = color;
            this.u = u;
            this.v = v;
            this.overlay = overlay;
            this.light = light;
            this.nx = nx;
            this.ny = ny;
            this.nz = nz;
        }

        void copy(final Vert o) {
            set(o.x, o.y, o.z, o.color, o.u, o.v, o.overlay, o.light, o.nx, o.ny, o.nz);
            this.d = o.d;
            this.left = o.left;
            this.right = o.right;
            this.low = o.low;
            this.high = o.high;
        }
    }
}
