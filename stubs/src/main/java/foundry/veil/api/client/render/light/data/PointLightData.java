// Stand-in for Veil's PointLightData: a plain holder of the values this mod sets and reads back; draws nothing.
package foundry.veil.api.client.render.light.data;

import foundry.veil.api.client.registry.LightTypeRegistry;

public class PointLightData implements LightData {
    private double x, y, z;
    private float radius, red, green, blue;

    @Override
    public LightTypeRegistry.LightType<?> getType() {
        return null;
    }

    public void setPosition(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public void setRadius(float radius) { this.radius = radius; }

    public void setColor(float red, float green, float blue) { this.red = red; this.green = green; this.blue = blue; }

    public void setBrightness(float brightness) {}
}
