// Stand-in for the Undergarden's UndergardenClientEvents: a mixin target of this mod, no members used.
package quek.undergarden.event;

public class UndergardenClientEvents {
}
