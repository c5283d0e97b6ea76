#version 150

// The cloaked shell: the scene behind it (Sampler0, read at the fragment's screen position, bent by
// the shell's texture) in the shell's shape (Sampler1), faded by the alpha the mod sets.
uniform sampler2D Sampler0;
uniform sampler2D Sampler1;

uniform vec4 ColorModulator;
uniform vec2 ScreenSize;
uniform float RefractAmount;

in vec4 vertexColor;
in vec2 texCoord0;

out vec4 fragColor;

void main() {
    vec4 shell = texture(Sampler1, texCoord0);
    vec2 bend = (shell.rg - 0.5) * RefractAmount;
    vec3 scene = texture(Sampler0, gl_FragCoord.xy / ScreenSize + bend).rgb;
    fragColor = vec4(scene, shell.a * vertexColor.a) * ColorModulator;
}
