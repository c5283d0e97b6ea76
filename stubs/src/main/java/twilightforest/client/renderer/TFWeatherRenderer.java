// Stand-in for Twilight Forest's TFWeatherRenderer: a mixin target of this mod, no members used.
package twilightforest.client.renderer;

public class TFWeatherRenderer {
}
