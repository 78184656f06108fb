/*
 * Builds a fixed-width textured band along a polyline once, then draws it as a scene2d actor with
 * raw GL. Only a share of its segments is shown, and that share follows the actor's alpha. The
 * constructor moves each input point out to both sides along the local normal. It turns each pair
 * of consecutive points into two triangles, with texture V running across the width, and uploads
 * them. draw() suspends the batch, renders with the batch matrices plus the actor's position, and
 * then resumes the batch.
 */
package com.zallalia.fastlikeafox.rendering;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ImmediateModeRenderer20;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;

import java.util.ArrayList;

public class Path extends Actor {
	ShapeRenderer mShapeRenderer = new ShapeRenderer();
	TextureRegion mRegion;
	Mesh mMesh;
	ArrayList<Vector2> mVertices;
	float mDisplayDensity;
	ShaderProgram mShader;
	Matrix4 mCombinedMatrix = new Matrix4();

	public Path(ArrayList<Vector2> vertices, TextureRegion riff) {
		mVertices = vertices;
		mDisplayDensity = Gdx.graphics.getDensity();

		// Two offset points (left and right of the path) per input vertex
		float[] offsets = new float[vertices.size() * 2 * 2 * 1];
		
		// Needs at least two points. The direction is a forward difference at the first point, a
		// backward difference at the last and a central difference elsewhere. The normal is that
		// direction turned 90 degrees and normalised, and each side sits halfWidth away: density 2
		// gives 8 units per side.
		for (int i = 0; i < vertices.size(); ++i) {
			int left = (i - 1 + vertices.size()) % vertices.size();
			int right = (i + 1) % vertices.size();
			Vector2 m = new Vector2();
			if (i == 0) {
				m.set(vertices.get(1));
				m.sub(vertices.get(0));
			} else if(i == vertices.size() - 1) {
				m.set(vertices.get(i));
				m.sub(vertices.get(i - 1));
			} else {
				m.set(vertices.get(right));
				m.sub(vertices.get(left));
			}
			float halfWidth = 4 * mDisplayDensity;
			Vector2 n = new Vector2(-m.y, m.x).nor();
			Vector2 v1 = new Vector2(vertices.get(i).x + n.x * halfWidth, vertices.get(i).y + n.y * halfWidth);
			Vector2 v2 = new Vector2(vertices.get(i).x - n.x * halfWidth, vertices.get(i).y - n.y * halfWidth);
			int o = i * 2 * 2;
			offsets[o + 0] = v1.x;
			offsets[o + 1] = v1.y;
			offsets[o + 2] = v2.x;
			offsets[o + 3] = v2.y;
		}
		
		// TODO: use indices 

		mMesh = new Mesh(
				true,
				vertices.size() * 6,
				0,
				VertexAttribute.Position(),
				VertexAttribute.TexCoords(0));

		// Each mesh vertex has five floats (x, y, z from Position() plus u, v), and each input
		// point gets six vertices. The loop below fills only the size-1 segments between
		// consecutive points.
		float vertices2[] = new float[vertices.size() * 15 * 2];
		this.mRegion = riff;
		// U is the region's horizontal midpoint, so one texel column is stretched along the path
		// while V spans its width.
		float texCoordX = (mRegion.getU() + mRegion.getU2()) / 2.0f;
		float texCoordV0 = mRegion.getV();
		float texCoordV1 = mRegion.getV2();
		{
			int p = 0;
			for (int i = 0; i < vertices.size() - 1; ++i) {
				// These index the four side points of point i and point i+1, even for left and odd
				// for right, forming triangles (0,1,2) and (1,3,2). Odd entries get V2 and even
				// entries get V.
				final int[] rneighbours = new int[] { 0, 1, 2, 1, 3, 2 };
				int index = i * 2;
				for (int j : rneighbours) {
					vertices2[p++] = offsets[(index + j) * 2 + 0];
					vertices2[p++] = offsets[(index + j) * 2 + 1];
					vertices2[p++] = 0;
					vertices2[p++] = texCoordX;
					vertices2[p++] = (j % 2 > 0 ? texCoordV1 : texCoordV0);
				}
			}
		}
		
		mMesh.setVertices(vertices2);
		
		mShader = ImmediateModeRenderer20.createDefaultShader(false, false, 1);
	}

	@Override
	public void draw(Batch batch, float parentAlpha) {
		batch.end();
		Gdx.gl20.glEnable(GL20.GL_BLEND);
		
		mShader.begin();
		
		// Combines the projection, then the actor's translation, then the batch transform
		// multiplied in on the right.
		mCombinedMatrix.set(batch.getProjectionMatrix());
		mCombinedMatrix.translate(getX(), getY(), 0);
		Matrix4.mul(mCombinedMatrix.val, batch.getTransformMatrix().val);
		mShader.setUniformMatrix("u_projModelView", mCombinedMatrix);
		
		mRegion.getTexture().bind(0);
		
		// Only draw the part of the path proportional to the alpha
		int count = (int)(parentAlpha * getColor().a * (float)(mMesh.getNumVertices()) / (float)(6));
		mMesh.render(
				mShader,
					GL20.GL_TRIANGLES,
					0,
					count * 6);

		Gdx.gl20.glDisable(GL20.GL_BLEND);
		
		batch.begin();
	}
	
	@Override
	public void act(float delta) {
		super.act(delta);
	}

	/**
	 * The actor never calls this itself, so the owner must call it to release the GL resources.
	 */
	public void dispose() {
		mMesh.dispose();
		mShader.dispose();
		mShapeRenderer.dispose();
	}
}
