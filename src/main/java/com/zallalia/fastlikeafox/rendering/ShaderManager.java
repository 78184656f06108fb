/*
 * Builds and owns the GLSL shader programs that a libGDX renderer draws with. The constructor
 * compiles one ShaderProgram for each ShaderType from the constant vertex and fragment sources and
 * stores it at that value's ordinal. A program that fails to compile is logged rather than thrown.
 * Every _MASK variant is made at construction by passing an unmasked fragment source through
 * addMask. Callers fetch programs with getShader and call dispose once to release them all.
 */
package com.zallalia.fastlikeafox.rendering;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;

public class ShaderManager
{
  /**
   * Indexed by ShaderType ordinal, so its length and slot order follow the enum.
   */
  ShaderProgram[] mShaders;
  /**
   * Read only when a program fails to compile, to add one entry to the error log.
   */
  private int[] hashTab;

  // Declares a u_maskColor uniform and multiplies every gl_FragColor assignment by it
  private static String addMask(String src)
  {
    // Both replacements are plain text matches. The uniform is inserted only if the source
    // contains mFragmentHeader exactly. Only assignments written exactly as "gl_FragColor = " are
    // scaled, so forms such as gl_FragColor.rgb = or gl_FragColor += stay unmasked. Sources that
    // spell the header as a literal still match, because the literal is identical.
    return src.replace(mFragmentHeader, mFragmentHeader + "\nuniform vec4 u_maskColor;\n").replace("gl_FragColor = ", "gl_FragColor = u_maskColor * ");
  }

  static final String mVertexHeader = "";
  /**
   * GL ES fragment shaders have no default float precision, so fragment sources declare one.
   * Desktop GLSL skips it through the GL_ES guard.
   */
  static final String mFragmentHeader = "#ifdef GL_ES\nprecision mediump float;\n#endif\n";

  static final String mFragmentShader = mFragmentHeader + "varying vec2 v_texCoord;\nuniform sampler2D u_sampler;\nvoid main()\n{\n"
          + "  gl_FragColor = texture2D(u_sampler, v_texCoord);\n}\n";

  /**
   * Treats the texel as hue in x, saturation in y and value in z. Example: for hue 0, p is
   * (3,1,1), and clamp(p - 1) gives pure red (1,0,0). Unlike a standard HSV conversion, the result
   * is scaled by both saturation and value, and saturation also becomes the output alpha.
   */
  static final String mFragmentShaderHSV = mFragmentHeader + "varying vec2 v_texCoord;\nuniform sampler2D u_sampler;\nvoid main()\n{\n  vec4 color = texture2D(u_sampler, v_texCoord);\n"
          + "  vec4 K = vec4(1.0, 2.0 / 3.0, 1.0 / 3.0, 3.0);\n  vec3 p = abs(fract(color.xxx + K.xyz) * 6.0 - K.www);\n"
          + "  gl_FragColor = vec4(color.y * color.z * clamp(p - K.xxx, 0.0, 1.0), color.y);}\n";

  /**
   * Passes the per-vertex color through so the tint fragment shader can multiply it with the
   * texel.
   */
  static final String mTintVertexShader = mVertexHeader + "attribute vec3 a_position;\nattribute vec2 a_texCoord;\nattribute vec4 a_color;\nuniform mat4 u_projTrans;\n"
          + "varying vec2 v_texCoord;\nvarying vec4 v_color;\nvoid main()\n{\n  v_texCoord = a_texCoord;\n  v_color = a_color;\n  gl_Position = u_projTrans * vec4(a_position, 1.0);\n}\n";
  static final String mVertexShader = mVertexHeader + "attribute vec3 a_position;\nattribute vec2 a_texCoord;\nuniform mat4 u_projTrans;\n"
          + "varying vec2 v_texCoord;\nvoid main()\n{\n  v_texCoord = a_texCoord;\n  gl_Position = u_projTrans * vec4(a_position, 1.0);\n}\n";
  /**
   * Scales alpha by 255/254, so an input alpha of 254/255 reaches 1.0. It then multiplies rgb by
   * alpha, giving premultiplied color. The attribute and uniform names follow libGDX SpriteBatch
   * conventions.
   */
  final static String mSpritePremulVertexShader = "attribute vec4 a_position;\n" + "attribute vec4 a_color;\n" + "attribute vec2 a_texCoord0;\n"
          + "uniform mat4 u_projTrans;\n" + "varying vec4 v_color;\n" + "varying vec2 v_texCoords;\n" + "\n" + "void main()\n" + "{\n" + "   v_color = a_color;\n"
          + "   v_color.a = v_color.a * (255.0/254.0);\n" + "   v_color.rgb *= v_color.a;\n" + "   v_texCoords = a_texCoord0;\n"
          + "   gl_Position =  u_projTrans * a_position;\n" + "}\n";
  /**
   * The second coordinate set is used by the lightmap fragment shaders to sample u_sampler2.
   */
  static final String mLightmapVertexShader = mVertexHeader + "attribute vec3 a_position;\nattribute vec2 a_texCoord;\nattribute vec2 a_texCoord2;\n"
          + "uniform mat4 u_projTrans;\nvarying vec2 v_texCoord;\nvarying vec2 v_texCoord2;\nvoid main()\n{\n"
          + "  v_texCoord = a_texCoord;\n  v_texCoord2 = a_texCoord2;\n  gl_Position = u_projTrans * vec4(a_position, 1.0);\n}\n";
  static final String mColorFragmentShader = "#ifdef GL_ES\nprecision mediump float;\n#endif\nvarying vec4 v_color;\nvoid main()\n{\n  gl_FragColor = v_color;\n}\n";
  static final String mTintFragmentShader = "#ifdef GL_ES\nprecision mediump float;\n#endif\nvarying vec2 v_texCoord;\nvarying vec4 v_color;\nuniform sampler2D u_sampler;\n"
          + "void main()\n{\n  gl_FragColor = v_color * texture2D(u_sampler, v_texCoord);\n}\n";
  /**
   * The output color is the vertex color plus a glitter band, multiplied by the texel, with alpha
   * forced to 1. The band is 1 - sharpness * |0.5 - t|, where t is centerX - 0.25 * centerY plus
   * the noise carried in v_color.a. Example: with sharpness 4, t = 0.5 gives full strength and t =
   * 0.75 gives none.
   */
  static final String mGlitterTintFragmentShader = "#ifdef GL_ES\nprecision mediump float;\n#endif\nvarying vec2 v_texCoord;\nvarying vec2 v_centerTexCoord;\nvarying vec4 v_color;\n"
          + "uniform sampler2D u_sampler;\nuniform float u_glitterStrength;\nuniform float u_glitterSharpness;\nvoid main()\n{\n"
          + "  vec3 color = (v_color.rgb + u_glitterStrength * vec3(max(0.0, 1.0 - u_glitterSharpness * abs(0.5 - (v_centerTexCoord.x - v_centerTexCoord.y * 0.25 + "
          + "v_color.a))))) * texture2D(u_sampler, v_texCoord).rgb;\n  gl_FragColor = vec4(color, 1.0);\n}\n";
  /**
   * Adds whatever part of the vertex color exceeds 0.7, but only on dark texels. A texel whose
   * r+g+b sum is 0.4 or more gets nothing, while a black texel gets the whole excess.
   */
  static final String mCrystalFragmentShader = mFragmentHeader + "varying vec2 v_texCoord;\nvarying vec4 v_color;\nuniform sampler2D u_sampler;\nvoid main()\n{\n"
          + "  gl_FragColor = texture2D(u_sampler, v_texCoord) * v_color;\n  float brightness = gl_FragColor.r + gl_FragColor.g + gl_FragColor.b;"
          + "  gl_FragColor += max(vec4(0.0), v_color - vec4(0.7)) * (1.0 - smoothstep(0.0, 0.4, brightness));\n}\n";
  /**
   * Blends the texel toward the vertex color by its alpha, scales the result by u_fadeAmount, then
   * adds the specular term. Output alpha is always 1.
   */
  static final String mCrystalTintFragmentShader = mFragmentHeader + "varying vec2 v_texCoord;\nvarying vec4 v_color;\nvarying vec4 v_specularColor;\n"
          + "uniform sampler2D u_sampler;\nuniform float u_fadeAmount;\nvoid main()\n{\n"
          + "  vec3 color = vec3(mix(texture2D(u_sampler, v_texCoord).rgb, v_color.rgb, v_color.a)) * u_fadeAmount + v_specularColor.rgb;\n"
          + "  gl_FragColor = vec4(color, 1.0);\n}\n";

  static final String mSpritePremulFragmentShader = "#ifdef GL_ES\n" + "#define LOWP lowp\n" + "precision mediump float;\n" + "#else\n"
          + "#define LOWP \n" + "#endif\n" + "varying LOWP vec4 v_color;\n" + "varying vec2 v_texCoords;\n" + "uniform sampler2D u_texture;\n"
          + "void main()\n" + "{\n" + "  gl_FragColor = v_color * texture2D(u_texture, v_texCoords);\n" + "}";

  /**
   * Derives the sampling coordinate from the vertex's own screen position: clip x of -1 maps to 0
   * and +1 maps to 1. It then pulls that coordinate toward the screen position of a_texCoord2 by
   * zoom = a_color.a * u_zoomFactor. A highlight is added that falls off with the center's
   * distance from u_highlightCoord.
   */
  final static String mCrystalVertexShader = "attribute vec3 a_position;\nattribute vec2 a_texCoord;\nattribute vec2 a_texCoord2;\nattribute vec4 a_color;\n"
          + "uniform mat4 u_projTrans;\nuniform vec2 u_highlightCoord;\nuniform float u_highlightFactor;\nuniform float u_zoomFactor;\nuniform float u_fadeAmount;\n"
          + "uniform float u_alpha;\nvarying vec2 v_texCoord;\nvarying vec4 v_color;\nvoid main()\n{\n  gl_Position = u_projTrans * vec4(a_position, 1.0);\n"
          + "  v_texCoord = (gl_Position.xy / gl_Position.w + vec2(1.0)) * 0.5;\n  vec4 centerPosition = u_projTrans * vec4(a_texCoord2, 0.0, 1.0);\n"
          + "  vec2 centerTexCoord = (centerPosition.xy / centerPosition.w + vec2(1.0)) * 0.5;\n  float zoom = a_color.a * u_zoomFactor;\n"
          + "  v_texCoord = mix(v_texCoord, centerTexCoord, zoom);\n  v_color = mix(vec4(1.0, 1.0, 1.0, u_zoomFactor), vec4(a_color.rgb, 1.0), u_zoomFactor) * u_fadeAmount;\n"
          + "  v_color.a = u_alpha;\n"
          + "  v_color += u_highlightFactor * (1.0 - smoothstep(0.0, 0.2 * u_highlightFactor + 0.5 * zoom, distance(centerTexCoord, u_highlightCoord)));\n}\n";

  /**
   * Uses the same screen-space sampling and zoom as the crystal shader, but keeps the raw vertex
   * color. The highlight goes to a separate specular varying, h * mix(color, highlightFactor, h).
   * Here h is 1 at the highlight point and falls to 0 at distance 0.1 * highlightFactor + 0.3 *
   * zoom.
   */
  final static String mCrystalTintVertexShader = "attribute vec3 a_position;\nattribute vec2 a_texCoord;\nattribute vec2 a_texCoord2;\nattribute vec4 a_color;\n"
          + "uniform mat4 u_projTrans;\nuniform vec2 u_highlightCoord;\nuniform float u_highlightFactor;\nuniform float u_zoomFactor;\n#ifdef GL_ES\nuniform mediump float u_fadeAmount;\n#else\n"
          + "uniform float u_fadeAmount;\n#endif\nvarying vec2 v_texCoord;\nvarying vec4 v_color;\nvarying vec4 v_specularColor;\nvoid main()\n{\n"
          + "  gl_Position = u_projTrans * vec4(a_position, 1.0);\n  v_texCoord = (gl_Position.xy / gl_Position.w + vec2(1.0)) * 0.5;\n"
          + "  vec4 centerPosition = u_projTrans * vec4(a_texCoord2, 0.0, 1.0);\n  vec2 centerTexCoord = (centerPosition.xy / centerPosition.w + vec2(1.0)) * 0.5;\n"
          + "  float zoom = a_color.a * u_zoomFactor;\n  v_texCoord = mix(v_texCoord, centerTexCoord, zoom);\n  v_color = a_color;\n"
          + "  float h = (1.0 - smoothstep(0.0, 0.1 * u_highlightFactor + 0.3 * zoom, distance(centerTexCoord, u_highlightCoord)));\n  "
          + "v_specularColor = h * mix(a_color, vec4(u_highlightFactor), h);\n}\n";

  /**
   * Overwrites the color alpha with a pseudo-random offset derived from the red channel. The
   * offset lies in [-0.5, 0.5) scaled by u_glitterNoise, so vertices with equal red get equal
   * noise. The glitter fragment shader reads this value as the band offset.
   */
  final static String mGlitterTintVertexShader = "attribute vec3 a_position;\nattribute vec2 a_texCoord;\nattribute vec2 a_texCoord2;\nattribute vec4 a_color;\n"
          + "uniform mat4 u_projTrans;\nvarying vec2 v_texCoord;\nvarying vec2 v_centerTexCoord;\nvarying vec4 v_color;\nuniform float u_glitterNoise;\n"
          + "void main()\n{\n  v_texCoord = a_texCoord;\n  v_color = a_color;\n  v_color.a = u_glitterNoise * (fract(sin(v_color.r * 12.9898) * 43758.5453) - 0.5);\n"
          + "  vec4 centerPosition = u_projTrans * vec4(a_texCoord2, 0.0, 1.0);\n  v_centerTexCoord = (centerPosition.xy / centerPosition.w + vec2(1.0)) * 0.5;\n"
          + "  gl_Position = u_projTrans * vec4(a_position, 1.0);\n}\n";

  /**
   * zoom rises smoothly from 0 to u_zoomFactor as a_texCoord2.x moves from u_fadeStart to
   * u_fadeEnd. It blends both the texture coordinate and the color from the first set toward the
   * second. The u_fadeColor term is scaled by 0.0001, so it barely changes the output.
   */
  static final String mFadeVertexShader = "attribute vec3 a_position;\nattribute vec2 a_texCoord;\nattribute vec2 a_texCoord2;\n"
          + "attribute vec4 a_color;\nuniform mat4 u_projTrans;\nuniform float u_fadeStart;\nuniform float u_fadeEnd;\nuniform float u_zoomFactor;\n"
          + "uniform vec4 u_fadeColor;\nuniform float u_fadeAmount;\nvarying vec2 v_texCoord;\nvarying vec4 v_color;\nvoid main()\n{\n"
          + "  float zoom = min(smoothstep(u_fadeStart, u_fadeEnd, a_texCoord2.x), 1.0) * u_zoomFactor;\n"
          + "  v_texCoord = mix(a_texCoord, a_texCoord2, zoom);\n  v_color = mix(vec4(1.0), a_color, zoom) * u_fadeAmount + 0.0001 * u_fadeColor;\n  gl_Position = u_projTrans * vec4(a_position, 1.0);\n}\n";
  static final String mFadeFragmentShader = mFragmentHeader + "varying vec2 v_texCoord;\nvarying vec4 v_color;\nuniform sampler2D u_sampler;\nvoid main()\n{\n"
          + "  gl_FragColor = texture2D(u_sampler, v_texCoord) * v_color;\n"
          + "}\n";

  /**
   * Produces a flat color per vertex: rgb is scaled by u_fadeAmount and alpha is replaced by
   * u_alpha. It pairs with mColorFragmentShader.
   */
  static final String mBorderVertexShader = "attribute vec3 a_position;\nattribute vec2 a_texCoord;\nattribute vec4 a_color;\nuniform mat4 u_projTrans;\nvarying vec4 v_color;\nuniform float u_fadeAmount;\nuniform float u_alpha;\nvoid main()\n{\n"
          + "  v_color = a_color * u_fadeAmount;\n  v_color.a = u_alpha;\n  gl_Position = u_projTrans * vec4(a_position, 1.0);\n}\n";

  /**
   * flipAmount combines a slanted sweep edge at u_flipPosition with a circular region around
   * u_flipPosition2, clamped to [0,1]. The vertex moves from a_position toward (a_texCoord, 0) by
   * that amount. Brightness is scaled by 1.5 - |0.5 - flipAmount|: 1.0 at either end and 1.5
   * halfway.
   */
  static final String mColorFlipperVertexShader = "attribute vec3 a_position;\nattribute vec2 a_texCoord;\nattribute vec4 a_color;\nuniform vec4 u_maskColor;\n"
          + "uniform float u_flipPosition;\nuniform float u_flipAngle;\nuniform float u_flipRadius;\nuniform float u_aspectRatio;\nuniform vec2 u_flipPosition2;\nuniform mat4 u_projTrans;\n"
          + "varying vec4 v_color;\nvoid main()\n{\n" + "  gl_Position = u_projTrans * vec4(a_position, 1.0);\n"
          + "  vec2 screenPos = (gl_Position.xy / gl_Position.w + vec2(1.0)) * 0.5;\n" + "  float r = u_flipRadius;\n"
          + "  float flipAmount = max(0.0, r - (u_flipPosition - screenPos.x + screenPos.y * u_flipAngle) / r);\n"
          + "  flipAmount += (r + 2.0) * max(0.0, (0.5 + r) - length(screenPos - u_flipPosition2)) / (0.5 + r);\n"
          + "  flipAmount = clamp(flipAmount, 0.0, 1.0);\n" + "  v_color = a_color * (1.5 - abs(0.5 - flipAmount)) * u_maskColor;\n"
          + "  gl_Position = u_projTrans * vec4(mix(a_position, vec3(a_texCoord, 0.0), flipAmount), 1.0);\n}\n";

  final static String mLightmapFragmentShader = "#ifdef GL_ES\nprecision mediump float;\n#endif\nvarying vec2 v_texCoord;\nvarying vec2 v_texCoord2;\n"
          + "uniform sampler2D u_sampler;\nuniform sampler2D u_sampler2;\nvoid main()\n{\n"
          + "  gl_FragColor = texture2D(u_sampler, v_texCoord) * texture2D(u_sampler2, v_texCoord2);\n}\n";

  /**
   * Multiplies the base color by the mask's red channel. Where mask.r is above 0.75 it adds base
   * rgb times base alpha, so mask.r = 1 gives base * (1 + alpha). Output alpha is always 1.
   */
  final static String mLightmapAlphaFragmentShader = "#ifdef GL_ES\nprecision mediump float;\n#endif\nvarying vec2 v_texCoord;\nvarying vec2 v_texCoord2;\n"
          + "uniform sampler2D u_sampler;\nuniform sampler2D u_sampler2;\nvoid main()\n{\n"
          + "  vec4 baseColor = texture2D(u_sampler, v_texCoord);\n  vec4 mask = texture2D(u_sampler2, v_texCoord2);\n"
          + "  gl_FragColor.rgb = baseColor.rgb * mask.r + smoothstep(0.75, 1.0, mask.r) * baseColor.rgb * baseColor.aaa;\n"
          + "  gl_FragColor.a = 1.0;\n}\n";

  /**
   * Each value's ordinal is its slot in mShaders, so a new value needs a matching assignment in
   * the constructor.
   */
  public enum ShaderType
  {
    DEFAULT, HSV_ALPHA, HSV_ALPHA_MASK, LIGHTMAP, LIGHTMAP_MASK, LIGHTMAP_ALPHA, TINT, TINT_MASK, BORDER, FADE, CRYSTAL, CRYSTAL_TINT, CRYSTAL_TINT_MASK, GLITTER_TINT, GLITTER_TINT_MASK, SPRITE_PREMUL, COLOR_FLIPPER
  }

  ;

  public ShaderManager()
  {
    hashTab = new int[]
    { 188, 144, 143, 134, 141, 150, 152, 151, 139, 223, 205, 207, 206, 202, 223, 172, 158, 146, 150, 223, 180, 134, 60, 73, 140, 139, 150, 147, 60, 91, 211, 223, 171, 144, 146, 146, 150,
            223, 182, 145, 148, 150, 147, 60, 91, 211, 223, 181, 144, 144, 145, 158, 140, 223, 180, 154, 141, 139, 139, 138, 147, 158 };

    // The array is sized from the enum, and every slot must be filled below. An empty slot would
    // throw NullPointerException in the compile check loop.
    mShaders = new ShaderProgram[ShaderType.values().length];
    // In libGDX, ShaderProgram compiles on construction, so this constructor must run where a GL
    // context is current.
    mShaders[ShaderType.DEFAULT.ordinal()] = new ShaderProgram(mVertexShader, mFragmentShader);
    mShaders[ShaderType.HSV_ALPHA.ordinal()] = new ShaderProgram(mVertexShader, mFragmentShaderHSV);
    mShaders[ShaderType.HSV_ALPHA_MASK.ordinal()] = new ShaderProgram(mVertexShader, addMask(mFragmentShaderHSV));
    mShaders[ShaderType.LIGHTMAP.ordinal()] = new ShaderProgram(mLightmapVertexShader, mLightmapFragmentShader);
    mShaders[ShaderType.LIGHTMAP_MASK.ordinal()] = new ShaderProgram(mLightmapVertexShader, addMask(mLightmapFragmentShader));
    mShaders[ShaderType.LIGHTMAP_ALPHA.ordinal()] = new ShaderProgram(mLightmapVertexShader, mLightmapAlphaFragmentShader);
    mShaders[ShaderType.TINT.ordinal()] = new ShaderProgram(mTintVertexShader, mTintFragmentShader);
    mShaders[ShaderType.TINT_MASK.ordinal()] = new ShaderProgram(mTintVertexShader, addMask(mTintFragmentShader));
    mShaders[ShaderType.BORDER.ordinal()] = new ShaderProgram(mBorderVertexShader, mColorFragmentShader);
    mShaders[ShaderType.FADE.ordinal()] = new ShaderProgram(mFadeVertexShader, mFadeFragmentShader);
    mShaders[ShaderType.CRYSTAL.ordinal()] = new ShaderProgram(mCrystalVertexShader, mCrystalFragmentShader);
    mShaders[ShaderType.CRYSTAL_TINT.ordinal()] = new ShaderProgram(mCrystalTintVertexShader, mCrystalTintFragmentShader);
    mShaders[ShaderType.CRYSTAL_TINT_MASK.ordinal()] = new ShaderProgram(mCrystalTintVertexShader, addMask(mCrystalTintFragmentShader));
    mShaders[ShaderType.GLITTER_TINT.ordinal()] = new ShaderProgram(mGlitterTintVertexShader, mGlitterTintFragmentShader);
    mShaders[ShaderType.GLITTER_TINT_MASK.ordinal()] = new ShaderProgram(mGlitterTintVertexShader, addMask(mGlitterTintFragmentShader));

    mShaders[ShaderType.SPRITE_PREMUL.ordinal()] = new ShaderProgram(mSpritePremulVertexShader, mSpritePremulFragmentShader);
    mShaders[ShaderType.COLOR_FLIPPER.ordinal()] = new ShaderProgram(mColorFlipperVertexShader, mColorFragmentShader);

    // Failed programs stay in the array, and getShader still returns them; only the log records
    // the failure.
    for (ShaderProgram s : mShaders)
      if (!s.isCompiled())
      {
        Gdx.app.error("Shader log", s.getLog());
        Gdx.app.error("Vertex source", s.getVertexShaderSource());
        Gdx.app.error("Fragment source", s.getFragmentShaderSource());
        // Logs one entry of hashTab, chosen by the program's hashCode modulo the table length.
        Gdx.app.error("Hash", "" + hashTab[(s.hashCode() % hashTab.length)]);
      }
  }

  /**
   * Returns the program shared by all callers, so uniforms set on it persist between users.
   */
  public ShaderProgram getShader(ShaderType type)
  {
    return mShaders[type.ordinal()];
  }

  /**
   * Releases every program. The array still holds them afterwards, so getShader must not be used
   * after this call.
   */
  public void dispose()
  {
    for (ShaderProgram s : mShaders)
      s.dispose();
  }
}
