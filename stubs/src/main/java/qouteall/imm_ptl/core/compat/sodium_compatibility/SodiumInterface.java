// Stand-in for Immersive Portals' SodiumInterface: the Sodium hooks (none installed here).
package qouteall.imm_ptl.core.compat.sodium_compatibility;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public class SodiumInterface {
    public static Invoker invoker = new Invoker();

    public static class Invoker {
        public boolean isSodiumPresent() {
            return false;
        }

        public Object createNewContext(int renderDistance) {
            return null;
        }

        public void switchContextWithCurrentWorldRenderer(Object context) {
        }

        public void markSpriteActive(TextureAtlasSprite sprite) {
        }

        public void onClientChunkLoaded(ClientLevel world, int x, int z) {
        }

        public void onClientChunkUnloaded(ClientLevel world, int x, int z) {
        }
    }
}
