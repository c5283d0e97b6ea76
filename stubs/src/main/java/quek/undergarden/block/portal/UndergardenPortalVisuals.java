// Stand-in for the Undergarden's UndergardenPortalVisuals: a mixin target of this mod, no members used.
package quek.undergarden.block.portal;

public class UndergardenPortalVisuals {
}
