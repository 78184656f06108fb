/*
 * Spatial grid index over the triangles of several particle batches, used to draw only geometry
 * overlapping a view rectangle. The constructor takes the union bounds, splits them into cells,
 * and records in each cell, per batch part, one vertex range covering that part's triangles
 * touching the cell; all such records for a part share one Entry. query merges those ranges across
 * the visible cells into the Entries, sorts them and caches the cell range. render and
 * hasMatchingPass read the list query built, so query must run before them.
 */
package app.graphics.shader;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Matrix4;

import app.Gdx;
import app.graphics.RenderBatch;
import app.platform.PlatformServices;
import app.platform.Profiler;
import app.ui.StatsOverlay;
import math.MathUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class ModelIndex {
  /**
   * One Entry per batch and part index, shared by every cell Part that feeds it.
   */
  ArrayList<Entry> entries;
  /**
   * Entries overlapping the last queried cell range, sorted by sortKey; rebuilt only when that
   * range changes.
   */
  ArrayList<Entry> visibleEntries;
  /**
   * Dense id per batch in order of first use, placed in the top bits of sortKey.
   */
  HashMap<ParticleBatch, Integer> entryIds;
  /**
   * Union bounds start at the extremes so the first batch replaces them.
   */
  public float minX = Float.MAX_VALUE;
  public float minY = Float.MAX_VALUE;
  public float maxX = -3.4028235E38f;
  public float maxY = -3.4028235E38f;
  private int cellWidth;
  private int cellHeight;
  private int columns;
  private int rows;
  /**
   * Row-major grid indexed columns*cy+cx; cells that no triangle touches stay null.
   */
  private Cell2[] cells;
  /**
   * Cell range of the previous query; starting at MAX_VALUE means the first query can never match
   * it, since query clamps the far cells to the grid.
   */
  private int lastMinCellX = Integer.MAX_VALUE;
  private int lastMinCellY = Integer.MAX_VALUE;
  private int lastMaxCellX = Integer.MAX_VALUE;
  private int lastMaxCellY = Integer.MAX_VALUE;
  /**
   * Raised on each non-cached query; an Entry whose lastQueryId differs has not been seen in this
   * query yet, so no flags need clearing between queries.
   */
  private int queryId = 0;
  private Profiler profiler;
  private ShaderLibrary library;
  /**
   * Ascending sortKey puts the batch id in the highest bits of the order.
   */
  private Comparator<Entry> entryOrder = new Comparator<Entry>() {
    @Override
    public int compare(Entry lhs, Entry rhs) {
      return Integer.signum(lhs.sortKey - rhs.sortKey);
    }
  };

  /**
   * Draw command for one batch part: start and count hold the merged vertex range for the current
   * query, and layer is the part index handed to the batch's shader, blend and render calls.
   */
  static class Entry {
    public int count;
    public int layer;
    public int lastQueryId = -1;
    public int sortKey;
    public ParticleBatch source;
    public int start;
  }

  /**
   * A cell's record of one batch part: the vertex span [start, start+count) covering that part's
   * triangles touching the cell, plus the shared Entry it feeds.
   */
  static class Part {
    public int count;
    public Entry entry;
    public ParticleBatch owner;
    public int partIndex;
    public int start;
  }

  static class Cell2 {
    public ArrayList<Part> items;
  }

  public ModelIndex(ShaderLibrary library, ParticleBatch[] batches, int cellWidth, int cellHeight) {
    this.entries = new ArrayList<>();
    this.visibleEntries = new ArrayList<>();
    this.entryIds = new HashMap<>();
    this.library = library;
    this.cellWidth = cellWidth;
    this.cellHeight = cellHeight;
    this.profiler = PlatformServices.getInstance().getProfiler();
    this.visibleEntries.ensureCapacity(1024);
    for (ParticleBatch batch : batches) {
      this.minX = Math.min(this.minX, batch.minX);
      this.minY = Math.min(this.minY, batch.minY);
      this.maxX = Math.max(this.maxX, batch.maxX);
      this.maxY = Math.max(this.maxY, batch.maxY);
    }
    // Counts round up so the far edge fits; e.g. width 250 with cellWidth 100 gives 3 columns.
    this.columns = (int) Math.ceil((this.maxX - this.minX) / cellWidth);
    this.rows = (int) Math.ceil((this.maxY - this.minY) / cellHeight);
    this.cells = new Cell2[this.rows * this.columns];
    // With an extent that rounds to zero cells the grid is empty; query's cell range is then empty
    // too, so it returns false.
    if (this.cells.length == 0) {
      return;
    }
    this.profiler.begin("getDrawRange");
    // Stand-in triangle over the whole bounds, used for parts without vertex data
    float[] emptyGeometry = {this.minX, this.minY, this.maxX, this.minY, this.maxX, this.maxY};
    for (ParticleBatch batch : batches) {
      for (int partIndex = 0; partIndex < batch.getCount(); partIndex++) {
        float[] vertices = batch.getVertices(partIndex);
        int stride = batch.getStride(partIndex);
        if (vertices == null) {
          vertices = emptyGeometry;
          stride = 2;
        }
        // Vertices are read as whole triangles of three strided vertices whose first two floats
        // are x and y; floats past the last full triangle are ignored, e.g. stride 5 and 32 floats
        // give 2 triangles.
        int triangleCount = vertices.length / (stride * 3);
        for (int t = 0; t < triangleCount; t++) {
          float triMinX = Float.MAX_VALUE;
          float triMinY = Float.MAX_VALUE;
          float triMaxX = -3.4028235E38f;
          float triMaxY = -3.4028235E38f;
          for (int v = 0; v < 3; v++) {
            int index = ((t * 3) + v) * stride;
            triMinX = Math.min(triMinX, vertices[index]);
            triMinY = Math.min(triMinY, vertices[index + 1]);
            triMaxX = Math.max(triMaxX, vertices[index]);
            triMaxY = Math.max(triMaxY, vertices[index + 1]);
          }
          // The cast truncates before integer division, and clamping keeps edge and out-of-range
          // triangles inside the grid; e.g. minX 0, cellWidth 100 and a triangle spanning x 150 to
          // 320 cover columns 1 to 3.
          int mx = (int) (triMinX - this.minX) / cellWidth;
          int my = (int) (triMinY - this.minY) / cellHeight;
          int mxe = (int) (triMaxX - this.minX) / cellWidth;
          int mye = (int) (triMaxY - this.minY) / cellHeight;
          mx = MathUtils.clamp(mx, 0, this.columns - 1);
          my = MathUtils.clamp(my, 0, this.rows - 1);
          mxe = MathUtils.clamp(mxe, 0, this.columns - 1);
          mye = MathUtils.clamp(mye, 0, this.rows - 1);
          // Register the triangle in every grid cell its bounding box touches
          for (int cy = my; cy <= mye; cy++) {
            for (int cx = mx; cx <= mxe; cx++) {
              Cell2 cell = this.cells[(this.columns * cy) + cx];
              if (cell == null) {
                cell = new Cell2();
                cell.items = new ArrayList<>();
                this.cells[(this.columns * cy) + cx] = cell;
              }
              // Merging keeps one contiguous range per part in each cell, so the range can also
              // cover triangles between them that never touch the cell; e.g. triangles 2 and 5
              // give start 6, count 12.
              int match = 0;
              for (int p = 0; p < cell.items.size(); p++) {
                Part part = cell.items.get(p);
                if (part.owner == batch && part.partIndex == partIndex) {
                  int start = part.start;
                  int end = part.start + part.count;
                  int start2 = Math.min(start, t * 3);
                  int end2 = Math.max(end, (t * 3) + 3);
                  part.start = start2;
                  part.count = end2 - start2;
                  match = 1;
                }
              }
              if (match == 0) {
                Part newPart = new Part();
                newPart.owner = batch;
                newPart.partIndex = partIndex;
                newPart.start = t * 3;
                newPart.count = 3;
                // Every Part of the same batch part points at one Entry, which query uses to
                // accumulate their ranges.
                newPart.entry = entryFor(batch, partIndex);
                cell.items.add(newPart);
              }
            }
          }
        }
      }
    }
    this.profiler.end();
  }

  /**
   * Returns whether any entry overlaps the rectangle in index coordinates, leaving those entries
   * sorted in visibleEntries with their merged vertex ranges.
   */
  public boolean query(float x, float y, float w, float h) {
    this.profiler.begin("query");
    // Near cells clamp to zero and far cells to the last column or row; the added 1.0 pulls a far
    // edge lying within one unit of the next cell into it, e.g. minX 0, cellWidth 100, x 50, w
    // 149.5 gives columns 0 to 2.
    int mx = Math.max((int) ((x - this.minX) / this.cellWidth), 0);
    int my = Math.max((int) ((y - this.minY) / this.cellHeight), 0);
    int mxe = Math.min((int) ((x + w + 1.0f - this.minX) / this.cellWidth), this.columns - 1);
    int mye = Math.min((int) ((y + h + 1.0f - this.minY) / this.cellHeight), this.rows - 1);
    // Same cell range as before: the previous list and its ranges still hold, so it is reused
    // without rescanning.
    if (this.lastMinCellX == mx && this.lastMinCellY == my && this.lastMaxCellX == mxe && this.lastMaxCellY == mye) {
      this.profiler.end();
      return !this.visibleEntries.isEmpty();
    }
    this.lastMinCellX = mx;
    this.lastMinCellY = my;
    this.lastMaxCellX = mxe;
    this.lastMaxCellY = mye;
    this.visibleEntries.clear();
    this.queryId++;
    for (int cy = my; cy <= mye; cy++) {
      for (int cx = mx; cx <= mxe; cx++) {
        Cell2 cell = this.cells[(this.columns * cy) + cx];
        if (cell != null) {
          for (int p = 0; p < cell.items.size(); p++) {
            Part part = cell.items.get(p);
            Entry entry = part.entry;
            // The first Part of an Entry in this query resets its range; later ones widen it to
            // the union span, e.g. 0..3 and 9..12 become start 0, count 12.
            if (entry.lastQueryId != this.queryId) {
              entry.lastQueryId = this.queryId;
              entry.start = part.start;
              entry.count = part.count;
              this.visibleEntries.add(entry);
            } else {
              int start = entry.start;
              int end = entry.start + entry.count;
              int start2 = Math.min(start, part.start);
              int end2 = Math.max(end, part.start + part.count);
              entry.start = start2;
              entry.count = end2 - start2;
            }
          }
        }
      }
    }
    if (this.visibleEntries.isEmpty()) {
      this.profiler.end();
      return false;
    }
    Collections.sort(this.visibleEntries, this.entryOrder);
    this.profiler.end();
    return true;
  }

  /**
   * Draws the visible entries of the pass named by previousState.transparency, changing shader,
   * blend toggle and blend function only when they differ from previousState, which it updates so
   * the next call continues from there.
   */
  public void render(RenderState previousState, ShaderParams params, Matrix4 camera) {
    this.profiler.begin("render");
    for (int i = 0; i < this.visibleEntries.size(); i++) {
      Entry entry = this.visibleEntries.get(i);
      if (!inPass(entry.source.getShader(entry.layer), previousState.transparency)) {
        continue;
      }
      if (entry.source.getShader(entry.layer) != previousState.shaderType) {
        ShaderLibrary.ShaderType nextShaderType = entry.source.getShader(entry.layer);
        // Entries that do not belong to the current pass are skipped
        switch (nextShaderType) {
          case CRYSTAL_TINT:
          case CRYSTAL_TINT_MASK:
            if (previousState.transparency != RenderState.Transparency.TRANSPARENT) {
              continue;
            }
            // params.blendEnabled decides the toggle for this shader group, while the HSV_ALPHA
            // group always enables it.
            if (params.blendEnabled) {
              Gdx.gl.glEnable(3042);
            } else {
              Gdx.gl.glDisable(3042);
            }
            break;
          case HSV_ALPHA:
          case HSV_ALPHA_MASK:
            if (previousState.transparency != RenderState.Transparency.TRANSPARENT) {
              continue;
            }
            Gdx.gl.glEnable(3042);
            break;
          default:
            if (previousState.transparency != RenderState.Transparency.OPAQUE) {
              continue;
            }
            if (params.blendEnabled) {
              Gdx.gl.glEnable(3042);
            } else {
              Gdx.gl.glDisable(3042);
            }
            break;
        }
        // Each shader switch counts as one draw call while the stats object is present.
        StatsOverlay.RenderStats renderStats = StatsOverlay.renderStats;
        if (renderStats != null) {
          renderStats.drawCalls++;
        }
        previousState.shaderType = nextShaderType;
        this.library.getShader(previousState.shaderType).begin();
        // mode keeps one bit per shader ordinal, and uniforms are set only on a shader whose bit
        // is clear; e.g. ordinal 3 tests and sets bit value 8, so ordinals must stay below 32.
        if ((previousState.mode & (1 << previousState.shaderType.ordinal())) == 0) {
          previousState.mode |= 1 << previousState.shaderType.ordinal();
          setUniforms(previousState, params, previousState.shaderType, this.library.getShader(previousState.shaderType), camera);
        }
      }
      // The blend function changes only when the entry's mode differs; modes 0 and 1 pick two
      // functions, and any other value updates blendSrc without a GL call.
      if (entry.source.getBlendMode(entry.layer) != previousState.blendSrc) {
        previousState.blendSrc = entry.source.getBlendMode(entry.layer);
        if (previousState.blendSrc == 0) {
          Gdx.gl.glBlendFunc(1, 771);
        } else if (previousState.blendSrc == 1) {
          Gdx.gl.glBlendFunc(1, 1);
        }
      }
      // Draws only the merged range query built for this entry, with the shader currently recorded
      // in previousState.
      entry.source.render(previousState, this.library.getShader(previousState.shaderType), entry.layer, entry.start, entry.count);
    }
    this.profiler.end();
  }

  /**
   * Reports whether any visible entry belongs to the pass for state.transparency, by the same
   * grouping as inPass; each break leaves only the switch, so the scan continues.
   */
  public boolean hasMatchingPass(RenderState state) {
    for (int i = 0; i < this.visibleEntries.size(); i++) {
      Entry entry = this.visibleEntries.get(i);
      ShaderLibrary.ShaderType shader = entry.source.getShader(entry.layer);
      switch (shader) {
        case CRYSTAL_TINT:
        case CRYSTAL_TINT_MASK:
          if (state.transparency != RenderState.Transparency.TRANSPARENT) {
            break;
          } else {
            return true;
          }
        case HSV_ALPHA:
        case HSV_ALPHA_MASK:
          if (state.transparency != RenderState.Transparency.TRANSPARENT) {
            break;
          } else {
            return true;
          }
        default:
          if (state.transparency != RenderState.Transparency.OPAQUE) {
            break;
          } else {
            return true;
          }
      }
    }
    return false;
  }

  /**
   * The CRYSTAL_TINT and HSV_ALPHA groups draw in the transparent pass; every other type draws in
   * the opaque pass.
   */
  private static boolean inPass(ShaderLibrary.ShaderType shader, RenderState.Transparency transparency) {
    switch (shader) {
      case CRYSTAL_TINT:
      case CRYSTAL_TINT_MASK:
      case HSV_ALPHA:
      case HSV_ALPHA_MASK:
        return transparency == RenderState.Transparency.TRANSPARENT;
      default:
        return transparency == RenderState.Transparency.OPAQUE;
    }
  }

  /**
   * Returns the Entry for batch and part index, creating it on first request; the scan starts at
   * the newest Entry, where repeated requests for the same part find it at once.
   */
  Entry entryFor(ParticleBatch batch, int partIndex) {
    for (int i = this.entries.size() - 1; i >= 0; i--) {
      if (this.entries.get(i).source == batch && this.entries.get(i).layer == partIndex) {
        return this.entries.get(i);
      }
    }
    // A new batch gets the current map size as its id, giving 0, 1, 2 in first-use order.
    if (!this.entryIds.containsKey(batch)) {
      this.entryIds.put(batch, this.entryIds.size());
    }
    // e.g. batch id 2, blend mode 1, part 5, ordinal 3: 33554432 + 8388608 + 1280 + 3 = 41944323.
    Entry entry = new Entry();
    // Sort key packs batch id, blend mode, part index and shader type
    entry.sortKey = (this.entryIds.get(batch).intValue() << 24) + (batch.getBlendMode(partIndex) << 23) + (partIndex << 8) + batch.getShader(partIndex).ordinal();
    entry.source = batch;
    entry.layer = partIndex;
    this.entries.add(entry);
    return entry;
  }

  /**
   * Sets projection and sampler units on every shader, then group-specific values: crystal
   * parameters and optional texture, mask colour, glitter settings.
   */
  private void setUniforms(RenderState state, ShaderParams params, ShaderLibrary.ShaderType shader, RenderBatch renderBatch, Matrix4 camera) {
    renderBatch.setUniformMatrix("u_projTrans", camera);
    renderBatch.setUniformi("u_sampler", 0);
    if (renderBatch.hasUniform("u_sampler2")) {
      renderBatch.setUniformi("u_sampler2", 1);
    }
    if (shader == ShaderLibrary.ShaderType.CRYSTAL_TINT || shader == ShaderLibrary.ShaderType.CRYSTAL_TINT_MASK) {
      renderBatch.setUniformf("u_fadeAmount", params.fadeAmount);
      renderBatch.setUniformf("u_zoomFactor", params.zoomFactor);
      renderBatch.setUniformf("u_highlightFactor", params.highlightFactor);
      renderBatch.setUniformf("u_highlightCoord", params.highlightX, params.highlightY);
      TileSource region = params.source;
      // A non-null source is bound to unit 0 in place of whatever state.texture recorded, so that
      // field is cleared before begin runs again.
      if (region != null) {
        region.getRegion().bind(0);
        state.texture = null;
        renderBatch.begin();
      }
    }
    if (shader == ShaderLibrary.ShaderType.TINT_MASK || shader == ShaderLibrary.ShaderType.HSV_ALPHA_MASK || shader == ShaderLibrary.ShaderType.CRYSTAL_TINT_MASK || shader == ShaderLibrary.ShaderType.GLITTER_TINT_MASK || shader == ShaderLibrary.ShaderType.LIGHTMAP_MASK) {
      Color color = params.maskColor;
      renderBatch.setUniformf("u_maskColor", color.r, color.g, color.b, color.a);
    }
    if (shader == ShaderLibrary.ShaderType.GLITTER_TINT || shader == ShaderLibrary.ShaderType.GLITTER_TINT_MASK) {
      renderBatch.setUniformf("u_glitterStrength", params.glitterStrength);
      renderBatch.setUniformf("u_glitterSharpness", params.glitterSharpness);
      renderBatch.setUniformf("u_glitterNoise", params.glitterNoise);
    }
  }
}
