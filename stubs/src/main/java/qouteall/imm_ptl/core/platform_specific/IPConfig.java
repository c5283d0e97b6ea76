// Stand-in for Immersive Portals' IPConfig: the config flags the mod reads and writes by name.
package qouteall.imm_ptl.core.platform_specific;

public class IPConfig {
    private static final IPConfig CONFIG = new IPConfig();

    public boolean enableCrossPortalInteraction = true;
    public boolean visibilityPrediction = true;
    public boolean reducedPortalRendering;
    public boolean lagAttackProof = true;
    public boolean enableClientPerformanceAdjustment = true;
    public boolean compatibilityRenderMode;

    public static IPConfig getConfig() {
        return CONFIG;
    }

    public void onConfigChanged() {
    }
}
