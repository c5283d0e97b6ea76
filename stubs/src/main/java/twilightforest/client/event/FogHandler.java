// Stand-in for Twilight Forest's FogHandler: a mixin target of this mod, no members used.
package twilightforest.client.event;

public class FogHandler {
}
