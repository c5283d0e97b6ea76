package com.garnelia.gallifreyslegacy.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.FastColor;

/**
 * Buffer wrapper for the cloak sweep (see {@link TardisCloakFx#wrap}). {@link #sample} only
 * measures: it reports every vertex height to {@link TardisCloakFx#noteHeight} and draws nothing.
 * {@link #band} keeps the part of each quad between the two sweep planes, {@link #above} the part
 * above both of them. Heights are the vertex y as it arrives.
 */
public final class TardisCloakClip implements VertexConsumer {
    /** Room for the corners of a quad clipped by two horizontal planes (they leave at most 6). */
    private static final int MAX_CLIPPED = 8;

    private enum Mode { SAMPLE, BAND, ABOVE }

    private final VertexConsumer delegate;
    private final Mode mode;
    /** Kept height range: {@code low <= y <= high}. */
    private final float low;
    private final float high;

    /**
     * Reused scratch state. One instance must not take vertices from two threads at once.
     */
    private final Vert[] quad = {new Vert(), new Vert(), new Vert(), new Vert()};
    private final Vert[] scratchA = newScratch();
    private final Vert[] scratchB = newScratch();
    /** Vertices buffered in quad so far, 0 to 3 between calls. */
    private int count;

    private float chainX;
    private float chainY;
    private float chainZ;
    private float chainU;
    private float chainV;
    private int chainColor = -1;
    private int chainOverlay;
    private int chainLight;
    private boolean chainPos;

    private TardisCloakClip(VertexConsumer delegate, Mode mode, float low, float high) {
        this.delegate = delegate;
        this.mode = mode;
        this.low = low;
        this.high = high;
    }

    /** Measure pass: heights go to the cloak frame, nothing is drawn. */
    public static VertexConsumer sample(VertexConsumer normal) {
        return new TardisCloakClip(normal, Mode.SAMPLE, 0f, 0f);
    }

    /** Keeps what lies between the trailing and the leading plane. */
    public static VertexConsumer band(VertexConsumer normal, TardisCloakFx.Planes planes) {
        return new TardisCloakClip(normal, Mode.BAND,
                Math.min(planes.leading(), planes.trailing()), Math.max(planes.leading(), planes.trailing()));
    }

    /** Keeps what lies above both planes: the part of the shell the sweep has not reached. */
    public static VertexConsumer above(VertexConsumer normal, TardisCloakFx.Planes planes) {
        return new TardisCloakClip(normal, Mode.ABOVE,
                Math.max(planes.leading(), planes.trailing()), Float.POSITIVE_INFINITY);
    }

    private static Vert[] newScratch() {
        Vert[] v = new Vert[MAX_CLIPPED];
        for (int i = 0; i < v.length; i++) {
            v[i] = new Vert();
        }
        return v;
    }

    /**
     * In the chained form a vertex is committed by setNormal, which must be the last call for
     * each vertex.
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
        if (this.chainPos) {
            this.chainPos = false;
            addVertex(this.chainX, this.chainY, this.chainZ, this.chainColor, this.chainU, this.chainV,
                    this.chainOverlay, this.chainLight, normalX, normalY, normalZ);
        }
        return this;
    }

    @Override
    public void addVertex(float x, float y, float z, int color, float u, float v, int packedOverlay, int packedLight,
                          float normalX, float normalY, float normalZ) {
        if (this.mode == Mode.SAMPLE) {
            TardisCloakFx.noteHeight(y);
            return;
        }
        // Input must arrive as quads; every fourth vertex flushes one.
        this.quad[this.count++].set(x, y, z, color, u, v, packedOverlay, packedLight, normalX, normalY, normalZ);
        if (this.count == 4) {
            this.count = 0;
            emitClippedQuad();
        }
    }

    private void emitClippedQuad() {
        boolean allInside = true;
        for (Vert vert : this.quad) {
            if (vert.y < this.low || vert.y > this.high) {
                allInside = false;
                break;
            }
        }
        // A quad wholly inside the kept range is sent unchanged.
        if (allInside) {
            emit(this.quad[0], this.quad[1], this.quad[2], this.quad[3]);
            return;
        }
        int aboveLow = clip(this.quad, 4, this.scratchA, this.low, true);
        int kept = this.high == Float.POSITIVE_INFINITY
                ? copy(this.scratchA, aboveLow, this.scratchB)
                : clip(this.scratchA, aboveLow, this.scratchB, this.high, false);
        // Fan of triangles, each sent as a quad with its last vertex repeated.
        for (int i = 1; i < kept - 1; i++) {
            emit(this.scratchB[0], this.scratchB[i], this.scratchB[i + 1], this.scratchB[i + 1]);
        }
    }

    private static int copy(Vert[] in, int count, Vert[] out) {
        for (int i = 0; i < count; i++) {
            out[i].copy(in[i]);
        }
        return count;
    }

    /**
     * Clips the convex polygon to {@code y >= plane} (keepAbove) or {@code y <= plane}. Fewer than
     * 3 vertices yields 0.
     */
    private static int clip(Vert[] in, int count, Vert[] out, float plane, boolean keepAbove) {
        if (count < 3) {
            return 0;
        }
        int outCount = 0;
        Vert prev = in[count - 1];
        boolean prevIn = inside(prev, plane, keepAbove);
        for (int i = 0; i < count && outCount < out.length; i++) {
            Vert cur = in[i];
            boolean curIn = inside(cur, plane, keepAbove);
            if (prevIn != curIn) {
                intersect(prev, cur, out[outCount++], plane);
            }
            if (curIn && outCount < out.length) {
                out[outCount++].copy(cur);
            }
            prev = cur;
            prevIn = curIn;
        }
        return outCount;
    }

    private static boolean inside(Vert vert, float plane, boolean keepAbove) {
        return keepAbove ? vert.y >= plane : vert.y <= plane;
    }

    private static void intersect(Vert prev, Vert cur, Vert dest, float plane) {
        float denom = cur.y - prev.y;
        // Where the edge crosses the plane; a flat edge takes the midpoint.
        float t = Math.abs(denom) < 1.0e-8F ? 0.5F : (plane - prev.y) / denom;
        dest.x = prev.x + (cur.x - prev.x) * t;
        dest.y = plane;
        dest.z = prev.z + (cur.z - prev.z) * t;
        dest.u = prev.u + (cur.u - prev.u) * t;
        dest.v = prev.v + (cur.v - prev.v) * t;
        dest.nx = prev.nx + (cur.nx - prev.nx) * t;
        dest.ny = prev.ny + (cur.ny - prev.ny) * t;
        dest.nz = prev.nz + (cur.nz - prev.nz) * t;
        // Colour, overlay and light are taken from the nearer end.
        Vert near = t < 0.5F ? prev : cur;
        dest.color = near.color;
        dest.overlay = near.overlay;
        dest.light = near.light;
    }

    private void emit(Vert a, Vert b, Vert c, Vert d) {
        emitVert(a);
        emitVert(b);
        emitVert(c);
        emitVert(d);
    }

    private void emitVert(Vert v) {
        this.delegate.addVertex(v.x, v.y, v.z, v.color, v.u, v.v, v.overlay, v.light, v.nx, v.ny, v.nz);
    }

    private static final class Vert {
        float x;
        float y;
        float z;
        float u;
        float v;
        float nx;
        float ny;
        float nz;
        int color;
        int overlay;
        int light;

        void set(float x, float y, float z, int color, float u, float v, int overlay, int light,
                 float nx, float ny, float nz) {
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

        void copy(Vert o) {
            set(o.x, o.y, o.z, o.color, o.u, o.v, o.overlay, o.light, o.nx, o.ny, o.nz);
        }
    }
}
