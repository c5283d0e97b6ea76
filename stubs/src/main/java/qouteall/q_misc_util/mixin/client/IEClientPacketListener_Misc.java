// Stand-in for Immersive Portals' IEClientPacketListener_Misc duck (q_misc_util).
package qouteall.q_misc_util.mixin.client;

import java.util.Set;

public interface IEClientPacketListener_Misc {
    void ip_setLevels(Set<?> levels);
}
