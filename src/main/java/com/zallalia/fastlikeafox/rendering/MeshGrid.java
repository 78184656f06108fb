/*
 * Bins every triangle of a set of MeshLayers into a uniform grid, recording per cell which
 * primitive range of each mesh overlaps it, so only meshes near the view get drawn. Callers must
 * run prepareToRender with the view rectangle before shouldRender and render, since both read the
 * list it builds. prepareToRender merges cell entries into one QueryState per mesh and sorts them
 * by a packed key. render walks that list, changing shader, GL blending and blend function only
 * when they differ from the shared RenderingState.
 */
package com.zallalia.fastlikeafox.rendering;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.zallalia.fastlikeafox.platform.PlatformUtil;
import com.zallalia.fastlikeafox.platform.Tracing;
import com.zallalia.fastlikeafox.rendering.ShaderManager.ShaderType;
import com.zallalia.fastlikeafox.ui.DebugInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Uniform grid optimization structure for rendering.
 * Pre-slices mesh and meta-data to break rendering into discrete chunks.
 * During rendering, queries structure to find the mesh/shader combinations that
 * need to be rendered.
 */
public class MeshGrid {
    /**
     * One mesh's triangle range inside one cell; primitiveIndex and primitiveCount count vertices,
     * three per triangle, and queryState is the per-frame state shared by all of this mesh's
     * entries.
     */
    static class MeshEntry {
        public MeshLayer meshLayer;
        public int meshIndex;
        public int primitiveIndex;
        public int primitiveCount;
        public QueryState queryState;
    }
    /**
     * Cells that no triangle touches stay null in mCells; a cell holds at most one entry per mesh
     * because new triangles merge into an existing entry.
     */
    static class Cell {
        public ArrayList<MeshEntry> meshes;
    }
    /**
     * One per layer and mesh pair. queryFrame tags the prepareToRender rebuild that last touched
     * it, and primitiveIndex and primitiveCount then hold the union of its entries in the visible
     * cells.
     */
    static class QueryState {
        public int key;
        public int queryFrame = -1;
        public MeshLayer meshLayer;
        public int meshIndex;
        public int primitiveIndex;
        public int primitiveCount;
    }
    public static class DrawRange {
        DrawRange(int start, int count) {
            this.start = start;
            this.count = count;
        }
        public int start;
        public int count;
    }
    /**
     * Union of all layers' bounds; minX and minY are the grid origin used to turn coordinates into
     * cell indices.
     */
    public float minX = Float.MAX_VALUE;
    public float minY = Float.MAX_VALUE;
    public float maxX = -Float.MAX_VALUE;
    public float maxY = -Float.MAX_VALUE;

    private ShaderManager mShaderManager;
    private int mCols;
    private int mRows;
    private int mTileSizeX;
    private int mTileSizeY;
    private Cell[] mCells;
    private Tracing mTracing;
    /**
     * Cell rectangle of the last query. cellX2 is capped at mCols - 1, so it cannot equal
     * Integer.MAX_VALUE and the first prepareToRender always rebuilds.
     */
    private int mPrevCellX1 = Integer.MAX_VALUE;
    private int mPrevCellY1 = Integer.MAX_VALUE;
    private int mPrevCellX2 = Integer.MAX_VALUE;
    private int mPrevCellY2 = Integer.MAX_VALUE;
    /**
     * Incremented on each rebuild. QueryState starts at -1 and this at 0, so the first rebuild,
     * frame 1, treats every state as new.
     */
    private int mQueryFrame = 0;
    /**
     * Every QueryState created, searched linearly by getOrCreateQueryState.
     */
    ArrayList<QueryState> mQueryStates = new ArrayList<QueryState>();
    /**
     * States visible in the latest rebuild, in key order; kept between calls so an unchanged cell
     * rectangle can reuse the list.
     */
    ArrayList<QueryState> mActiveQueryStates = new ArrayList<QueryState>();
    /**
     * Gives each layer a small index in first-seen order for the top bits of the sort key.
     */
    HashMap<MeshLayer, Integer> mMeshLayerIndices = new HashMap<MeshLayer, Integer>();

    /**
     * Computes the bounds, then the cell counts, then bins each triangle's bounding box into
     * cells. PlatformUtil.getInstance() must already be set, because its Tracing is fetched here.
     */
    public MeshGrid(ShaderManager shaderManager,
        MeshLayer[] meshLayers, int tileSizeX, int tileSizeY) {

        mShaderManager = shaderManager;
        mTileSizeX = tileSizeX;
        mTileSizeY = tileSizeY;
        mTracing = PlatformUtil.getInstance().getTracing();
        mActiveQueryStates.ensureCapacity(1024);

        for (MeshLayer meshLayer : meshLayers) {
            minX = Math.min(minX, meshLayer.minX);
            minY = Math.min(minY, meshLayer.minY);
            maxX = Math.max(maxX, meshLayer.maxX);
            maxY = Math.max(maxY, meshLayer.maxY);
        }


        // Counts round up so a partial tile still gets a cell: a width of 250 with tileSizeX 100
        // gives 3 columns.
        mCols = (int)Math.ceil((maxX - minX) / tileSizeX);
        mRows = (int)Math.ceil((maxY - minY) / tileSizeY);
        mCells = new Cell[mCols * mRows];
        // A zero width or height leaves no cells; returning before mTracing.begin keeps the trace
        // calls paired, and prepareToRender later finds no cells and returns false.
        if (mCells.length == 0) {
            return;
        }

        mTracing.begin("getDrawRange");
        // One triangle spanning the grid's full bounds, two floats per vertex.
        float[] emptyRange = new float[] {
            minX, minY,
            maxX, minY,
            maxX, maxY,
        };

        for (MeshLayer meshLayer : meshLayers) {
            for (int meshIndex = 0; meshIndex < meshLayer.meshCount(); ++meshIndex) {
                float[] triangles = meshLayer.getMeshTriangles(meshIndex);
                int floatsPerVertex = meshLayer.getMeshFloatsPerVertex(meshIndex);
                // A mesh with no triangle data gets emptyRange instead, so it lands in every cell
                // with primitive range 0 to 3.
                if (triangles == null) {
                    floatsPerVertex = 2;
                    triangles = emptyRange;
                }

                // Vertex data is interleaved and only the first two floats of each vertex, x and
                // y, are read; 45 floats at 5 per vertex give 3 triangles.
                int triangleCount = triangles.length / (floatsPerVertex * 3);
                for (int triangleIndex = 0; triangleIndex < triangleCount; triangleIndex++) {
                    float mx = Float.MAX_VALUE;
                    float my = Float.MAX_VALUE;
                    float Mx = -Float.MAX_VALUE;
                    float My = -Float.MAX_VALUE;
                    for (int vertex = 0; vertex < 3; ++vertex) {
                        int vertexOffset = (triangleIndex * 3 + vertex) * floatsPerVertex;
                        mx = Math.min(mx, triangles[vertexOffset]);
                        my = Math.min(my, triangles[vertexOffset + 1]);
                        Mx = Math.max(Mx, triangles[vertexOffset]);
                        My = Math.max(My, triangles[vertexOffset + 1]);
                    }

                    // Casting before dividing truncates toward zero, so a coordinate slightly
                    // below the origin still maps to cell 0.
                    int minCellX1 = (int)(mx - minX) / tileSizeX;
                    int minCellY1 = (int)(my - minY) / tileSizeY;
                    int minCellX2 = (int)(Mx - minX) / tileSizeX;
                    int minCellY2 = (int)(My - minY) / tileSizeY;

                    // Clamping keeps indices inside the grid: with width 200 and tileSizeX 100
                    // there are 2 columns, and a vertex at maxX gives 200 / 100 = 2, pulled back
                    // to 1.
                    minCellX1 = MathUtils.clamp(minCellX1, 0, mCols - 1);
                    minCellY1 = MathUtils.clamp(minCellY1, 0, mRows - 1);
                    minCellX2 = MathUtils.clamp(minCellX2, 0, mCols - 1);
                    minCellY2 = MathUtils.clamp(minCellY2, 0, mRows - 1);

                    for (int cellY = minCellY1; cellY <= minCellY2; ++cellY) {
                        for (int cellX = minCellX1; cellX <= minCellX2; ++cellX) {
                            Cell cell = mCells[cellX + cellY * mCols];
                            if (cell == null) {
                                cell = new Cell();
                                cell.meshes = new ArrayList<MeshEntry>();
                                mCells[cellX + cellY * mCols] = cell;
                            }

                            // A second triangle of the same mesh in this cell widens the existing
                            // entry to span from the lowest to the highest triangle, including
                            // triangles in between: triangles 2 and 5 give primitiveIndex 6 and
                            // count 12.
                            boolean added = false;
                            for (int existingIndex = 0;
                                    existingIndex < cell.meshes.size(); ++existingIndex) {
                                MeshEntry entry = cell.meshes.get(existingIndex);
                                if (entry.meshLayer == meshLayer && entry.meshIndex == meshIndex) {
                                    int existingStart = entry.primitiveIndex;
                                    int existingEnd = entry.primitiveIndex + entry.primitiveCount;
                                    int toAddStart = triangleIndex * 3;
                                    int toAddEnd = triangleIndex * 3 + 3;
                                    int newStart = Math.min(existingStart, toAddStart);
                                    int newEnd = Math.max(existingEnd, toAddEnd);
                                    entry.primitiveIndex = newStart;
                                    entry.primitiveCount = newEnd - newStart;
                                    added = true;
                                }
                            }

                            if (!added) {
                                MeshEntry entry = new MeshEntry();
                                entry.meshLayer = meshLayer;
                                entry.meshIndex = meshIndex;
                                entry.primitiveIndex = triangleIndex * 3;
                                entry.primitiveCount = 3;
                                // Entries of one mesh in different cells share a single
                                // QueryState, which prepareToRender uses to merge them.
                                entry.queryState = getOrCreateQueryState(meshLayer, meshIndex);
                                cell.meshes.add(entry);
                            }
                        }
                    }
                }
            }
        }
        mTracing.end();
    }

    QueryState getOrCreateQueryState(MeshLayer meshLayer, int meshIndex) {
        // The constructor finishes one mesh before starting the next, so any existing match is the
        // last element and is found at once.
        for (int i = mQueryStates.size() - 1; i >= 0; --i) {
            if (mQueryStates.get(i).meshLayer == meshLayer &&
                mQueryStates.get(i).meshIndex == meshIndex) {
                return mQueryStates.get(i);
            }
        }
        if (!mMeshLayerIndices.containsKey(meshLayer)) {
            mMeshLayerIndices.put(meshLayer, mMeshLayerIndices.size());
        }
        QueryState queryState = new QueryState();
        // Packs, from high bits to low: layer index from bit 24, blending from bit 23, mesh index
        // from bit 8, shader ordinal in the low 8 bits. For example, layer 1, blending 0, mesh 2
        // and ordinal 3 give 16777216 + 512 + 3 = 16777731.
        queryState.key = (mMeshLayerIndices.get(meshLayer) << 24)
            + (meshLayer.meshBlending(meshIndex) << 23)
            + (meshIndex << 8)
            + meshLayer.meshShaderType(meshIndex).ordinal();
        queryState.meshLayer = meshLayer;
        queryState.meshIndex = meshIndex;
        mQueryStates.add(queryState);
        return queryState;
    }

    /**
     * Ascending key order draws layers in registration order, and within a layer blending-0 meshes
     * come before blending-1 meshes, each in mesh order.
     */
    private Comparator<QueryState> mQueryStateComparator = new Comparator<QueryState>() {
        @Override
        public int compare(QueryState a, QueryState b) {
            return Integer.signum(a.key - b.key);
        }
    };

    /**
     * Builds the visible mesh list for a view rectangle in world units and returns whether any
     * mesh is visible. If the covered cell range matches the previous call, the stored list is
     * reused unchanged.
     */
    public boolean prepareToRender(float x, float y, float width, float height) {
        mTracing.begin("query");
        // Iterate over cells that fit inside the x, y, width, height region.
        int cellX1 = Math.max((int)((x - minX) / mTileSizeX), 0);
        int cellY1 = Math.max((int)((y - minY) / mTileSizeY), 0);
        // The +1 adds one unit of slack on the far side: with minX 0, tileSizeX 100, x 0 and width
        // 199, this reaches cell (0 + 199 + 1) / 100 = 2.
        int cellX2 = Math.min((int)((x + width + 1 - minX) / mTileSizeX), mCols - 1);
        int cellY2 = Math.min((int)((y + height + 1 - minY) / mTileSizeY), mRows - 1);

        // Merged ranges depend only on which cells are covered, so the same rectangle means the
        // sorted list from last time is still correct.
        if (mPrevCellX1 == cellX1 &&
            mPrevCellY1 == cellY1 &&
            mPrevCellX2 == cellX2 &&
            mPrevCellY2 == cellY2) {
            mTracing.end();
            return !mActiveQueryStates.isEmpty();
        }

        mPrevCellX1 = cellX1;
        mPrevCellY1 = cellY1;
        mPrevCellX2 = cellX2;
        mPrevCellY2 = cellY2;
        // Clearing the list and advancing mQueryFrame makes each state's first hit in this rebuild
        // reset its range instead of merging with stale values.
        mActiveQueryStates.clear();

        mQueryFrame++;
        for (int cellY = cellY1; cellY <= cellY2; ++cellY) {
            for (int cellX = cellX1; cellX <= cellX2; ++cellX) {
                Cell cell = mCells[cellX + cellY * mCols];
                if (cell == null) {
                    continue;
                }
                for (int entryIndex = 0; entryIndex < cell.meshes.size(); ++entryIndex) {
                    MeshEntry entry = cell.meshes.get(entryIndex);
                    QueryState queryState = entry.queryState;
                    // This is the first visible cell for this mesh in the rebuild, so the entry's
                    // range is copied and the state is listed once.
                    if (queryState.queryFrame != mQueryFrame) {
                        queryState.queryFrame = mQueryFrame;
                        queryState.primitiveIndex = entry.primitiveIndex;
                        queryState.primitiveCount = entry.primitiveCount;
                        mActiveQueryStates.add(queryState);
                    } else {
                        // Later cells widen the range to the union: a start of 0 with count 9 and
                        // a start of 30 with count 6 merge to start 0, count 36, so one draw
                        // covers both along with the triangles between them.
                        int existingStart = queryState.primitiveIndex;
                        int existingEnd = queryState.primitiveIndex + queryState.primitiveCount;
                        int toAddStart = entry.primitiveIndex;
                        int toAddEnd = entry.primitiveIndex + entry.primitiveCount;
                        int newStart = Math.min(existingStart, toAddStart);
                        int newEnd = Math.max(existingEnd, toAddEnd);
                        queryState.primitiveIndex = newStart;
                        queryState.primitiveCount = newEnd - newStart;
                    }
                }
            }
        }

        if (mActiveQueryStates.isEmpty()) {
            mTracing.end();
            return false;
        } else {
            // render follows this key order as its draw order.
            Collections.sort(mActiveQueryStates, mQueryStateComparator);
            mTracing.end();
            return true;
        }
    }

    /**
     * Reports whether any visible mesh belongs to the given pass, using the same split as inPass.
     * It reads the list from the latest prepareToRender.
     */
    public boolean shouldRender(RenderingState state) {
        for (int i = 0; i < mActiveQueryStates.size(); ++i) {
            QueryState queryState = mActiveQueryStates.get(i);
            ShaderType meshShaderType = queryState.meshLayer.meshShaderType(queryState.meshIndex);
            switch (meshShaderType) {
                case HSV_ALPHA:
                case HSV_ALPHA_MASK:
                    if (state.pass == RenderingState.Pass.TRANSPARENT) {
                        return true;
                    }
                    break;
                case CRYSTAL_TINT:
                case CRYSTAL_TINT_MASK:
                    if (state.pass == RenderingState.Pass.TRANSPARENT) {
                        return true;
                    }
                    break;
                default:
                    if (state.pass == RenderingState.Pass.OPAQUE) {
                        return true;
                    }
            }
        }
        return false;
    }

    /**
     * Pass split shared by shouldRender and render: the HSV_ALPHA and CRYSTAL_TINT shaders and
     * their mask variants draw in TRANSPARENT, and any other shader draws in OPAQUE.
     */
    private static boolean inPass(ShaderType shader, RenderingState.Pass pass) {
        switch (shader) {
            case CRYSTAL_TINT:
            case CRYSTAL_TINT_MASK:
            case HSV_ALPHA:
            case HSV_ALPHA_MASK:
                return pass == RenderingState.Pass.TRANSPARENT;
            default:
                return pass == RenderingState.Pass.OPAQUE;
        }
    }

    /**
     * Draws the listed meshes of state.pass in key order. state carries the current shader, blend
     * function, seenShaders bits and texture across calls, so a shader change or glBlendFunc call
     * happens only when a mesh differs from the one drawn before, even across separate render
     * calls.
     */
    public void render(RenderingState state, RenderingParameters parameters,
        Matrix4 projectionMatrix) {

        mTracing.begin("render");

        for (int i = 0; i < mActiveQueryStates.size(); ++i) {
            QueryState queryState = mActiveQueryStates.get(i);
            // Meshes whose shader belongs to the other pass are left for that pass's call.
            if (!inPass(queryState.meshLayer.meshShaderType(queryState.meshIndex), state.pass)) {
                continue;
            }

            // On a shader change, GL blending is set for the new shader before it is bound:
            // HSV_ALPHA shaders always blend, and the others blend only when
            // parameters.forceBlending is set.
            if (queryState.meshLayer.meshShaderType(queryState.meshIndex) != state.shader) {
                ShaderType shaderType = queryState.meshLayer.meshShaderType(queryState.meshIndex);
                switch (shaderType) {
                    case HSV_ALPHA:
                    case HSV_ALPHA_MASK:
                        if (state.pass != RenderingState.Pass.TRANSPARENT) {
                            continue;
                        }
                        Gdx.gl20.glEnable(GL20.GL_BLEND);
                        break;
                    case CRYSTAL_TINT:
                    case CRYSTAL_TINT_MASK:
                        if (state.pass != RenderingState.Pass.TRANSPARENT) {
                            continue;
                        }
                        if (parameters.forceBlending) {
                            Gdx.gl20.glEnable(GL20.GL_BLEND);
                        } else {
                            Gdx.gl20.glDisable(GL20.GL_BLEND);
                        }
                        break;
                    default:
                        if (state.pass != RenderingState.Pass.OPAQUE) {
                            continue;
                        }
                        if (parameters.forceBlending) {
                            Gdx.gl20.glEnable(GL20.GL_BLEND);
                        } else {
                            Gdx.gl20.glDisable(GL20.GL_BLEND);
                        }
                }
                if (DebugInfo.renderingStats != null) {
                    DebugInfo.renderingStats.totalShaderSwitches++;
                }
                state.shader = shaderType;
                mShaderManager.getShader(state.shader).begin();
                // seenShaders holds one bit per shader ordinal, so ordinal 3 tests bit value 8.
                // Uniforms are set only the first time a shader is bound for this state, so their
                // values come from the parameters passed at that time.
                if ((state.seenShaders & (1 << state.shader.ordinal())) == 0) {
                    state.seenShaders |= 1 << state.shader.ordinal();
                    setupShaderUniforms(state, parameters, state.shader,
                        mShaderManager.getShader(state.shader), projectionMatrix);
                }
            }

            // 0 selects premultiplied-alpha blending (ONE, ONE_MINUS_SRC_ALPHA) and 1 selects
            // additive blending (ONE, ONE).
            if (queryState.meshLayer.meshBlending(queryState.meshIndex) != state.blendingFunc) {
                state.blendingFunc = queryState.meshLayer.meshBlending(queryState.meshIndex);
                if (state.blendingFunc == 0) {
                    Gdx.gl20.glBlendFunc(GL20.GL_ONE, GL20.GL_ONE_MINUS_SRC_ALPHA);
                } else if (state.blendingFunc == 1) {
                    Gdx.gl20.glBlendFunc(GL20.GL_ONE, GL20.GL_ONE);
                }
            }

            // Draws only the merged primitive range of this mesh, with the shader bound above.
            queryState.meshLayer.render(
                state,
                mShaderManager.getShader(state.shader),
                queryState.meshIndex,
                queryState.primitiveIndex,
                queryState.primitiveCount);
        }
        mTracing.end();
    }

    /**
     * Runs right after the shader's begin(), so uniforms go to the bound program.
     */
    private void setupShaderUniforms(RenderingState state, RenderingParameters parameters,
        ShaderType shaderType, ShaderProgram shaderProgram, Matrix4 projectionMatrix) {

        shaderProgram.setUniformMatrix("u_projTrans", projectionMatrix);

        // The main texture reads from unit 0, and a second sampler, when the shader declares one,
        // reads from unit 1.
        shaderProgram.setUniformi("u_sampler", 0);
        if (shaderProgram.hasUniform("u_sampler2")) {
            shaderProgram.setUniformi("u_sampler2", 1);
        }

        if (shaderType == ShaderType.CRYSTAL_TINT ||
            shaderType == ShaderManager.ShaderType.CRYSTAL_TINT_MASK) {
            shaderProgram.setUniformf("u_fadeAmount", parameters.invFadeToBlackAmount);
            shaderProgram.setUniformf("u_zoomFactor", parameters.crystalZoomFactor);
            shaderProgram.setUniformf("u_highlightFactor", parameters.crystalHighlightFactor);
            shaderProgram.setUniformf("u_highlightCoord",
                parameters.crystalHighlightX, parameters.crystalHighlightY);
            // The background is bound to unit 0, so state.texture is cleared because the
            // previously tracked texture no longer occupies that unit; the shader is begun again
            // after flushBackground.
            if (parameters.backgroundTextureProvider != null) {
                parameters.backgroundTextureProvider.flushBackground().bind(0);
                state.texture = null;
                shaderProgram.begin();
            }
        }



        // Only the mask variants receive the mask color.
        if (shaderType == ShaderType.TINT_MASK ||
            shaderType == ShaderType.HSV_ALPHA_MASK ||
            shaderType == ShaderType.CRYSTAL_TINT_MASK ||
            shaderType == ShaderType.GLITTER_TINT_MASK ||
            shaderType == ShaderType.LIGHTMAP_MASK) {
            shaderProgram.setUniformf("u_maskColor",
                parameters.maskColor.r, parameters.maskColor.g,
                parameters.maskColor.b, parameters.maskColor.a);
        }

        // Only the glitter shaders receive these three values.
        if (shaderType == ShaderType.GLITTER_TINT ||
            shaderType == ShaderType.GLITTER_TINT_MASK) {
            shaderProgram.setUniformf("u_glitterStrength", parameters.glitterStrength);
            shaderProgram.setUniformf("u_glitterSharpness", parameters.glitterSharpness);
            shaderProgram.setUniformf("u_glitterNoise", parameters.glitterNoise);
        }
    }
}
