/*
 * Provides a texture that ModelIndex binds for crystal shaders, with release and reset operations.
 */
package app.graphics.shader;

import graphics.Texture;

public interface TileSource {
  Texture getRegion();

  void release();

  void reset();
}
