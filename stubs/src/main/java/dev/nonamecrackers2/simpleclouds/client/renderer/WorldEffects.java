// Stand-in for Simple Clouds' WorldEffects: only the field this mod's mixin shadows by name.
package dev.nonamecrackers2.simpleclouds.client.renderer;

public class WorldEffects {
    private float storminessAtCamera;
}
