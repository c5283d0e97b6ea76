// Stand-in for Twilight Forest's ClientGameEvents: a mixin target of this mod, no members used.
package twilightforest.client.event;

public class ClientGameEvents {
}
