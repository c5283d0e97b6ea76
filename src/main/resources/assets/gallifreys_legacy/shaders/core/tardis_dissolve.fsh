#version 150

// The shell dissolves by its phase, which the mod hands in as the vertex colour's alpha: a fragment
// stays while its texel's noise is below the phase.
uniform sampler2D Sampler0;

uniform vec4 ColorModulator;
uniform float FogStart;
uniform float FogEnd;
uniform vec4 FogColor;

in float vertexDistance;
in vec4 vertexColor;
in vec4 lightMapColor;
in vec4 overlayColor;
in vec2 texCoord0;

out vec4 fragColor;

void main() {
    float noise = fract(sin(dot(floor(texCoord0 * 256.0), vec2(12.9898, 78.233))) * 43758.5453);
    if (noise >= vertexColor.a) {
        discard;
    }
    vec4 color = texture(Sampler0, texCoord0) * vec4(vertexColor.rgb, 1.0) * ColorModulator;
    if (color.a < 0.1) {
        discard;
    }
    color.rgb = mix(overlayColor.rgb, color.rgb, overlayColor.a);
    color *= lightMapColor;
    float fog = vertexDistance <= FogStart ? 0.0 : vertexDistance < FogEnd ? smoothstep(FogStart, FogEnd, vertexDistance) : 1.0;
    fragColor = vec4(mix(color.rgb, FogColor.rgb, fog * FogColor.a), color.a);
}
