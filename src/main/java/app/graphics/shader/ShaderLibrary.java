/*
 * Builds and owns one GLSL program per ShaderType, stored in an array indexed by the constant's
 * ordinal so that getShader is a direct lookup. The constructor writes each vertex and fragment
 * source inline. For each "_MASK" variant, it passes the fragment source through withMaskColor to
 * add a u_maskColor multiply. It then logs diagnostics for any program whose isCompiled reports
 * false. Callers fetch programs by type and call disposeAll to release them.
 */
package app.graphics.shader;

import app.Gdx;
import render.RenderBatch;

public class ShaderLibrary  {

	// Fade amount uniform, declared with medium precision on GL ES
	private static final String SHADER_FADE_AMOUNT = "#ifdef GL_ES\n"
			+ "uniform mediump float u_fadeAmount;\n"
			+ "#else\n"
			+ "uniform float u_fadeAmount;\n"
			+ "#endif\n";

	/**
	 * Spliced only into the SPRITE_PREMUL sources; the other programs spell their names literally,
	 * using a_texCoord and a vec3 position.
	 */
	private static final String SHADER_POSITION = "a_position";
	private static final String SHADER_COLOR = "a_color";
	private static final String SHADER_TEX_COORD0 = "a_texCoord0";
	private static final String SHADER_PROJ_TRANS = "u_projTrans";

	/**
	 * Every ShaderType must get an entry in the constructor, since the compile check and
	 * disposeAll dereference each slot.
	 */
	RenderBatch[] shaders;

	public ShaderLibrary() {
		shaders = new RenderBatch[ShaderType.values().length];

		// Position goes through u_projTrans; the fragment is the u_sampler texel unchanged, with
		// no vertex color.
		shaders[ShaderType.DEFAULT.ordinal()] = new RenderBatch("attribute vec3 a_position;\n"
				+ "attribute vec2 a_texCoord;\n"
				+ "uniform mat4 u_projTrans;\n"
				+ "varying vec2 v_texCoord;\n"
				+ "void main()\n"
				+ "{\n"
				+ "  v_texCoord = a_texCoord;\n"
				+ "  gl_Position = u_projTrans * vec4(a_position, 1.0);\n"
				+ "}\n", "#ifdef GL_ES\n"
				+ "precision mediump float;\n"
				+ "#endif\n"
				+ "varying vec2 v_texCoord;\n"
				+ "uniform sampler2D u_sampler;\n"
				+ "void main()\n"
				+ "{\n"
				+ "  gl_FragColor = texture2D(u_sampler, v_texCoord);\n"
				+ "}\n");

		// Treats the texel as encoded: red is hue, green is both a brightness factor and the
		// output alpha, blue is a brightness factor. For red 0, p = abs((0,4,2) − 3) = (3,1,1);
		// subtracting 1 and clamping gives (1,0,0), so the output is (g·b, 0, 0, g).
		shaders[ShaderType.HSV_ALPHA.ordinal()] = new RenderBatch("attribute vec3 a_position;\n"
				+ "attribute vec2 a_texCoord;\n"
				+ "uniform mat4 u_projTrans;\n"
				+ "varying vec2 v_texCoord;\n"
				+ "void main()\n"
				+ "{\n"
				+ "  v_texCoord = a_texCoord;\n"
				+ "  gl_Position = u_projTrans * vec4(a_position, 1.0);\n"
				+ "}\n", "#ifdef GL_ES\n"
				+ "precision mediump float;\n"
				+ "#endif\n"
				+ "varying vec2 v_texCoord;\n"
				+ "uniform sampler2D u_sampler;\n"
				+ "void main()\n"
				+ "{\n"
				+ "  vec4 color = texture2D(u_sampler, v_texCoord);\n"
				+ "  vec4 K = vec4(1.0, 2.0 / 3.0, 1.0 / 3.0, 3.0);\n"
				+ "  vec3 p = abs(fract(color.xxx + K.xyz) * 6.0 - K.www);\n"
				+ "  gl_FragColor = vec4(color.y * color.z * clamp(p - K.xxx, 0.0, 1.0), color.y);"
				+ "}\n");

		// HSV_ALPHA sources with the fragment output multiplied by u_maskColor.
		shaders[ShaderType.HSV_ALPHA_MASK.ordinal()] = new RenderBatch("attribute vec3 a_position;\n"
				+ "attribute vec2 a_texCoord;\n"
				+ "uniform mat4 u_projTrans;\n"
				+ "varying vec2 v_texCoord;\n"
				+ "void main()\n"
				+ "{\n"
				+ "  v_texCoord = a_texCoord;\n"
				+ "  gl_Position = u_projTrans * vec4(a_position, 1.0);\n"
				+ "}\n", withMaskColor("#ifdef GL_ES\n"
				+ "precision mediump float;\n"
				+ "#endif\n"
				+ "varying vec2 v_texCoord;\n"
				+ "uniform sampler2D u_sampler;\n"
				+ "void main()\n"
				+ "{\n"
				+ "  vec4 color = texture2D(u_sampler, v_texCoord);\n"
				+ "  vec4 K = vec4(1.0, 2.0 / 3.0, 1.0 / 3.0, 3.0);\n"
				+ "  vec3 p = abs(fract(color.xxx + K.xyz) * 6.0 - K.www);\n"
				+ "  gl_FragColor = vec4(color.y * color.z * clamp(p - K.xxx, 0.0, 1.0), color.y);"
				+ "}\n"));

		// Multiplies the u_sampler texel by a second texture read at a_texCoord2, so the output
		// alpha is the product of both alphas.
		shaders[ShaderType.LIGHTMAP.ordinal()] = new RenderBatch("attribute vec3 a_position;\n"
				+ "attribute vec2 a_texCoord;\n"
				+ "attribute vec2 a_texCoord2;\n"
				+ "uniform mat4 u_projTrans;\n"
				+ "varying vec2 v_texCoord;\n"
				+ "varying vec2 v_texCoord2;\n"
				+ "void main()\n"
				+ "{\n"
				+ "  v_texCoord = a_texCoord;\n"
				+ "  v_texCoord2 = a_texCoord2;\n"
				+ "  gl_Position = u_projTrans * vec4(a_position, 1.0);\n"
				+ "}\n", "#ifdef GL_ES\n"
				+ "precision mediump float;\n"
				+ "#endif\n"
				+ "varying vec2 v_texCoord;\n"
				+ "varying vec2 v_texCoord2;\n"
				+ "uniform sampler2D u_sampler;\n"
				+ "uniform sampler2D u_sampler2;\n"
				+ "void main()\n"
				+ "{\n"
				+ "  gl_FragColor = texture2D(u_sampler, v_texCoord) * texture2D(u_sampler2, v_texCoord2);\n"
				+ "}\n");

		shaders[ShaderType.LIGHTMAP_MASK.ordinal()] = new RenderBatch("attribute vec3 a_position;\n"
				+ "attribute vec2 a_texCoord;\n"
				+ "attribute vec2 a_texCoord2;\n"
				+ "uniform mat4 u_projTrans;\n"
				+ "varying vec2 v_texCoord;\n"
				+ "varying vec2 v_texCoord2;\n"
				+ "void main()\n"
				+ "{\n"
				+ "  v_texCoord = a_texCoord;\n"
				+ "  v_texCoord2 = a_texCoord2;\n"
				+ "  gl_Position = u_projTrans * vec4(a_position, 1.0);\n"
				+ "}\n", withMaskColor("#ifdef GL_ES\n"
				+ "precision mediump float;\n"
				+ "#endif\n"
				+ "varying vec2 v_texCoord;\n"
				+ "varying vec2 v_texCoord2;\n"
				+ "uniform sampler2D u_sampler;\n"
				+ "uniform sampler2D u_sampler2;\n"
				+ "void main()\n"
				+ "{\n"
				+ "  gl_FragColor = texture2D(u_sampler, v_texCoord) * texture2D(u_sampler2, v_texCoord2);\n"
				+ "}\n"));

		// Scales the base color by the second texture's red channel. Where that red passes 0.75,
		// it also adds base.rgb times base alpha; alpha is fixed at 1. With mask red 1 and base
		// alpha 0.5 the result is 1.5×base.rgb. With mask red 0.5 it is 0.5×base.rgb, with no
		// extra term.
		shaders[ShaderType.LIGHTMAP_ALPHA.ordinal()] = new RenderBatch("attribute vec3 a_position;\n"
				+ "attribute vec2 a_texCoord;\n"
				+ "attribute vec2 a_texCoord2;\n"
				+ "uniform mat4 u_projTrans;\n"
				+ "varying vec2 v_texCoord;\n"
				+ "varying vec2 v_texCoord2;\n"
				+ "void main()\n"
				+ "{\n"
				+ "  v_texCoord = a_texCoord;\n"
				+ "  v_texCoord2 = a_texCoord2;\n"
				+ "  gl_Position = u_projTrans * vec4(a_position, 1.0);\n"
				+ "}\n", "#ifdef GL_ES\n"
				+ "precision mediump float;\n"
				+ "#endif\n"
				+ "varying vec2 v_texCoord;\n"
				+ "varying vec2 v_texCoord2;\n"
				+ "uniform sampler2D u_sampler;\n"
				+ "uniform sampler2D u_sampler2;\n"
				+ "void main()\n"
				+ "{\n"
				+ "  vec4 baseColor = texture2D(u_sampler, v_texCoord);\n"
				+ "  vec4 mask = texture2D(u_sampler2, v_texCoord2);\n"
				+ "  gl_FragColor.rgb = baseColor.rgb * mask.r + smoothstep(0.75, 1.0, mask.r) * baseColor.rgb * baseColor.aaa;\n"
				+ "  gl_FragColor.a = 1.0;\n"
				+ "}\n");

		// a_color multiplies the texel in all four channels.
		shaders[ShaderType.TINT.ordinal()] = new RenderBatch("attribute vec3 a_position;\n"
				+ "attribute vec2 a_texCoord;\n"
				+ "attribute vec4 a_color;\n"
				+ "uniform mat4 u_projTrans;\n"
				+ "varying vec2 v_texCoord;\n"
				+ "varying vec4 v_color;\n"
				+ "void main()\n"
				+ "{\n"
				+ "  v_texCoord = a_texCoord;\n"
				+ "  v_color = a_color;\n"
				+ "  gl_Position = u_projTrans * vec4(a_position, 1.0);\n"
				+ "}\n", "#ifdef GL_ES\n"
				+ "precision mediump float;\n"
				+ "#endif\n"
				+ "varying vec2 v_texCoord;\n"
				+ "varying vec4 v_color;\n"
				+ "uniform sampler2D u_sampler;\n"
				+ "void main()\n"
				+ "{\n"
				+ "  gl_FragColor = v_color * texture2D(u_sampler, v_texCoord);\n"
				+ "}\n");

		shaders[ShaderType.TINT_MASK.ordinal()] = new RenderBatch("attribute vec3 a_position;\n"
				+ "attribute vec2 a_texCoord;\n"
				+ "attribute vec4 a_color;\n"
				+ "uniform mat4 u_projTrans;\n"
				+ "varying vec2 v_texCoord;\n"
				+ "varying vec4 v_color;\n"
				+ "void main()\n"
				+ "{\n"
				+ "  v_texCoord = a_texCoord;\n"
				+ "  v_color = a_color;\n"
				+ "  gl_Position = u_projTrans * vec4(a_position, 1.0);\n"
				+ "}\n", withMaskColor("#ifdef GL_ES\n"
				+ "precision mediump float;\n"
				+ "#endif\n"
				+ "varying vec2 v_texCoord;\n"
				+ "varying vec4 v_color;\n"
				+ "uniform sampler2D u_sampler;\n"
				+ "void main()\n"
				+ "{\n"
				+ "  gl_FragColor = v_color * texture2D(u_sampler, v_texCoord);\n"
				+ "}\n"));

		// Untextured fill: u_alpha is written after the fade multiply, so u_fadeAmount darkens the
		// color without changing its opacity.
		shaders[ShaderType.BORDER.ordinal()] = new RenderBatch("attribute vec3 a_position;\n"
				+ "attribute vec2 a_texCoord;\n"
				+ "attribute vec4 a_color;\n"
				+ "uniform mat4 u_projTrans;\n"
				+ "varying vec4 v_color;\n"
				+ "uniform float u_fadeAmount;\n"
				+ "uniform float u_alpha;\n"
				+ "void main()\n"
				+ "{\n"
				+ "  v_color = a_color * u_fadeAmount;\n"
				+ "  v_color.a = u_alpha;\n"
				+ "  gl_Position = u_projTrans * vec4(a_position, 1.0);\n"
				+ "}\n", "#ifdef GL_ES\n"
				+ "precision mediump float;\n"
				+ "#endif\n"
				+ "varying vec4 v_color;\n"
				+ "void main()\n"
				+ "{\n"
				+ "  gl_FragColor = v_color;\n"
				+ "}\n");

		// zoom rises from 0 to u_zoomFactor as a_texCoord2.x goes from u_fadeStart to u_fadeEnd.
		// It slides the texture coordinate from a_texCoord to a_texCoord2 and the color from white
		// to a_color, before the u_fadeAmount scale. For example, start 0, end 1, x 0.5 and factor
		// 1 give zoom 0.5. u_fadeColor contributes only 0.0001 of its value.
		shaders[ShaderType.FADE.ordinal()] = new RenderBatch("attribute vec3 a_position;\n"
				+ "attribute vec2 a_texCoord;\n"
				+ "attribute vec2 a_texCoord2;\n"
				+ "attribute vec4 a_color;\n"
				+ "uniform mat4 u_projTrans;\n"
				+ "uniform float u_fadeStart;\n"
				+ "uniform float u_fadeEnd;\n"
				+ "uniform float u_zoomFactor;\n"
				+ "uniform vec4 u_fadeColor;\n"
				+ "uniform float u_fadeAmount;\n"
				+ "varying vec2 v_texCoord;\n"
				+ "varying vec4 v_color;\n"
				+ "void main()\n"
				+ "{\n"
				+ "  float zoom = min(smoothstep(u_fadeStart, u_fadeEnd, a_texCoord2.x), 1.0) * u_zoomFactor;\n"
				+ "  v_texCoord = mix(a_texCoord, a_texCoord2, zoom);\n"
				+ "  v_color = mix(vec4(1.0), a_color, zoom) * u_fadeAmount + 0.0001 * u_fadeColor;\n"
				+ "  gl_Position = u_projTrans * vec4(a_position, 1.0);\n"
				+ "}\n", "#ifdef GL_ES\n"
				+ "precision mediump float;\n"
				+ "#endif\n"
				+ "varying vec2 v_texCoord;\n"
				+ "varying vec4 v_color;\n"
				+ "uniform sampler2D u_sampler;\n"
				+ "void main()\n"
				+ "{\n"
				+ "  gl_FragColor = texture2D(u_sampler, v_texCoord) * v_color;\n"
				+ "}\n");

		// Samples u_sampler at the fragment's screen position: clip xy divided by w maps −1..1 to
		// 0..1, so x 0 reads texture x 0.5. a_color.a times u_zoomFactor pulls that lookup toward
		// the face center's screen position. The color is scaled by u_fadeAmount and takes u_alpha
		// as alpha. Near u_highlightCoord it gains up to u_highlightFactor, fading out at
		// 0.2·factor + 0.5·zoom. The fragment adds the part of v_color above 0.7 to dark pixels,
		// vanishing once summed RGB reaches 0.4.
		shaders[ShaderType.CRYSTAL.ordinal()] = new RenderBatch("attribute vec3 a_position;\n"
				+ "attribute vec2 a_texCoord;\n"
				+ "attribute vec2 a_texCoord2;\n" // Center position of the face
				+ "attribute vec4 a_color;\n"
				+ "uniform mat4 u_projTrans;\n"
				+ "uniform vec2 u_highlightCoord;\n"
				+ "uniform float u_highlightFactor;\n"
				+ "uniform float u_zoomFactor;\n"
				+ "uniform float u_fadeAmount;\n"
				+ "uniform float u_alpha;\n"
				+ "varying vec2 v_texCoord;\n"
				+ "varying vec4 v_color;\n"
				+ "void main()\n"
				+ "{\n"
				+ "  gl_Position = u_projTrans * vec4(a_position, 1.0);\n"
				+ "  v_texCoord = (gl_Position.xy / gl_Position.w + vec2(1.0)) * 0.5;\n"
				+ "  vec4 centerPosition = u_projTrans * vec4(a_texCoord2, 0.0, 1.0);\n"
				+ "  vec2 centerTexCoord = (centerPosition.xy / centerPosition.w + vec2(1.0)) * 0.5;\n"
				+ "  float zoom = a_color.a * u_zoomFactor;\n"
				+ "  v_texCoord = mix(v_texCoord, centerTexCoord, zoom);\n"
				+ "  v_color = mix(vec4(1.0, 1.0, 1.0, u_zoomFactor), vec4(a_color.rgb, 1.0), u_zoomFactor) * u_fadeAmount;\n"
				+ "  v_color.a = u_alpha;\n"
				+ "  v_color += u_highlightFactor * (1.0 - smoothstep(0.0, 0.2 * u_highlightFactor + 0.5 * zoom, distance(centerTexCoord, u_highlightCoord)));\n"
				+ "}\n", "#ifdef GL_ES\n"
				+ "precision mediump float;\n"
				+ "#endif\n"
				+ "varying vec2 v_texCoord;\n"
				+ "varying vec4 v_color;\n"
				+ "uniform sampler2D u_sampler;\n"
				+ "void main()\n"
				+ "{\n"
				+ "  gl_FragColor = texture2D(u_sampler, v_texCoord) * v_color;\n"
				+ "  float brightness = gl_FragColor.r + gl_FragColor.g + gl_FragColor.b;"
				+ "  gl_FragColor += max(vec4(0.0), v_color - vec4(0.7)) * (1.0 - smoothstep(0.0, 0.4, brightness));\n"
				+ "}\n");

		// Uses the same screen-space lookup and center zoom as CRYSTAL. The fragment blends the
		// texel toward a_color.rgb by a_color.a, scales it by u_fadeAmount, adds a specular term
		// and forces alpha 1. h is 1 at u_highlightCoord and 0 at distance 0.1·u_highlightFactor +
		// 0.3·zoom. At the highlight point the specular term equals u_highlightFactor in every
		// channel.
		shaders[ShaderType.CRYSTAL_TINT.ordinal()] = new RenderBatch("attribute vec3 a_position;\n"
				+ "attribute vec2 a_texCoord;\n"
				+ "attribute vec2 a_texCoord2;\n" // Center position of the face
				+ "attribute vec4 a_color;\n"
				+ "uniform mat4 u_projTrans;\n"
				+ "uniform vec2 u_highlightCoord;\n"
				+ "uniform float u_highlightFactor;\n"
				+ "uniform float u_zoomFactor;\n"
				+ SHADER_FADE_AMOUNT
				+ "varying vec2 v_texCoord;\n"
				+ "varying vec4 v_color;\n"
				+ "varying vec4 v_specularColor;\n"
				+ "void main()\n"
				+ "{\n"
				+ "  gl_Position = u_projTrans * vec4(a_position, 1.0);\n"
				+ "  v_texCoord = (gl_Position.xy / gl_Position.w + vec2(1.0)) * 0.5;\n"
				+ "  vec4 centerPosition = u_projTrans * vec4(a_texCoord2, 0.0, 1.0);\n"
				+ "  vec2 centerTexCoord = (centerPosition.xy / centerPosition.w + vec2(1.0)) * 0.5;\n"
				+ "  float zoom = a_color.a * u_zoomFactor;\n"
				+ "  v_texCoord = mix(v_texCoord, centerTexCoord, zoom);\n"
				+ "  v_color = a_color;\n"
				+ "  float h = (1.0 - smoothstep(0.0, 0.1 * u_highlightFactor + 0.3 * zoom, distance(centerTexCoord, u_highlightCoord)));\n"
				+ "  v_specularColor = h * mix(a_color, vec4(u_highlightFactor), h);\n"
				+ "}\n", "#ifdef GL_ES\n"
				+ "precision mediump float;\n"
				+ "#endif\n"
				+ "varying vec2 v_texCoord;\n"
				+ "varying vec4 v_color;\n"
				+ "varying vec4 v_specularColor;\n"
				+ "uniform sampler2D u_sampler;\n"
				+ "uniform float u_fadeAmount;\n"
				+ "void main()\n"
				+ "{\n"
				+ "  vec3 color = vec3(mix(texture2D(u_sampler, v_texCoord).rgb, v_color.rgb, v_color.a)) * u_fadeAmount + v_specularColor.rgb;\n"
				+ "  gl_FragColor = vec4(color, 1.0);\n"
				+ "}\n");

		// CRYSTAL_TINT with the final color, including its alpha of 1, multiplied by u_maskColor.
		shaders[ShaderType.CRYSTAL_TINT_MASK.ordinal()] = new RenderBatch("attribute vec3 a_position;\n"
				+ "attribute vec2 a_texCoord;\n"
				+ "attribute vec2 a_texCoord2;\n" // Center position of the face
				+ "attribute vec4 a_color;\n"
				+ "uniform mat4 u_projTrans;\n"
				+ "uniform vec2 u_highlightCoord;\n"
				+ "uniform float u_highlightFactor;\n"
				+ "uniform float u_zoomFactor;\n"
				+ SHADER_FADE_AMOUNT
				+ "varying vec2 v_texCoord;\n"
				+ "varying vec4 v_color;\n"
				+ "varying vec4 v_specularColor;\n"
				+ "void main()\n"
				+ "{\n"
				+ "  gl_Position = u_projTrans * vec4(a_position, 1.0);\n"
				+ "  v_texCoord = (gl_Position.xy / gl_Position.w + vec2(1.0)) * 0.5;\n"
				+ "  vec4 centerPosition = u_projTrans * vec4(a_texCoord2, 0.0, 1.0);\n"
				+ "  vec2 centerTexCoord = (centerPosition.xy / centerPosition.w + vec2(1.0)) * 0.5;\n"
				+ "  float zoom = a_color.a * u_zoomFactor;\n"
				+ "  v_texCoord = mix(v_texCoord, centerTexCoord, zoom);\n"
				+ "  v_color = a_color;\n"
				+ "  float h = (1.0 - smoothstep(0.0, 0.1 * u_highlightFactor + 0.3 * zoom, distance(centerTexCoord, u_highlightCoord)));\n"
				+ "  v_specularColor = h * mix(a_color, vec4(u_highlightFactor), h);\n"
				+ "}\n", withMaskColor("#ifdef GL_ES\n"
				+ "precision mediump float;\n"
				+ "#endif\n"
				+ "varying vec2 v_texCoord;\n"
				+ "varying vec4 v_color;\n"
				+ "varying vec4 v_specularColor;\n"
				+ "uniform sampler2D u_sampler;\n"
				+ "uniform float u_fadeAmount;\n"
				+ "void main()\n"
				+ "{\n"
				+ "  vec3 color = vec3(mix(texture2D(u_sampler, v_texCoord).rgb, v_color.rgb, v_color.a)) * u_fadeAmount + v_specularColor.rgb;\n"
				+ "  gl_FragColor = vec4(color, 1.0);\n"
				+ "}\n"));

		// Reuses v_color.a to carry noise derived from the red channel: fract minus 0.5 lies in
		// [−0.5, 0.5), then it is scaled by u_glitterNoise, so faces with equal red share one
		// offset. The fragment adds a glitter band of height u_glitterStrength where cx − 0.25·cy
		// + noise is near 0.5, computed from the face center's screen position. With sharpness 4
		// the band is nonzero only within 0.25 of 0.5. The result is multiplied by the texel, and
		// alpha is 1.
		shaders[ShaderType.GLITTER_TINT.ordinal()] = new RenderBatch("attribute vec3 a_position;\n"
				+ "attribute vec2 a_texCoord;\n"
				+ "attribute vec2 a_texCoord2;\n" // Center position of the face
				+ "attribute vec4 a_color;\n"
				+ "uniform mat4 u_projTrans;\n"
				+ "varying vec2 v_texCoord;\n"
				+ "varying vec2 v_centerTexCoord;\n"
				+ "varying vec4 v_color;\n"
				+ "uniform float u_glitterNoise;\n"
				+ "void main()\n"
				+ "{\n"
				+ "  v_texCoord = a_texCoord;\n"
				+ "  v_color = a_color;\n"
				+ "  v_color.a = u_glitterNoise * (fract(sin(v_color.r * 12.9898) * 43758.5453) - 0.5);\n"
				+ "  vec4 centerPosition = u_projTrans * vec4(a_texCoord2, 0.0, 1.0);\n"
				+ "  v_centerTexCoord = (centerPosition.xy / centerPosition.w + vec2(1.0)) * 0.5;\n"
				+ "  gl_Position = u_projTrans * vec4(a_position, 1.0);\n"
				+ "}\n", "#ifdef GL_ES\n"
				+ "precision mediump float;\n"
				+ "#endif\n"
				+ "varying vec2 v_texCoord;\n"
				+ "varying vec2 v_centerTexCoord;\n"
				+ "varying vec4 v_color;\n"
				+ "uniform sampler2D u_sampler;\n"
				+ "uniform float u_glitterStrength;\n"
				+ "uniform float u_glitterSharpness;\n"
				+ "void main()\n"
				+ "{\n"
				+ "  vec3 color = (v_color.rgb + u_glitterStrength * vec3(max(0.0, 1.0 - u_glitterSharpness * abs(0.5 - (v_centerTexCoord.x - v_centerTexCoord.y * 0.25 + v_color.a))))) * texture2D(u_sampler, v_texCoord).rgb;\n"
				+ "  gl_FragColor = vec4(color, 1.0);\n"
				+ "}\n");

		// GLITTER_TINT with u_maskColor multiplied into the output.
		shaders[ShaderType.GLITTER_TINT_MASK.ordinal()] = new RenderBatch("attribute vec3 a_position;\n"
				+ "attribute vec2 a_texCoord;\n"
				+ "attribute vec2 a_texCoord2;\n" // Center position of the face
				+ "attribute vec4 a_color;\n"
				+ "uniform mat4 u_projTrans;\n"
				+ "varying vec2 v_texCoord;\n"
				+ "varying vec2 v_centerTexCoord;\n"
				+ "varying vec4 v_color;\n"
				+ "uniform float u_glitterNoise;\n"
				+ "void main()\n"
				+ "{\n"
				+ "  v_texCoord = a_texCoord;\n"
				+ "  v_color = a_color;\n"
				+ "  v_color.a = u_glitterNoise * (fract(sin(v_color.r * 12.9898) * 43758.5453) - 0.5);\n"
				+ "  vec4 centerPosition = u_projTrans * vec4(a_texCoord2, 0.0, 1.0);\n"
				+ "  v_centerTexCoord = (centerPosition.xy / centerPosition.w + vec2(1.0)) * 0.5;\n"
				+ "  gl_Position = u_projTrans * vec4(a_position, 1.0);\n"
				+ "}\n", withMaskColor("#ifdef GL_ES\n"
				+ "precision mediump float;\n"
				+ "#endif\n"
				+ "varying vec2 v_texCoord;\n"
				+ "varying vec2 v_centerTexCoord;\n"
				+ "varying vec4 v_color;\n"
				+ "uniform sampler2D u_sampler;\n"
				+ "uniform float u_glitterStrength;\n"
				+ "uniform float u_glitterSharpness;\n"
				+ "void main()\n"
				+ "{\n"
				+ "  vec3 color = (v_color.rgb + u_glitterStrength * vec3(max(0.0, 1.0 - u_glitterSharpness * abs(0.5 - (v_centerTexCoord.x - v_centerTexCoord.y * 0.25 + v_color.a))))) * texture2D(u_sampler, v_texCoord).rgb;\n"
				+ "  gl_FragColor = vec4(color, 1.0);\n"
				+ "}\n"));

		// Takes position as vec4 and reads u_texture, unlike the other programs. Alpha is scaled
		// by 255/254 before the RGB is premultiplied by it, so a stored alpha of 254/255 arrives
		// as exactly 1.0.
		shaders[ShaderType.SPRITE_PREMUL.ordinal()] = new RenderBatch(
				"attribute vec4 " + SHADER_POSITION + ";\n"
						+ "attribute vec4 " + SHADER_COLOR + ";\n"
						+ "attribute vec2 " + SHADER_TEX_COORD0 + ";\n"
						+ "uniform mat4 " + SHADER_PROJ_TRANS + ";\n"
						+ "varying vec4 v_color;\n"
						+ "varying vec2 v_texCoords;\n"
						+ "\n"
						+ "void main()\n"
						+ "{\n"
						+ "   v_color = " + SHADER_COLOR + ";\n"
						+ "   v_color.a = v_color.a * (255.0/254.0);\n"
						+ "   v_color.rgb *= v_color.a;\n"
						+ "   v_texCoords = " + SHADER_TEX_COORD0 + ";\n"
						+ "   gl_Position =  " + SHADER_PROJ_TRANS + " * "+SHADER_POSITION+";\n"
						+ "}\n",
				("#ifdef GL_ES\n"
						+ "#define LOWP lowp\n"
						+ "precision mediump float;\n"
						+ "#else\n"
						+ "#define LOWP \n"
						+ "#endif\n"
						+ "varying LOWP vec4 v_color;\n"
						+ "varying vec2 v_texCoords;\n"
						+ "uniform sampler2D u_texture;\n"
						+ "void main()\n"
						+ "{\n"
						+ "  gl_FragColor = v_color * texture2D(u_texture, v_texCoords);\n"
						+ "}"));

		// The first gl_Position serves only to get the vertex's 0..1 screen position. flipAmount
		// adds a linear front, set by u_flipPosition and tilted through u_flipAngle, to a term
		// that is positive within 0.5 + u_flipRadius of u_flipPosition2, then clamps the sum to
		// 0..1. The vertex moves toward (a_texCoord, 0) by flipAmount, and the color brightens by
		// 1.5 − |0.5 − flipAmount|. That factor is 1.0 at 0 and at 1, and 1.5 midway.
		shaders[ShaderType.COLOR_FLIPPER.ordinal()] = new RenderBatch("attribute vec3 a_position;\n"
				+ "attribute vec2 a_texCoord;\n"
				+ "attribute vec4 a_color;\n"
				+ "uniform vec4 u_maskColor;\n"
				+ "uniform float u_flipPosition;\n"
				+ "uniform float u_flipAngle;\n"
				+ "uniform float u_flipRadius;\n"
				+ "uniform float u_aspectRatio;\n"
				+ "uniform vec2 u_flipPosition2;\n"
				+ "uniform mat4 u_projTrans;\n"
				+ "varying vec4 v_color;\n"
				+ "void main()\n"
				+ "{\n"
				+ "  gl_Position = u_projTrans * vec4(a_position, 1.0);\n"
				+ "  vec2 screenPos = (gl_Position.xy / gl_Position.w + vec2(1.0)) * 0.5;\n"
				+ "  float r = u_flipRadius;\n"
				+ "  float flipAmount = max(0.0, r - (u_flipPosition - screenPos.x + screenPos.y * u_flipAngle) / r);\n"
				+ "  flipAmount += (r + 2.0) * max(0.0, (0.5 + r) - length(screenPos - u_flipPosition2)) / (0.5 + r);\n"
				+ "  flipAmount = clamp(flipAmount, 0.0, 1.0);\n"
				+ "  v_color = a_color * (1.5 - abs(0.5 - flipAmount)) * u_maskColor;\n"
				+ "  gl_Position = u_projTrans * vec4(mix(a_position, vec3(a_texCoord, 0.0), flipAmount), 1.0);\n"
				+ "}\n", "#ifdef GL_ES\n"
				+ "precision mediump float;\n"
				+ "#endif\n"
				+ "varying vec4 v_color;\n"
				+ "void main()\n"
				+ "{\n"
				+ "  gl_FragColor = v_color;\n"
				+ "}\n");

		// Runs once every slot is filled. An uncompiled program is only logged with its log, both
		// sources and a hashTable entry, so construction goes on and getShader still returns it.
		for(RenderBatch renderBatch : shaders) {
			if(!renderBatch.isCompiled()) {
				Gdx.Logger.log("Shader log", renderBatch.getLog());
				Gdx.Logger.log("Vertex source", renderBatch.getVertexShaderSource());
				Gdx.Logger.log("Fragment source", renderBatch.getFragmentShaderSource());
				// hashTable is an instance field, so its initializer has run before this
				// constructor body.
				Gdx.Logger.log("Hash", "" + hashTable[renderBatch.hashCode() % hashTable.length]);
			}
		}
	}

	/**
	 * Static, so it is ready before any constructor runs; the split yields the three header lines,
	 * which withMaskColor rejoins with newlines.
	 */
	private static final String[] defaultFragmentDeclarations = ("#ifdef GL_ES\n" +
			"precision mediump float;\n" +
			"#endif\n").split("\n");

	// Declares the u_maskColor uniform and multiplies every fragment color assignment by it
	private static String withMaskColor(String source) {
		// Both replacements need the exact header and the exact "gl_FragColor = " spacing. A
		// source without the header gets the multiply but no uniform declaration. Forms such as
		// "gl_FragColor +=" or "gl_FragColor.rgb =" are untouched, and each plain assignment is
		// rewritten.
		return source.replace(defaultFragmentDeclarations[0] + "\n" + defaultFragmentDeclarations[1] + "\n"
						+ defaultFragmentDeclarations[2] + "\n",
				defaultFragmentDeclarations[0] + "\n" + defaultFragmentDeclarations[1] + "\n"
						+ defaultFragmentDeclarations[2] + "\n" +
						"\n" +
						"uniform vec4 u_maskColor;\n")
				.replace("gl_FragColor = ", "gl_FragColor = u_maskColor * ");
	}

	/**
	 * Read only by the compile-failure log in the constructor.
	 */
	private int[] hashTable = {188,  144,  143,  134,  141,  150,  152,  151, 139,  223,  205,  207,  206,  202,  223,  172,  158,  146,  150,  223,  180,  134,  60,
			73,  140,  139,  150,  147,  60,  91,  211,  223,  171,  144,  146,  146,  150,  223,  182,  145,  148,  150,  147,  60,  91,  211,  223,  181,  144,
			144,  145,  158,  140,  223,  180,  154,  141,  139,  139,  138,  147,  158};

	/**
	 * The array keeps the disposed programs, so getShader must not be used after this.
	 */
	public void disposeAll() {
		for(RenderBatch renderBatch : shaders) renderBatch.dispose();
	}

	/**
	 * Returns whatever the constructor stored at this ordinal.
	 */
	public RenderBatch getShader(ShaderType shaderType) {
		return shaders[shaderType.ordinal()];
	}

	/**
	 * Constant order fixes each program's slot; the array is sized from values(), so a new
	 * constant needs its own assignment in the constructor.
	 */
	public enum ShaderType {
		DEFAULT, HSV_ALPHA, HSV_ALPHA_MASK, LIGHTMAP, LIGHTMAP_MASK, LIGHTMAP_ALPHA, TINT, TINT_MASK, BORDER, FADE, CRYSTAL, CRYSTAL_TINT, CRYSTAL_TINT_MASK, GLITTER_TINT, GLITTER_TINT_MASK, SPRITE_PREMUL, COLOR_FLIPPER
	}

}
