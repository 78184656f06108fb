/*
 * Keeps a trail as a ring buffer of fixed-size segments in one GPU mesh. moveTo() adds segments,
 * and tail segments are added only once the point has moved at least stepSize. addSegment() writes
 * slot mSegmentOffset, stitches it to the previous slot with two triangles, uploads only that slot
 * and then advances the offset with wraparound. warpTo() collapses every vertex onto one point.
 * draw() renders the whole mesh additively, fading vertices by their distance from the last tail
 * position.
 */
package com.zallalia.fastlikeafox.rendering;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;

public class Ribbon {
	/**
	 * Colour is scaled by distance from u_pos. It is zero within 2 units, rises to full strength
	 * at 10, holds until 25, and falls back to zero at 50. Position uses only x and y, so the
	 * stored z has no effect.
	 */
	static final String mVertSource =
			"attribute vec4 a_position;\n" +
					"attribute vec4 a_color;\n" +
					"attribute vec2 a_texCoord0;\n" +
					"uniform mat4 u_projModelView;\n" +
					"uniform vec2 u_pos;\n" +
					"uniform float u_maxSegmentCount;\n" +
					"varying vec4 v_col;\n" +
					"varying vec2 v_tex0;\n" +
					"void main() {\n" +
					"   gl_Position = u_projModelView * vec4(a_position.xy, 0.0, 1.0);\n" +
					"   float dist = length(u_pos - a_position.xy);\n" +
					"   v_col = a_color * smoothstep(2.0, 10.0, dist) * (1.0 - smoothstep(25.0, 50.0, dist));\n" +
					"   v_tex0 = a_texCoord0;\n" +
					"}\n";
	static final String mFragSource =
			"#ifdef GL_ES\n" +
					"precision mediump float;\n" +
					"#endif\n" +
					"varying vec4 v_col;\n" +
					"varying vec2 v_tex0;\n" +
					"uniform sampler2D u_sampler0;\n" +
					"void main() {\n" +
					"   gl_FragColor = v_col *  texture2D(u_sampler0,  v_tex0);\n" +
					"}";
	final int mVerticesPerSegment = 6;
	/**
	 * This matches the mesh attributes in order: x, y, z, r, g, b, a, u, v.
	 */
	final int mFloatsPerVertex = 9;

	ShapeRenderer mShapeRenderer = new ShapeRenderer();
	Matrix4 mCombinedMatrix = new Matrix4();
	Mesh mMesh;
	/**
	 * This is the slot the next segment is written to. After mMaxSegmentCount-1 it wraps to 0, so
	 * the oldest segment is overwritten.
	 */
	int mSegmentOffset;
	final int mMaxSegmentCount;
	float[] mVertices;
	float mDisplayDensity;
	TextureRegion mRegion;
	ShaderProgram mShader;
	final float mStepSize;
	float mLastX;
	float mLastY;
	private Vector2 mTmpVec = new Vector2();
	float mTextureU;
	float mTextureV1;
	float mTextureV2;
	/**
	 * These hold the largest left-edge and right-edge x values added so far. New edge vertices are
	 * clamped up to them, so neither edge moves towards smaller x.
	 */
	float mMaxTopX;
	float mMaxBottomX;

	public Ribbon(TextureRegion riff, int maxSegmentCount, float stepSize) {
		mMaxSegmentCount = maxSegmentCount;
		mStepSize = stepSize;

		mVertices = new float[maxSegmentCount * mVerticesPerSegment
				* mFloatsPerVertex];

		mDisplayDensity = Gdx.graphics.getDensity();

		mRegion = riff;
		mTextureU = (mRegion.getU() + mRegion.getU2()) / 2.0f;
		mTextureV1 = mRegion.getV();
		mTextureV2 = mRegion.getV2();

		mMesh = new Mesh(
				true,
				maxSegmentCount * mVerticesPerSegment,
				0,
				VertexAttribute.Position(),
				VertexAttribute.ColorUnpacked(),
				VertexAttribute.TexCoords(0));
		mMesh.setVertices(mVertices);

		mShader = new ShaderProgram(mVertSource, mFragSource);
	}

	/**
	 * Tail segments are skipped until the squared distance from the last tail point reaches
	 * stepSize². With step 5, a move of (3,3) gives 18, which is below 25, so nothing is added.
	 * Only tail segments update mLastX/mLastY, which draw() uses as the fade centre. Other
	 * segments are always added, but unstitched.
	 */
	public void moveTo(boolean isTailSegment, float x, float y, float normalX, float normalY, float width, float r, float g, float b, float a) {
		if (isTailSegment) {
			// Only add a segment once the ribbon has moved far enough
			mTmpVec.set(x - mLastX, y - mLastY);
			if (mTmpVec.len2() < mStepSize * mStepSize) {
				return;
			}

			addSegment(true, x, y, normalX, normalY, width, r, g, b, a);

			mLastX = x;
			mLastY = y;
		} else {
			addSegment(false, x, y, normalX, normalY, width, r, g, b, a);
		}
	}

	private void addSegment(boolean stitch, float x, float y, float normx, float normy, float width, float r, float g, float b, float a) {
		// This is the float offset of the slot: 6 vertices × 9 floats each, so slot 3 starts at
		// 162.
		int o = mSegmentOffset * mVerticesPerSegment * mFloatsPerVertex;
				
		int va = o;
		mVertices[va++] = Math.max(mMaxTopX, x - normx * width); // x
		mVertices[va++] = y - normy * width; // y
		mVertices[va++] = mSegmentOffset; // z
		mVertices[va++] = r; // r
		mVertices[va++] = g; // g
		mVertices[va++] = b; // b
		mVertices[va++] = a; // a
		mVertices[va++] = mTextureU;
		mVertices[va++] = mTextureV1; // V 0

		int vb = va;
		mVertices[vb++] = Math.max(mMaxBottomX, x + normx * width);
		mVertices[vb++] = y + normy * width;
		mVertices[vb++] = mSegmentOffset;
		mVertices[vb++] = r; // r
		mVertices[vb++] = g; // g
		mVertices[vb++] = b; // b
		mVertices[vb++] = a; // a
		mVertices[vb++] = mTextureU; // U 0
		mVertices[vb++] = mTextureV2; // V 0

		// Filled the two first vertexes 
		int vc = vb;
		// The slot becomes triangles (A, B, prevA) and (B, prevA, prevB). These join the new edge
		// points to the previous slot's first two vertices, and the previous slot index wraps from
		// 0 to mMaxSegmentCount-1.
		if (stitch) {
			// Copy part of the previous segment
			int prevSegment = (mSegmentOffset + mMaxSegmentCount - 1) % mMaxSegmentCount;

			// Grab previous segment
			int vd = (prevSegment * mVerticesPerSegment * mFloatsPerVertex);
			if (vd < 0) {
				vd += mVertices.length;
			}

			// Connect the first vertexes
			for (int i = 0; i < mFloatsPerVertex; ++i) {
				mVertices[vc++] = mVertices[vd++];
			}

			// Continue to the second vertexes
			mVertices[vc++] = Math.max(mMaxBottomX, x + normx * width);
			mVertices[vc++] = y + normy * width;
			mVertices[vc++] = mSegmentOffset; // z
			mVertices[vc++] = r; // r
			mVertices[vc++] = g; // g
			mVertices[vc++] = b; // b
			mVertices[vc++] = a; // a
			mVertices[vc++] = mTextureU; // U 0
			mVertices[vc++] = mTextureV2; // V 0

			// Connect to the first vertex of the previous segment again
			vd = (prevSegment * mVerticesPerSegment * mFloatsPerVertex);
			if (vd < 0) {
				vd += mVertices.length;
			}

			for (int i = 0; i < mFloatsPerVertex; ++i) {
				mVertices[vc++] = mVertices[vd++];
			}

			// ...and its second vertex
			for (int i = 0; i < mFloatsPerVertex; ++i) {
				mVertices[vc++] = mVertices[vd++];
			}
		} else {
			// Fill the remaining vertexes with copies of the first one
			for (int i = 0; i < 2 * 2; ++i) {
				int vd = o;
				for (int j = 0; j < mFloatsPerVertex; ++j) {
					mVertices[vc++] = mVertices[vd++];
				}
			}
		}

		mMaxTopX = Math.max(mMaxTopX, x - normx * width);
		mMaxBottomX = Math.max(mMaxBottomX, x + normx * width);

		// Push changes to device
		mMesh.updateVertices(o, mVertices, o, vc - o);
		mSegmentOffset++;
		mSegmentOffset %= mMaxSegmentCount;
	}

	public void warpTo(float x, float y) {
		// Every vertex is moved to (x, y) with zero colour and texcoords, so the whole ribbon
		// disappears. The clamps and the last tail point restart from 0, not from (x, y), and the
		// write slot is left where it was.
		for (int i = 0, p = 0; i < mVertices.length / mFloatsPerVertex; ++i) {
			mVertices[p++] = x;
			mVertices[p++] = y;
			mVertices[p++] = 0; // z
			mVertices[p++] = 0; // r
			mVertices[p++] = 0; // g
			mVertices[p++] = 0; // b
			mVertices[p++] = 0; // a
			mVertices[p++] = 0; // U
			mVertices[p++] = 0; // V
		}
		mMesh.updateVertices(0, mVertices);
		
		mMaxTopX = 0.0f;
		mMaxBottomX = 0.0f;
		mLastX = 0.0f;
		mLastY = 0.0f;
	}

	public void draw(Batch batch, float parentAlpha) {
		batch.end();
		Gdx.gl20.glEnable(GL20.GL_BLEND);
		// Uses additive blending with no depth writes. Afterwards, blending is turned off and the
		// blend function is set to one/one-minus-source-alpha with depth writes on.
		Gdx.gl20.glBlendFunc(GL20.GL_ONE, GL20.GL_ONE);
		Gdx.gl20.glDepthMask(false);

		mShader.begin();

		mCombinedMatrix.set(batch.getProjectionMatrix());
		Matrix4.mul(mCombinedMatrix.val, mShapeRenderer.getTransformMatrix().val);
		mShader.setUniformMatrix("u_projModelView", mCombinedMatrix);

		mShader.setUniformf("u_pos", mLastX, mLastY);

		mRegion.getTexture().bind(0);

		// Draws every slot, including unused ones; those start as all-zero floats and so form
		// zero-area triangles.
		mMesh.render(
				mShader,
				GL20.GL_TRIANGLES);

		Gdx.gl20.glDisable(GL20.GL_BLEND);
		Gdx.gl20.glBlendFunc(GL20.GL_ONE, GL20.GL_ONE_MINUS_SRC_ALPHA);
		Gdx.gl20.glDepthMask(true);

		batch.begin();
	}
}
