/*
 * Lets one door-leaf portal render widened so that it also covers its matching sibling leaf, and
 * then skips the sibling's own pass for the rest of the frame. Each portal render is bracketed by
 * enter and exit, which share a static stack of frames. enter returns false for portals that are
 * already covered or whose piloted door holds the eye; otherwise it may widen the portal.
 * noteContentDrawn flags the current frame, and exit restores the saved geometry and, if content
 * was drawn, marks the sibling as covered. All state is reset whenever RenderStates.frameIndex
 * changes.
 */
package com.garnelia.gallifreyslegacy.compat.portalclip;

import com.garnelia.gallifreyslegacy.client.ClientTardisPortals;
import com.garnelia.gallifreyslegacy.client.DoorwayFlightGuard;
import com.garnelia.gallifreyslegacy.portal.TardisPortalManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.render.context_management.PortalRendering;
import qouteall.imm_ptl.core.render.context_management.RenderStates;

/**
 * Widens a door leaf portal over its matching sibling leaf so the pair renders as one pass;
 * the sibling is then skipped for the rest of the frame.
 */
public final class DoorwayLeafSpan {

    /**
     * Largest distance, in blocks along the normal, at which the two leaves still count as one
     * plane.
     */
    private static final double COPLANAR = 0.12;
    /**
     * Largest offset across the merge axis before the leaves count as misaligned.
     */
    private static final double ALIGNED = 0.15;
    /**
     * Largest gap between leaf edges along the merge axis; also the allowed mismatch between
     * destination offsets.
     */
    private static final double SEAM = 0.2;
    /** Widest merged span; anything larger stays separate. */
    private static final double MAX_SPAN = 8.0;

    /**
     * One Frame for each enter not yet matched by exit, with the innermost on top.
     */
    private static final ArrayDeque<Frame> STACK = new ArrayDeque<>();
    /**
     * Siblings already drawn by a widened pass this frame, matched by identity.
     */
    private static final ArrayList<Portal> COVERED = new ArrayList<>();
    /**
     * Frame index that STACK and COVERED belong to; MIN_VALUE forces a reset on the first enter.
     */
    private static int frame = Integer.MIN_VALUE;

    private DoorwayLeafSpan() {
    }

    /**
     * Pushes exactly one frame on every call, even when it returns false, so every enter needs a
     * matching exit; false means skip this portal.
     */
    public static boolean enter(@Nullable Portal portal) {
        recoverIfNewFrame();
        if (portal != null && covered(portal)) {
            STACK.push(Frame.plain());
            return false;
        }
        if (portal != null && DoorwayFlightGuard.eyeIsInsidePilotedDoor(portal)) {
            STACK.push(Frame.plain());
            return false;
        }
        // A null portal gets a plain frame and still renders.
        Frame widened = portal == null ? null : tryWiden(portal);
        STACK.push(widened != null ? widened : Frame.plain());
        return true;
    }

    /** Marks the current frame as having actually drawn content. */
    public static void noteContentDrawn() {
        Frame top = STACK.peek();
        if (top != null) {
            top.drew = true;
        }
    }

    /**
     * An empty stack is ignored, which happens when recoverIfNewFrame has already drained it.
     */
    public static void exit() {
        if (STACK.isEmpty()) {
            return;
        }
        Frame frame = STACK.pop();
        // The sibling is hidden only if the widened pass really drew something, so an empty pass
        // never suppresses it.
        if (frame.drew && frame.sibling != null && frame.sibling.isAlive()) {
            COVERED.add(frame.sibling);
        }
        if (frame.saved != null) {
            frame.saved.restore();
        }
    }

    /**
     * True when the portal has the same doorway role and TARDIS as the outer portal
     * currently being rendered.
     */
    public static boolean repeatsOpenDoorway(@Nullable Portal portal) {
        // Tags whose roleOf is -1 never match, and both tags must yield the same non-null TARDIS
        // id.
        if (portal == null || !PortalRendering.isRendering()) {
            return false;
        }
        Portal outer = PortalRendering.getRenderingPortal();
        if (outer == null || outer == portal) {
            return false;
        }
        int role = roleOf(portal.portalTag);
        if (role < 0 || role != roleOf(outer.portalTag)) {
            return false;
        }
        UUID id = TardisPortalManager.tardisIdFromPortalTag(portal.portalTag);
        UUID outerId = TardisPortalManager.tardisIdFromPortalTag(outer.portalTag);
        return id != null && id.equals(outerId);
    }

    /**
     * Frames left over from a frame whose exits never ran get their geometry restored here, so no
     * portal stays widened.
     */
    private static void recoverIfNewFrame() {
        int now = RenderStates.frameIndex;
        if (now == frame) {
            return;
        }
        frame = now;
        while (!STACK.isEmpty()) {
            Frame stuck = STACK.pop();
            if (stuck.saved != null) {
                stuck.saved.restore();
            }
        }
        COVERED.clear();
    }

    private static boolean covered(Portal portal) {
        for (int i = 0; i < COVERED.size(); i++) {
            if (COVERED.get(i) == portal) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    private static Frame tryWiden(Portal portal) {
        if (portal.level() == null) {
            return null;
        }
        int role = roleOf(portal.portalTag);
        if (role < 0) {
            return null;
        }
        UUID id = TardisPortalManager.tardisIdFromPortalTag(portal.portalTag);
        if (id == null) {
            return null;
        }
        // Axes are normalized so that dot products below give distances in blocks; a degenerate
        // axis aborts.
        Vec3 axisW = unit(portal.getAxisW());
        Vec3 axisH = unit(portal.getAxisH());
        Vec3 normal = unit(portal.getNormal());
        if (axisW == null || axisH == null || normal == null) {
            return null;
        }
        ResourceKey<Level> destDim = portal.getDestDim();
        if (destDim == null) {
            return null;
        }

        Portal sibling = nearestLeaf(portal, id, role, axisW, axisH, normal, destDim);
        if (sibling == null) {
            return null;
        }
        if (DoorwayFlightGuard.eyeIsInsidePilotedDoor(sibling)) {
            return null;
        }

        Vec3 delta = sibling.getOriginPos().subtract(portal.getOriginPos());
        double alongW = delta.dot(axisW);
        double alongH = delta.dot(axisH);
        if (Math.abs(delta.dot(normal)) > COPLANAR) {
            return null;
        }
        // The merge axis is the larger offset component; for example, alongW 1.0 and alongH 0.05
        // picks width, and 0.05 passes ALIGNED.
        boolean alongWidth = Math.abs(alongW) >= Math.abs(alongH);
        if (Math.abs(alongWidth ? alongH : alongW) > ALIGNED) {
            return null;
        }

        Vec3 axis = alongWidth ? axisW : axisH;
        double along = alongWidth ? alongW : alongH;
        double extent = alongWidth ? portal.getWidth() : portal.getHeight();
        double siblingExtent = alongWidth ? sibling.getWidth() : sibling.getHeight();

        // Traced with extent 1, along 1 and siblingExtent 1: the leaves span -0.5..0.5 and
        // 0.5..1.5, so min is -0.5, max is 1.5, gap is 0 and span is 2. A negative gap means the
        // leaves overlap.
        double min = Math.min(-extent * 0.5, along - siblingExtent * 0.5);
        double max = Math.max(extent * 0.5, along + siblingExtent * 0.5);
        double gap = Math.max(-extent * 0.5, along - siblingExtent * 0.5)
                - Math.min(extent * 0.5, along + siblingExtent * 0.5);
        if (gap > SEAM) {
            return null;
        }
        double span = max - min;
        // The sibling must add more than 1e-3 of coverage, and the total span must not exceed
        // MAX_SPAN.
        if (span <= extent + 1e-3 || span > MAX_SPAN) {
            return null;
        }

        // The sibling's destination must sit at the same transformed offset, so the widened view
        // lines up with what the sibling would show.
        Vec3 expectedDest = portal.transformLocalVec(delta);
        Vec3 actualDest = sibling.getDestPos().subtract(portal.getDestPos());
        if (expectedDest.distanceToSqr(actualDest) > SEAM * SEAM) {
            return null;
        }

        // The centre moves to the interval midpoint, 0.5 in the example above; the destination
        // moves by the same offset transformed, keeping the origin-to-destination mapping intact.
        double shift = (min + max) * 0.5;
        Vec3 originShift = axis.scale(shift);
        // Captured before any setter runs, so restore brings back the unwidened geometry.
        Saved saved = Saved.capture(portal);
        portal.setDestination(portal.getDestPos().add(portal.transformLocalVec(originShift)));
        portal.setOriginPos(portal.getOriginPos().add(originShift));
        if (alongWidth) {
            portal.setWidth(span);
        } else {
            portal.setHeight(span);
        }
        return new Frame(saved, sibling);
    }

    @Nullable
    private static Portal nearestLeaf(
            Portal portal,
            UUID id,
            int role,
            Vec3 axisW,
            Vec3 axisH,
            Vec3 normal,
            ResourceKey<Level> destDim) {
        // Single-element arrays let the lambda update the running best.
        final Portal[] best = {null};
        final double[] bestDist = {Double.POSITIVE_INFINITY};
        ClientTardisPortals.forEach(portal.level(), other -> {
            // Candidates must share role, TARDIS id, destination dimension, near-equal scale and
            // size, and near-parallel axes; the one whose origin is nearest wins.
            if (other == portal || !other.isAlive() || covered(other)) {
                return;
            }
            if (roleOf(other.portalTag) != role) {
                return;
            }
            UUID otherId = TardisPortalManager.tardisIdFromPortalTag(other.portalTag);
            if (!id.equals(otherId)) {
                return;
            }
            if (!destDim.equals(other.getDestDim())) {
                return;
            }
            if (Math.abs(other.getScale() - portal.getScale()) > 0.02) {
                return;
            }
            if (Math.abs(other.getHeight() - portal.getHeight()) > 0.25) {
                return;
            }
            if (Math.abs(other.getWidth() - portal.getWidth()) > 0.25) {
                return;
            }
            Vec3 otherW = unit(other.getAxisW());
            Vec3 otherH = unit(other.getAxisH());
            Vec3 otherN = unit(other.getNormal());
            if (otherW == null || otherH == null || otherN == null) {
                return;
            }
            if (otherW.dot(axisW) < 0.95 || otherH.dot(axisH) < 0.95 || otherN.dot(normal) < 0.95) {
                return;
            }
            double dist = other.getOriginPos().distanceToSqr(portal.getOriginPos());
            if (dist < bestDist[0]) {
                bestDist[0] = dist;
                best[0] = other;
            }
        });
        return best[0];
    }

    @Nullable
    private static Vec3 unit(@Nullable Vec3 vec) {
        // A squared length under 1e-8 counts as zero, which avoids normalizing a degenerate
        // vector.
        if (vec == null || vec.lengthSqr() < 1.0E-8) {
            return null;
        }
        return vec.normalize();
    }

    /**
     * Returns -1 for tags without the mod prefix and for scanner tags; a vestibule gives 1 or, as
     * a leaf, 4; an entry gives 2 or 5; any other leaf gives 3; anything else gives -1.
     */
    private static int roleOf(@Nullable String tag) {
        if (tag == null || !tag.startsWith("gallifreys_legacy:") || tag.contains(":scanner:")) {
            return -1;
        }
        boolean leaf = tag.endsWith(":left") || tag.endsWith(":right")
                || tag.contains(":left:") || tag.contains(":right:");
        if (tag.endsWith(":vestibule")) {
            return leaf ? 4 : 1;
        }
        if (tag.endsWith(":entry")) {
            return leaf ? 5 : 2;
        }
        return leaf ? 3 : -1;
    }

    private static final class Frame {
        @Nullable
        final Saved saved;
        @Nullable
        final Portal sibling;
        /**
         * Set by noteContentDrawn while this frame is on top.
         */
        boolean drew;

        private Frame(@Nullable Saved saved, @Nullable Portal sibling) {
            this.saved = saved;
            this.sibling = sibling;
        }

        static Frame plain() {
            return new Frame(null, null);
        }
    }

    private record Saved(Portal portal, Vec3 origin, Vec3 dest, double width, double height) {
        static Saved capture(Portal portal) {
            return new Saved(
                    portal,
                    portal.getOriginPos(),
                    portal.getDestPos(),
                    portal.getWidth(),
                    portal.getHeight());
        }

        /**
         * A dead portal is left untouched.
         */
        void restore() {
            if (!portal.isAlive()) {
                return;
            }
            portal.setDestination(dest);
            portal.setOriginPos(origin);
            portal.setWidth(width);
            portal.setHeight(height);
        }
    }
}
