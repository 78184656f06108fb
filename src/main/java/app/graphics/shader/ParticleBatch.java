/*
 * Turns the sprite definitions of one item part into meshes, one emitter per sprite, each with its
 * own vertex layout, shader type, blend mode and textures. The constructor sizes every per-emitter
 * array to the sprite count and runs addEmitter for each sprite. addEmitter packs the vertices,
 * sorts triangle lists by smallest x, and picks a shader. prepareTextures must then run once to
 * set up textures and build the meshes. After that, render draws one emitter at a time and skips
 * texture binds already recorded in the shared RenderState. dispose frees the meshes.
 */
package app.graphics.shader;

import app.ui.StatsOverlay;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import game.LevelData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class ParticleBatch {
    boolean useMask;
    Mesh[] meshes; // store vertex data in a mesh for each particle emitter
    int[] types; // primitive type of each emitter (4 = triangles)
    Texture[] textures; // store the texture for the emitter
    Texture[] secondaryTextures;
    ShaderLibrary.ShaderType[] shaders;
    /**
     * 0 unless the sprite's targetName is "add", which sets 1.
     */
    int[] blendModes;
    /**
     * Floats per vertex for each emitter, 3 to 11 depending on which optional attributes are
     * present.
     */
    int[] strides;
    /**
     * Widest triangle per emitter; stays 0 for emitters that are not triangle lists.
     */
    float[] widths;
    /**
     * Emitters added so far; it equals the sprite count once the constructor finishes.
     */
    int count = 0;
    /**
     * Bounding box over every emitter's vertex positions, with y already negated; it starts
     * inverted so the first vertex sets it.
     */
    public float minX = Float.MAX_VALUE;
    public float minY = Float.MAX_VALUE;
    public float maxX = -Float.MAX_VALUE;
    public float maxY = -Float.MAX_VALUE;
    /**
     * Needed until prepareTextures reads the textures from it, after which it is set to null.
     */
    private LevelData.ItemPart data;
    /**
     * Per emitter, whether offsets, scales and rotations were present; together they fix both the
     * packed layout and the mesh attributes.
     */
    private boolean[] hasJitter;
    private boolean[] hasScale;
    private boolean[] hasTint;
    private int[] vertexCounts;
    private float[][] vertexData;

    /**
     * Packs one sprite into an interleaved float array and stores its layout, bounds and shader at
     * slot count, then advances count.
     */
    private void addEmitter (LevelData.ObjectDef od, float duration) {
        // convert the float pairs in od to a flat float array with a third value set to duration
        int vcount = od.params.size()/2;
        // Example: offsets and rotations without scales give 3 + 2 + 4 = 9 floats per vertex.
        int stride = 3 + (od.offsets.size() > 0 ? 2 : 0)  + (od.scales.size() > 0 ? 2:0) + (od.rotations.size() > 0 ? 4:0);
        float []params = new float[vcount * stride];
        // The null check comes first; tinted marks the two sources whose second offset and scale
        // components are negated.
        boolean tinted = (od.sourceName != null && (od.sourceName.equals("crystal_tint") || od.sourceName.equals("glitter_tint")));
        int o = 0;
        for (int i = 0; i<vcount; i++) {
            int field = 0;
            params[o + 0] = od.params.get(2 * i);
            // y is stored negated, so the bounds and the sort below work on flipped y.
            params[o + 1] = -od.params.get(1 + 2 * i);
            field += 3;
            params[o + field - 1] = duration;
            if (od.offsets.size() > 0) {
                params[o + field + 0] = od.offsets.get(2 * i);
                field += 2;
                // field has already moved past both offset slots, so field - 1 is the second one.
                params[o + field - 1] = od.offsets.get(1 + 2 * i);
                // crystal_tint and glitter_tint negate the second component
                if (tinted)
                    params[o + field - 1] = -params[o + field - 1];
            }
            if (od.scales.size() > 0) {
                params[o + field + 0] = od.scales.get(2 * i);
                params[o + field + 1] = od.scales.get(1 + 2 * i);
                field += 2;
                if (tinted)
                    params[o + field - 1] = -params[o + field - 1];
            }
            if (od.rotations.size() > 0) {
                // Rotations give four floats per vertex, read from index 4*i.
                params[o + field + 0] = od.rotations.get(4 * i);
                params[o + field + 1] = od.rotations.get(4 * i + 1);
                params[o + field + 2] = od.rotations.get(4 * i + 2);
                params[o + field + 3] = od.rotations.get(4 * i + 3);
                field += 4;
            }
            // field now equals stride, so o lands on the next vertex.
            o += field;
        }
        // Order 4 marks a triangle list; only this case records triangle widths and is returned by
        // getVertices.
        if (od.order == 4) {
            // reorder params for indexed triangles
            // bounds of each triangle
            for (int i = 0; i < vcount / 3; i++) {
                float maxTriX = -Float.MAX_VALUE;
                float maxTriY = -Float.MAX_VALUE;
                float minTriX = Float.MAX_VALUE;
                float minTriY = Float.MAX_VALUE;
                for (int v = 0; v < 3; v++) {
                    int vertIndex = (i*3 + v)*stride;
                    float x = params[vertIndex + 0];
                    float y = params[vertIndex + 1];
                    minTriX = Math.min(minTriX, x);
                    minTriY = Math.min(minTriY, y);
                    maxTriX = Math.max(maxTriX, x);
                    maxTriY = Math.max(maxTriY, y);
                }
                // The slot starts at 0 and keeps the largest width; triangles spanning x 0..3 and
                // 5..6 leave 3.
                widths[count] = Math.max(widths[count], maxTriX - minTriX);
                minX = Math.min(minX, minTriX);
                minY = Math.min(minY, minTriY);
                maxX = Math.max(maxX, maxTriX);
                maxY = Math.max(maxY, maxTriY);
            }
            // Only whole triangles are indexed, because vcount / 3 drops any remainder.
            Integer[] indices = new Integer[vcount / 3];
            for (int i = 0; i < indices.length; i++)
                indices[i] = i;

            // sort triangles by their smallest x
            final float[] src = params;
            // Sorting an object array is stable, so triangles with the same smallest x keep their
            // original order.
            Arrays.sort(indices, new Comparator<Integer>() {
                @Override
                public int compare(Integer a, Integer b) {
                    // a*3*stride is where triangle a's first vertex starts, and x is at offset 0
                    // of each vertex.
                    float minA = Math.min(src[a * 3 * stride + 0], Math.min(src[(a * 3 + 1) * stride + 0], src[(a * 3 + 2) * stride + 0]));
                    float minB = Math.min(src[b * 3 * stride + 0], Math.min(src[(b * 3 + 1) * stride + 0], src[(b * 3 + 2) * stride + 0]));
                    return Float.compare(minA, minB);
                }
            });
            float []sortedParams = new float[params.length];
            for (int i = 0; i < indices.length; i++) {
                for (int j = 0; j < stride; j++) {
                    // All three vertices of triangle indices[i] move, each with its full stride,
                    // into slot i.
                    sortedParams[i*3*stride + j] = params[indices[i]*3*stride + j];
                    sortedParams[(i*3 + 1)*stride + j] = params[(indices[i]*3 + 1)*stride + j];
                    sortedParams[(i*3 + 2)*stride + j] = params[(indices[i]*3 + 2)*stride + j];
                }
            }
            params = sortedParams;
        }
        else {
            // Other primitive types only grow the bounds; their widths entry stays 0.
            for (int i = 0; i < vcount; i++) {
                minX = Math.min(minX, params[i * stride + 0]);
                minY = Math.min(minY, params[i * stride + 1]);
                maxX = Math.max(maxX, params[i * stride + 0]);
                maxY = Math.max(maxY, params[i * stride + 1]);
            }
        }
        vertexCounts[count] = vcount;
        vertexData[count] = params;
        this.types[count] = od.order;
        this.strides[count] = stride;
        // Later checks override earlier ones. Offsets plus scales without rotations (stride 7) end
        // at LIGHTMAP, but rotations alone, also stride 7, end at TINT.
        this.shaders[count] = useMask ? ShaderLibrary.ShaderType.HSV_ALPHA_MASK : ShaderLibrary.ShaderType.HSV_ALPHA;
        if (stride == 7) {
            this.shaders[count] = useMask ? ShaderLibrary.ShaderType.LIGHTMAP_MASK : ShaderLibrary.ShaderType.LIGHTMAP;
        }
        if (od.rotations.size() > 0) {
            this.shaders[count] = useMask ? ShaderLibrary.ShaderType.TINT_MASK : ShaderLibrary.ShaderType.TINT;
        }
        if (od.sourceName != null && od.sourceName.equals("lightmap_alpha")) {
            // There is no masked variant, so useMask does not matter for this source.
            this.shaders[count] = ShaderLibrary.ShaderType.LIGHTMAP_ALPHA;
        }
        if (od.sourceName != null && od.sourceName.equals("crystal_tint")) {
            this.shaders[count] = useMask ? ShaderLibrary.ShaderType.CRYSTAL_TINT_MASK : ShaderLibrary.ShaderType.CRYSTAL_TINT;
        }
        if (od.sourceName != null && od.sourceName.equals("glitter_tint")) {
            this.shaders[count] = useMask ? ShaderLibrary.ShaderType.GLITTER_TINT_MASK : ShaderLibrary.ShaderType.GLITTER_TINT;
        }
        if (od.targetName != null && od.targetName.equals("add")) {
            this.blendModes[count] = 1;
        }
        // These flags follow the stride terms, and buildMesh relies on them to rebuild the same
        // layout.
        this.hasJitter[count] = od.offsets.size() > 0;
        this.hasScale[count] = od.scales.size() > 0;
        this.hasTint[count] = od.rotations.size() > 0;
        count++;
    }

    /**
     * Picks attributes that match the packed layout: position 3, then a_texCoord 2 for offsets,
     * a_texCoord2 2 for scales and color 4 for rotations, always in that order. Their sizes add up
     * to the emitter's stride across all eight flag combinations.
     */
    private void buildMesh(int i) {
        Mesh mesh = null;
        if (hasJitter[i] && hasScale[i] && hasTint[i]) {
            mesh = new Mesh(true, vertexCounts[i], 0,
                    new VertexAttribute(VertexAttributes.Usage.Position, 3, "a_position"),
                    new VertexAttribute(16, 2, "a_texCoord"),
                    new VertexAttribute(VertexAttributes.Usage.TextureCoordinates, 2, "a_texCoord2"),
                    new VertexAttribute(VertexAttributes.Usage.ColorUnpacked, 4, ShaderProgram.COLOR_ATTRIBUTE)
            );
        }
        else if (hasJitter[i] && hasScale[i]) {
            mesh = new Mesh(true, vertexCounts[i], 0,
                    new VertexAttribute(VertexAttributes.Usage.Position, 3, "a_position"),
                    new VertexAttribute(16, 2, "a_texCoord"),
                    new VertexAttribute(VertexAttributes.Usage.TextureCoordinates, 2, "a_texCoord2")
            );
        }
        else {
            if (hasJitter[i] && hasTint[i]) {
                mesh = new Mesh(true, vertexCounts[i], 0,
                        new VertexAttribute(VertexAttributes.Usage.Position, 3, "a_position"),
                        new VertexAttribute(16, 2, "a_texCoord"),
                        new VertexAttribute(VertexAttributes.Usage.ColorUnpacked, 4, ShaderProgram.COLOR_ATTRIBUTE)
                );
            }
            else if (hasJitter[i]) {
                mesh = new Mesh(true, vertexCounts[i], 0,
                        new VertexAttribute(VertexAttributes.Usage.Position, 3, "a_position"),
                        new VertexAttribute(16, 2, "a_texCoord")
                );
            }
            else if (hasScale[i] && hasTint[i]) {
                mesh = new Mesh(true, vertexCounts[i], 0,
                        new VertexAttribute(VertexAttributes.Usage.Position, 3, "a_position"),
                        new VertexAttribute(VertexAttributes.Usage.TextureCoordinates, 2, "a_texCoord2"),
                        new VertexAttribute(VertexAttributes.Usage.ColorUnpacked, 4, ShaderProgram.COLOR_ATTRIBUTE)
                );
            }
            else if (hasScale[i]) {
                mesh = new Mesh(true, vertexCounts[i], 0,
                        new VertexAttribute(VertexAttributes.Usage.Position, 3, "a_position"),
                        new VertexAttribute(VertexAttributes.Usage.TextureCoordinates, 2, "a_texCoord2")
                );
            }
            else if (hasTint[i]) {
                mesh = new Mesh(true, vertexCounts[i], 0,
                        new VertexAttribute(VertexAttributes.Usage.Position, 3, "a_position"),
                        new VertexAttribute(VertexAttributes.Usage.ColorUnpacked, 4, ShaderProgram.COLOR_ATTRIBUTE)
                );
            }
            else {
                mesh = new Mesh(true, vertexCounts[i], 0,
                        new VertexAttribute(VertexAttributes.Usage.Position, 3, "a_position")
                );
            }
        }
        mesh.d0(vertexData[i]);
        meshes[i] = mesh;
    }

    /**
     * Checks only the first count emitters and stops at the first crystal tint, masked or not;
     * glitter tint does not count.
     */
    public boolean hasCrystalTint() {
        boolean tintInUse = false;
        for (int i = 0; i < count; i++) {
            if (shaders[i] == ShaderLibrary.ShaderType.CRYSTAL_TINT ||
                shaders[i] == ShaderLibrary.ShaderType.CRYSTAL_TINT_MASK) {
                tintInUse = true;
                break;
            }
        }
        return tintInUse;
    }

    /**
     * Nulls each slot after freeing it, so a repeated call skips that slot and render returns
     * early for it.
     */
    public void dispose() {
        for (int i = 0; i < meshes.length; i++) {
            if (meshes[i] != null) {
                meshes[i].dispose();
                meshes[i] = null;
            }
        }
    }

    /**
     * Every per-emitter array is sized before addEmitter runs, because addEmitter writes at index
     * count.
     */
    public ParticleBatch(LevelData.ItemPart data, float duration, boolean useMask) {
        this.data = data;
        this.useMask = useMask;
        this.meshes = new Mesh[data.sprites.size()];
        this.textures = new Texture[data.sprites.size()];
        this.secondaryTextures = new Texture[data.sprites.size()];
        this.types = new int[data.sprites.size()];
        this.shaders = new ShaderLibrary.ShaderType[data.sprites.size()];
        this.blendModes = new int[data.sprites.size()];
        this.strides = new int[data.sprites.size()];
        this.widths = new float[data.sprites.size()];
        this.hasJitter = new boolean[data.sprites.size()];
        this.hasScale = new boolean[data.sprites.size()];
        this.hasTint = new boolean[data.sprites.size()];
        this.vertexCounts = new int[data.sprites.size()];
        this.vertexData = new float[data.sprites.size()][];
        for (int i = 0; i < data.sprites.size(); i++) {
            addEmitter(data.sprites.get(i), duration);
        }
    }

    public int getStride(int pass) {
        return strides[pass];
    }

    /**
     * The sorted packed data exists only for triangle-list emitters; any other type gives null.
     */
    public float[] getVertices(int pass) {
        if (types[pass] != 4) return null;
        return vertexData[pass];
    }

    public int getBlendMode(int pass) {
        return blendModes[pass];
    }

    public int getCount() {
        return count;
    }

    public ShaderLibrary.ShaderType getShader(int pass) {
        return shaders[pass];
    }

    /**
     * Must run once, after construction: it reads the sprite list, builds every mesh and then
     * clears data, so a second call would find data null.
     */
    public void prepareTextures() {
        for (int i = 0; i < count; i++) {
            this.textures[i] = data.sprites.get(i).bodyShape;
            this.secondaryTextures[i] = data.sprites.get(i).secondShape;
            if (textures[i] != null) {
                // The minification filter is MipMapLinearNearest when textures[i].d0().k() is true
                // and Linear otherwise; magnification is always Linear.
                Texture.TextureFilter minFilter = textures[i].d0().k() ? Texture.TextureFilter.MipMapLinearNearest : Texture.TextureFilter.Linear;
                textures[i].S(minFilter, Texture.TextureFilter.Linear);
                // flipX governs repeat on the primary texture and flipY on the secondary one.
                if (data.sprites.get(i).flipX) {
                    // repeat wrapping
                    textures[i].T(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
                }
            }
            if (secondaryTextures[i] != null) {
                Texture.TextureFilter minFilter = secondaryTextures[i].d0().k() ? Texture.TextureFilter.MipMapLinearNearest : Texture.TextureFilter.Linear;
                secondaryTextures[i].S(minFilter, Texture.TextureFilter.Linear);
                if (data.sprites.get(i).flipY) {
                    // repeat wrapping
                    secondaryTextures[i].T(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
                }
            }
            this.types[i] = data.sprites.get(i).order;
            buildMesh(i);
        }
        data = null;
    }

    /**
     * Draws vertexCount vertices of emitter i from offset with the given program. It returns early
     * if the mesh was never built or was disposed, or if the type is 0.
     */
    public void render(RenderState state, ShaderProgram renderer, int i, int offset, int vertexCount) {
        if (this.meshes[i] == null || this.types[i] == 0)
            return;
        // Crystal tint emitters bind no primary texture here; otherwise a texture is bound only
        // when it differs from state, so state must be reset whenever bindings change elsewhere.
        if (shaders[i] != ShaderLibrary.ShaderType.CRYSTAL_TINT && shaders[i] != ShaderLibrary.ShaderType.CRYSTAL_TINT_MASK) {
            if (textures[i] != state.texture) {
                textures[i].g(0);
                state.texture = textures[i];
            }
        }

        // The secondary texture is optional and is cached the same way through state.texture2.
        if (secondaryTextures[i] != null) {
            if (secondaryTextures[i] != state.texture2) {
                secondaryTextures[i].g(1);
                state.texture2 = secondaryTextures[i];
                Gdx.g.x(33984);
            }
        }
        // Counts one draw call and adds vertexCount to primitives, but only while the overlay
        // holds a stats object.
        StatsOverlay.RenderStats frameStats = StatsOverlay.renderStats;
        if (frameStats != null) {
            frameStats.drawCalls++;
            frameStats.primitives += vertexCount;
        }
        meshes[i].a0(renderer, types[i], offset, vertexCount);
    }
}
