// Stand-in for GeckoLib's GeoQuad: the vertices of one face.
package software.bernie.geckolib.cache.object;

public record GeoQuad(GeoVertex[] vertices) {
}
