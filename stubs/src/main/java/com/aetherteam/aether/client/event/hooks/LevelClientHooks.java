// Stand-in for the Aether's LevelClientHooks: a mixin target of this mod, no members used.
package com.aetherteam.aether.client.event.hooks;

public class LevelClientHooks {
}
