/*
 * Turns a level mesh layer's flat vertex lists into one interleaved vertex array per mesh, all at
 * one fixed depth, and picks a shader type and blending mode for each mesh. The constructor runs
 * addMesh once per mesh, filling parallel arrays indexed by mesh number. prepareToDraw must run
 * before render, because it fetches textures from the level data and builds the GPU meshes.
 * Triangle meshes are reordered by each triangle's smallest x, so getMeshDrawRangeForRect can
 * binary-search one contiguous vertex range that covers a rectangle. The public min/max fields
 * hold the bounds of every mesh added.
 */
package com.zallalia.fastlikeafox.rendering;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.Texture.TextureWrap;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.zallalia.fastlikeafox.Level;
import com.zallalia.fastlikeafox.rendering.ShaderManager.ShaderType;
import com.zallalia.fastlikeafox.ui.DebugInfo;

import java.util.Arrays;
import java.util.Comparator;

public class MeshLayer {
	Mesh[] mMeshes;
	Texture[] mTextures;
	Texture[] mTextures2;
	int[] mMeshPrimitiveTypes;
	ShaderType[] mShaderTypes;
	/**
	 * Holds 1 where the mesh asks for "add" blending; every other entry stays 0.
	 */
	int[] mBlending;
	int[] mMeshFloatsPerVertex;
	/**
	 * Largest x extent of any single triangle in each mesh. It starts at 0 and is used to widen
	 * the left-edge search in getMeshDrawRangeForRect.
	 */
	float[] mMeshMaxTriangleWidth;
	boolean mUseMaskShaders;
	
	int mMeshCount = 0;
	private Level.MeshLayer mLevelMeshLayer;
	private boolean[] mHasTexCoordAttrib;
	private boolean[] mHasTexCoord2Attrib;
	private boolean[] mHasColorAttrib;
	private int[] mVertexCount;
	private float[][] mVertexData;
	/**
	 * These bounds widen with every vertex added; for a layer with no vertices they keep their
	 * starting extremes.
	 */
	public float minX = Float.MAX_VALUE;
	public float minY = Float.MAX_VALUE;
	public float maxX = -Float.MAX_VALUE;
	public float maxY = -Float.MAX_VALUE;
	
	public MeshLayer(Level.MeshLayer meshLayer, float depth, boolean useMaskShaders)
	{
		this.mLevelMeshLayer = meshLayer;
		this.mUseMaskShaders = useMaskShaders;

		int meshCount = meshLayer.meshes.size();
		mMeshes = new Mesh[meshCount];
		mTextures = new Texture[meshCount];
		mTextures2 = new Texture[meshCount];
		mMeshPrimitiveTypes = new int[meshCount];
		mShaderTypes = new ShaderType[meshCount];
		mBlending = new int[meshCount];
		mMeshFloatsPerVertex = new int[meshCount];
		mMeshMaxTriangleWidth = new float[meshCount];
		mHasTexCoordAttrib = new boolean[meshCount];
		mHasTexCoord2Attrib = new boolean[meshCount];
		mHasColorAttrib = new boolean[meshCount];
		mVertexCount = new int[meshCount];
		mVertexData = new float[meshCount][];

		for (int i = 0; i < meshLayer.meshes.size(); i++) {
			Level.Mesh meshData = meshLayer.meshes.get(i);
			addMesh(meshData, depth);
		}
	}
	
	public void dispose()
	{
		for (int i = 0; i < mMeshes.length; i++)
		{
			if (mMeshes[i] != null)
			{
				mMeshes[i].dispose();
				mMeshes[i] = null;
			}
		}
	}
	
	private void addMesh(Level.Mesh meshData, float depth) {
		// The level stores positions as x,y pairs, so the vertex count is half the list length.
		int vertexCount = meshData.vertices.size() / 2;
		int floatsPerVertex = 0;
		// Layout per vertex is position, then the optional texCoord pair, texCoord2 pair and RGBA
		// color, in that order. With all three present that is 3+2+2+4 = 11 floats.
		floatsPerVertex += 3; // position x, y and depth
		if (meshData.texCoords.size() > 0) {
			floatsPerVertex += 2;
		}
		if (meshData.texCoords2.size() > 0) {
			floatsPerVertex += 2;
		}
		if (meshData.colors.size() > 0) {
			floatsPerVertex += 4;
		}
		
		// creating a vertex list to make up the mesh
		float[] vertices = new float[vertexCount * floatsPerVertex];
		{
			// For these two shader names the second component of each texture coordinate pair is
			// negated below.
			boolean fixTextureFlippedByShader = meshData.shader != null && (meshData.shader.equals("crystal_tint") || meshData.shader.equals("glitter_tint"));
			int v = 0;
			for (int i = 0; i < vertexCount; ++i) {
				vertices[v++] = meshData.vertices.get(i * 2 + 0);
				// Level y is negated on its way into render space.
				vertices[v++] = -meshData.vertices.get(i * 2 + 1);
				// Every vertex of the layer gets the same z, the depth passed to the constructor.
				vertices[v++] = depth;
				if (meshData.texCoords.size() > 0) {
					vertices[v++] = meshData.texCoords.get(i * 2 + 0);
					vertices[v++] = meshData.texCoords.get(i * 2 + 1);
					if (fixTextureFlippedByShader) {
						vertices[v - 1] = -vertices[v - 1];
					}
				}
				if (meshData.texCoords2.size() > 0) {
					vertices[v++] = meshData.texCoords2.get(i * 2 + 0);
					vertices[v++] = meshData.texCoords2.get(i * 2 + 1);
					if (fixTextureFlippedByShader) {
						vertices[v - 1] = -vertices[v - 1];
					}
				}
				if (meshData.colors.size() > 0) {
					vertices[v++] = meshData.colors.get(i * 4 + 0);
					vertices[v++] = meshData.colors.get(i * 4 + 1);
					vertices[v++] = meshData.colors.get(i * 4 + 2);
					vertices[v++] = meshData.colors.get(i * 4 + 3);
				}
			}
		} 
		
		// Only triangle lists are sorted; other primitive types keep their vertex order.
		if (meshData.primitive == Gdx.gl.GL_TRIANGLES) {
			// sorting triangles in the mesh to allow fast lookup based on visibility rect
			for (int triangle = 0; triangle < vertexCount / 3; triangle++) {
				float minTriangleX = Float.MAX_VALUE;
				float maxTriangleX = -Float.MAX_VALUE;
				float minTriangleY = Float.MAX_VALUE;
				float maxTriangleY = -Float.MAX_VALUE;
				for (int i = 0; i < 3; i++) {
					int vertex = (triangle * 3 + i) * floatsPerVertex;
					minTriangleX = Math.min(minTriangleX, vertices[vertex]);
					minTriangleY = Math.min(minTriangleY, vertices[vertex + 1]);
					maxTriangleX = Math.max(maxTriangleX, vertices[vertex]);
					maxTriangleY = Math.max(maxTriangleY, vertices[vertex + 1]);
				}
				
				// A triangle spanning x 2 to 7 has width 5; the mesh keeps the largest such width.
				mMeshMaxTriangleWidth[mMeshCount] = Math.max(mMeshMaxTriangleWidth[mMeshCount], maxTriangleX - minTriangleX);
				
				minX = Math.min(minX, minTriangleX);
				minY = Math.min(minY, minTriangleY);
				maxX = Math.max(maxX, maxTriangleX);
				maxY = Math.max(maxY, maxTriangleY);
			}

			// One entry per triangle, i.e. vertexCount / 3.
			Integer[] triangleIndex = new Integer[vertices.length / 3 / floatsPerVertex];
			for (int i = 0; i < triangleIndex.length; i++) {
				triangleIndex[i] = i;
			}
			final float[] origVertices = vertices;
			final int vertexStride = floatsPerVertex;
			// Triangles are ordered by the smallest x of their three vertices; Arrays.sort on
			// objects is stable, so ties keep their input order.
			Arrays.sort(triangleIndex, new Comparator<Integer>() {
				@Override
				public int compare(Integer arg0, Integer arg1) {
					float minx0 = Math.min(origVertices[(arg0 * 3 + 0) * vertexStride], Math.min(origVertices[(arg0 * 3 + 1) * vertexStride], origVertices[(arg0 * 3 + 2) * vertexStride]));
					float minx1 = Math.min(origVertices[(arg1 * 3 + 0) * vertexStride], Math.min(origVertices[(arg1 * 3 + 1) * vertexStride], origVertices[(arg1 * 3 + 2) * vertexStride]));
					return (new Float(minx0)).compareTo(new Float(minx1));
				}
			});
			// All floats of each vertex are copied, so texture coordinates and colors move with
			// their positions.
			float[] newVertices = new float[vertices.length];
			for (int i = 0; i < triangleIndex.length; i++) {
				for (int j = 0; j < floatsPerVertex; j++) {
					newVertices[(i * 3 + 0) * floatsPerVertex + j] = vertices[(triangleIndex[i] * 3 + 0) * floatsPerVertex + j];
					newVertices[(i * 3 + 1) * floatsPerVertex + j] = vertices[(triangleIndex[i] * 3 + 1) * floatsPerVertex + j];
					newVertices[(i * 3 + 2) * floatsPerVertex + j] = vertices[(triangleIndex[i] * 3 + 2) * floatsPerVertex + j];
				}
			}
			vertices = newVertices;
		} else {
			
			// Non-triangle meshes only contribute to the layer bounds.
			for (int i = 0; i < vertexCount; ++i) {
				minX = Math.min(minX, vertices[i * floatsPerVertex + 0]);
				minY = Math.min(minY, vertices[i * floatsPerVertex + 1]);
				maxX = Math.max(maxX, vertices[i * floatsPerVertex + 0]);
				maxY = Math.max(maxY, vertices[i * floatsPerVertex + 1]);
			}
		}
		mVertexCount[mMeshCount] = vertexCount;
		mVertexData[mMeshCount] = vertices;
		
		mMeshPrimitiveTypes[mMeshCount] = meshData.primitive;
		mMeshFloatsPerVertex[mMeshCount] = floatsPerVertex;
		// Later checks override earlier ones. Seven floats without color means position plus both
		// texture coordinate sets, which selects LIGHTMAP. Color selects TINT, and a named shader
		// wins over both. lightmap_alpha ignores the mask flag.
		mShaderTypes[mMeshCount] = mUseMaskShaders ? ShaderType.HSV_ALPHA_MASK : ShaderType.HSV_ALPHA;
		if (floatsPerVertex == 7) {
			mShaderTypes[mMeshCount] = mUseMaskShaders ? ShaderType.LIGHTMAP_MASK :  ShaderType.LIGHTMAP;
		}
		if (meshData.colors.size() > 0) {
			mShaderTypes[mMeshCount] = mUseMaskShaders ? ShaderType.TINT_MASK : ShaderType.TINT;
		}
		if (meshData.shader != null && meshData.shader.equals("lightmap_alpha")) {
			mShaderTypes[mMeshCount] = ShaderType.LIGHTMAP_ALPHA;
		}
		if (meshData.shader != null && meshData.shader.equals("crystal_tint")) {
			mShaderTypes[mMeshCount] = mUseMaskShaders ? ShaderType.CRYSTAL_TINT_MASK : ShaderType.CRYSTAL_TINT;
		}
		if (meshData.shader != null && meshData.shader.equals("glitter_tint")) {
			mShaderTypes[mMeshCount] = mUseMaskShaders ? ShaderType.GLITTER_TINT_MASK : ShaderType.GLITTER_TINT;
		}
		if (meshData.blending != null && meshData.blending.equals("add")) {
			mBlending[mMeshCount] = 1;
		}
		
		mHasTexCoordAttrib[mMeshCount] = meshData.texCoords.size() > 0;
		mHasTexCoord2Attrib[mMeshCount] = meshData.texCoords2.size() > 0;
		mHasColorAttrib[mMeshCount] = meshData.colors.size() > 0;
		
		mMeshCount++;
	}
	
	public int meshCount() { return mMeshCount; }
	
	public ShaderType meshShaderType(int index) {
		return mShaderTypes[index];
	}
	
	public int meshBlending(int index) {
		return mBlending[index];
	}
	
	/**
	 * prepareToDraw overwrites every entry from the level data, so a texture set before it is
	 * replaced.
	 */
	public void setMeshTexture(int index, Texture texture) {
		mTextures[index] = texture;
	}
	
	/**
	 * Returns a vertex offset and count that cover every triangle whose bounding box meets the
	 * rectangle, or null if none does. It relies on the min-x ordering from addMesh. Other
	 * primitive types get their whole vertex range.
	 */
	public MeshGrid.DrawRange getMeshDrawRangeForRect(int index, float minx, float miny, float maxx, float maxy) {
		if (mMeshPrimitiveTypes[index] == Gdx.gl.GL_TRIANGLES) {
			int trianglesCount = mVertexCount[index] / 3;

			float[] pos = mVertexData[index];
			int step = mMeshFloatsPerVertex[index];

			// perform a binary search to find first triangle that may reach past minx
			int low = 0;
			int hi = trianglesCount - 1;
			int i = 0;
			while (low < hi) {
				i = low + (hi - low) / 2;

				float minTriangleX = Float.MAX_VALUE;
				for (int v = 0; v < 3; v++) {
					minTriangleX = Math.min(minTriangleX, pos[(i * 3 + v) * step]);
				}

				// No triangle is wider than the mesh maximum, so one whose min x plus that width
				// is still at or left of minx cannot reach the rectangle. With a maximum width of
				// 5 and minx 10, a triangle starting at x 4 ends by 9 and is skipped.
				if (minTriangleX + mMeshMaxTriangleWidth[index] > minx) {
					hi = i;
				} else {
					low = i + 1;
				}
			}
			// The last midpoint is either the boundary or one triangle before it; the box test
			// below drops any extra triangle.
			int first = i;

			// perform a binary search to find first triangle that starts past maxx
			low = 0;
			// Triangles after the first one starting right of maxx start even farther right,
			// because the list is sorted by min x.
			hi = trianglesCount - 1;
			i = hi;
			while (low < hi) {
				i = low + (hi - low) / 2;

				float minTriangleX = Float.MAX_VALUE;
				for (int v = 0; v < 3; v++) {
					minTriangleX = Math.min(minTriangleX, pos[(i * 3 + v) * step]);
				}

				if (minTriangleX > maxx) {
					hi = i;
				} else {
					low = i + 1;
				}
			}
			// One past the last midpoint, clamped to the final triangle, so the scan still reaches
			// the boundary.
			hi = Math.min(i + 1, trianglesCount - 1);

			// start begins past the end and end at 0, so if no triangle passes the test, end <
			// start and null is returned.
			int start =  mVertexCount[index];
			int end = 0;
			for (i = first; i <= hi; i++) {

				// find out rough screening box for the triangle and check whether it lies inside the mesh drawing range
				float minTriangleX = Float.MAX_VALUE;
				float maxTriangleX = -Float.MAX_VALUE;
				float minTriangleY = Float.MAX_VALUE;
				float maxTriangleY = -Float.MAX_VALUE;
				for (int v = 0; v < 3; v++) {
					int vertex = (i * 3 + v) * step;
					float x = pos[vertex];
					float y = pos[vertex + 1];
					minTriangleX = Math.min(minTriangleX, x);
					minTriangleY = Math.min(minTriangleY, y);
					maxTriangleX = Math.max(maxTriangleX, x);
					maxTriangleY = Math.max(maxTriangleY, y);
				}

				if (maxTriangleX < minx || maxTriangleY < miny || minTriangleX > maxx || minTriangleY > maxy)
					continue;

				// this triangle may be visible, expanding visible range
				start = Math.min(start, i * 3);
				end = Math.max(end, i * 3 + 3);
			}

			if (end < start) {
				return null;
			}

			return new MeshGrid.DrawRange(start, end - start);
		} else {
			return new MeshGrid.DrawRange(0, mVertexCount[index]);
		}
	}

	/**
	 * Returns the sorted interleaved array of a triangle mesh, with a stride of
	 * getMeshFloatsPerVertex floats, and null for any other primitive type.
	 */
	public float[] getMeshTriangles(int index) {
		if (mMeshPrimitiveTypes[index] == Gdx.gl.GL_TRIANGLES) {
			return mVertexData[index];
		} else {
			return null;
		}
	}

	public int getMeshFloatsPerVertex(int index) {
		return mMeshFloatsPerVertex[index];
	}

	/**
	 * Builds the GPU meshes and sets texture sampling. It then clears the level reference it
	 * reads, so it must be called only once per layer.
	 */
	public void prepareToDraw() {
		for (int i = 0; i < mMeshCount; ++i) {
			mTextures[i] = mLevelMeshLayer.meshes.get(i).texture; 
			mTextures2[i] = mLevelMeshLayer.meshes.get(i).texture2; 
			if (mTextures[i] != null) {
				// Mipmapped textures minify with MipMapLinearNearest and others with Linear;
				// magnification is always Linear.
				TextureFilter filterMin = mTextures[i].getTextureData().useMipMaps() ? TextureFilter.MipMapLinearNearest : TextureFilter.Linear;
				TextureFilter filterMax = TextureFilter.Linear;
				mTextures[i].setFilter(filterMin, filterMax);
				// Repeat wrapping is only set when the level asks for it; otherwise the texture's
				// wrap mode is left as it is.
				if (mLevelMeshLayer.meshes.get(i).textureRepeat) {
					mTextures[i].setWrap(TextureWrap.Repeat, TextureWrap.Repeat);
				}
			}
			if (mTextures2[i] != null) {
				TextureFilter filterMin = mTextures2[i].getTextureData().useMipMaps() ? TextureFilter.MipMapLinearNearest : TextureFilter.Linear;
				TextureFilter filterMax = TextureFilter.Linear;
				mTextures2[i].setFilter(filterMin, filterMax);
				if (mLevelMeshLayer.meshes.get(i).textureRepeat2) {
					mTextures2[i].setWrap(TextureWrap.Repeat, TextureWrap.Repeat);
				}
			}
			mMeshPrimitiveTypes[i] = mLevelMeshLayer.meshes.get(i).primitive; 
			initializeMesh(i);
		}
		
		mLevelMeshLayer = null;
	}
	
	/**
	 * Creates a static, non-indexed mesh whose attributes follow the same order addMesh used to
	 * interleave the floats.
	 */
	private void initializeMesh(int index) {
		Mesh mesh;
		float[] vertices = mVertexData[index];
		
		// usage 2 is the unpacked four-float color attribute
		if (mHasTexCoordAttrib[index] && mHasTexCoord2Attrib[index] && mHasColorAttrib[index]) {
			mesh = new Mesh(true, mVertexCount[index], 0, 
					new VertexAttribute(Usage.Position, 3, "a_position"), 
					new VertexAttribute(Usage.TextureCoordinates, 2, "a_texCoord"),
					new VertexAttribute(Usage.TextureCoordinates, 2, "a_texCoord2"),
					new VertexAttribute(2, 4, "a_color"));
		} else if (mHasTexCoordAttrib[index] && mHasTexCoord2Attrib[index]) {
			mesh = new Mesh(true, mVertexCount[index], 0, 
					new VertexAttribute(Usage.Position, 3, "a_position"), 
					new VertexAttribute(Usage.TextureCoordinates, 2, "a_texCoord"),
					new VertexAttribute(Usage.TextureCoordinates, 2, "a_texCoord2"));
		} else if (mHasTexCoordAttrib[index] && mHasColorAttrib[index]) {
			mesh = new Mesh(true, mVertexCount[index], 0, 
					new VertexAttribute(Usage.Position, 3, "a_position"), 
					new VertexAttribute(Usage.TextureCoordinates, 2, "a_texCoord"),
					new VertexAttribute(2, 4, "a_color"));
		} else if (mHasTexCoordAttrib[index]) {
			mesh = new Mesh(true, mVertexCount[index], 0, 
					new VertexAttribute(Usage.Position, 3, "a_position"), 
					new VertexAttribute(Usage.TextureCoordinates, 2, "a_texCoord"));
		} else if (mHasColorAttrib[index]) {
			mesh = new Mesh(true, mVertexCount[index], 0, 
					new VertexAttribute(Usage.Position, 3, "a_position"), 
					new VertexAttribute(2, 4, "a_color"));
		} else {
			mesh = new Mesh(true, mVertexCount[index], 0, 
					new VertexAttribute(Usage.Position, 3, "a_position"));
		}
		
		mesh.setVertices(vertices);
		
		mMeshes[index] = mesh;
	}

	/**
	 * Draws count vertices from offset, in the same units as getMeshDrawRangeForRect's range.
	 * renderingState caches the bound textures so that unchanged ones are not bound again.
	 */
	public void render(RenderingState renderingState, ShaderProgram program, int index, int offset, int count) {
		if (mMeshes[index] == null) return;
		
		// A primitive type of 0 is never drawn.
		if (mMeshPrimitiveTypes[index] == 0) return;
		
		// Crystal tint meshes do not bind their own texture to unit 0, leaving whatever is already
		// bound there.
		boolean backgroundDependantShader = mShaderTypes[index] == ShaderType.CRYSTAL_TINT || mShaderTypes[index] == ShaderType.CRYSTAL_TINT_MASK;
		
		if (!backgroundDependantShader && mTextures[index] != renderingState.texture) {
			mTextures[index].bind(0);
			renderingState.texture = mTextures[index];
		}
		if (mTextures2[index] != null && mTextures2[index] != renderingState.texture2) {
			mTextures2[index].bind(1);
			renderingState.texture2 = mTextures2[index];
			// Binding on unit 1 changes the active unit, so it is set back to unit 0 for later
			// binds.
			Gdx.gl.glActiveTexture(Gdx.gl.GL_TEXTURE0);
		}
		if (DebugInfo.renderingStats != null) {
			DebugInfo.renderingStats.totalDrawCalls++;
			// The vertex count passed in is what gets added here.
			DebugInfo.renderingStats.totalPrimitives += count; 
		}
		mMeshes[index].render(program, mMeshPrimitiveTypes[index], offset, count);
	}
	
	/**
	 * True if any mesh uses the crystal tint shader, in either its plain or mask form.
	 */
	public boolean dependsOnBackgroundTexture()
	{
		for (int i = 0; i < mMeshCount; ++i) {
			if (mShaderTypes[i] == ShaderType.CRYSTAL_TINT || mShaderTypes[i] == ShaderType.CRYSTAL_TINT_MASK) {
				return true;
			}
		}
		return false;
	}
}
