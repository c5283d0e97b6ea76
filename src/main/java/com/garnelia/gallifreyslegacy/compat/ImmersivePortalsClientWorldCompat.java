package com.garnelia.gallifreyslegacy.compat;

import com.garnelia.gallifreyslegacy.compat.flywheel.ImmersivePortalsFlywheelCompat;
import com.garnelia.gallifreyslegacy.compat.portalclip.ImmersivePortalsClipCompat;
import com.garnelia.gallifreyslegacy.compat.sodium.ImmersivePortalsSodiumCompat;

/**
 * True when Immersive Portals is loaded and either the Flywheel or the Sodium compat layer is active.
 */
public final class ImmersivePortalsClientWorldCompat {
	private ImmersivePortalsClientWorldCompat() {
	}

	/**
	 * False whenever Immersive Portals is absent, even if the Flywheel or Sodium layer reports
	 * active.
	 */
	public static boolean isActive() {
		return ImmersivePortalsClipCompat.isImmersivePortalsLoaded()
				&& (ImmersivePortalsFlywheelCompat.isActive()
				|| ImmersivePortalsSodiumCompat.isActive());
	}
}
