// Stand-in for Immersive Portals' default portal animation: its duration, kept and never played.
package qouteall.imm_ptl.core.portal.animation;

public class DefaultPortalAnimation {
    public int durationTicks = 10;

    public void setDisableUntil(long gameTime) {
    }
}
