// Stand-in for Iris's BlockRenderType: named as a map value type by this mod only.
package net.irisshaders.iris.shaderpack.materialmap;

public enum BlockRenderType {
}
