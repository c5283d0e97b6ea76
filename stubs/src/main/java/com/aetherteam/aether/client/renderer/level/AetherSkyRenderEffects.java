// Stand-in for the Aether's AetherSkyRenderEffects: a mixin target of this mod, no members used.
package com.aetherteam.aether.client.renderer.level;

public class AetherSkyRenderEffects {
}
