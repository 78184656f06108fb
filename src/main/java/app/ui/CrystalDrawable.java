/*
 * Draws a faceted crystal backdrop, optionally topped by a nine-patch or sprite. buildMesh
 * scatters points along a rounded-rectangle outline, plus an optional jittered interior grid, and
 * triangulates them. It packs every triangle into a vertex array with screen-relative texture
 * coordinates, a shared triangle centre and a randomised grey or tinted colour. draw rebuilds the
 * mesh when none exists or the padded size has changed, sets the shader uniforms from the owner's
 * time and alpha, and renders it before the patch or sprite. Highlights come first from a timed
 * press, then a held ClickListener, then an optional hover sweep.
 */
package app.ui;

import app.graphics.shader.ShaderLibrary;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.utils.BaseDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import java.util.ArrayList;
import java.util.Random;

public class CrystalDrawable extends BaseDrawable {

	private OffscreenActor owner;
	private Random random = new Random();
	/**
	 * Built lazily in draw and rebuilt with a fresh random layout whenever the padded size differs
	 * from lastWidth/lastHeight, which is why a resize reshuffles the facets.
	 */
	private W.h_2 mesh;
	private float lastWidth, lastHeight;
	/**
	 * Shader taken from the owner's theme in the constructor; draw sets every uniform it uses on
	 * each frame.
	 */
	private i0.o_2 crystalTexture;
	private Matrix4 transform = new Matrix4();

	private Stage stage;

	/**
	 * Natural size of the patch or sprite before scale and padding; zero while neither has been
	 * set.
	 */
	private float baseWidth = 0, baseHeight = 0;

	/**
	 * Top grey level for each vertex: each takes brightness minus up to 0.2, clamped at 0. It also
	 * scales u_fadeAmount relative to 0.60.
	 */
	public float brightness = 0.60f;
	public float zoomFactor = 1.00f;

	/** Visual padding (gap) around the crystal */
	public float padding = 0;

	/**
	 * Unscaled spacing; buildMesh multiplies it by pixelDensity. Edge points fall 0.15 to 1 cell
	 * apart and interior grid points one cell apart.
	 */
	public int cellSize = 80;

	private float highlightX, highlightY;
	/**
	 * Reused across frames rather than allocated on each draw; only its offsets feed the highlight
	 * coordinate.
	 */
	private k0.o_2 highlightRegion = new k0.o_2();

	private ClickListener clickListener;
	public boolean hoverHighlight = false;

	/**
	 * Owner time when setHighlight ran; nonzero means a timed highlight is running, and draw
	 * resets it to 0 after 0.5 seconds.
	 */
	private double pressTime;
	public boolean softEdges = true;
	/**
	 * Divided by 3 and scaled by pixelDensity to give the corner radius, e.g. 32 at density 1
	 * gives about 10.67.
	 */
	public float cornerInset = 32;

	/** If true, the crystal effect is only drawn while a highlight is running or the listener is pressed */
	public boolean requirePress = false;

	// Nine-patch and sprite support
	private float leftInset = 0;
	/**
	 * Unscaled; buildMesh subtracts them times scale from the mesh size, and draw shifts the mesh
	 * by the left and bottom ones.
	 */
	private float rightInset = 0;
	private float topInset = 0;
	private float bottomInset = 0;

	private float scale = 1;

	private NinePatch patch = null;

	private Sprite sprite = null;

	public Color tint = null;

	private float pixelDensity;

	private boolean fillInterior;

	/**
	 * The stage supplies the sizes that normalise texture and highlight coordinates; the owner
	 * supplies the shader, the clock, the fade alpha and the texture bound at unit 0.
	 */
	public CrystalDrawable(Stage stage, OffscreenActor owner) {
		super();
		this.owner = owner;
		this.stage = stage;

		pixelDensity = N.i_2.b.g();
		crystalTexture = owner.getTheme().getShader(ShaderLibrary.ShaderType.CRYSTAL);
	}

	public CrystalDrawable(Stage stage, OffscreenActor owner, NinePatch patch) {
		this(stage, owner);
		setPatch(patch);
	}

	public CrystalDrawable(Stage stage, OffscreenActor owner, Sprite sprite) {
		this(stage, owner);
		setSprite(sprite);
	}

	/**
	 * w and h are the padded size; screen sizes turn positions into 0..1 texture coordinates.
	 * Positions start at 0,0, and draw moves them into place.
	 */
	private void buildMesh(float w, float h, float screenWidth, float screenHeight) {

		float actualWidth = w - (leftInset * scale) - (rightInset * scale);
		float actualHeight = h - (bottomInset * scale) - (topInset * scale);

		// Shadows the field with the density-scaled size, so every spacing below is in scaled
		// units.
		float cellSize = (float) this.cellSize * pixelDensity;

		// step1: create vertices
		ArrayList<J1.g_2> in = new ArrayList<J1.g_2>();
		float cornerRoundRadius = (float) cornerInset / 3 * pixelDensity;
		// Steps of PI/16 through a quarter turn; each step adds one point near each of the four
		// corners, curving around a centre inset by the radius.
		for (float angle = 0; angle < Math.PI / 2; angle += Math.PI / 16) {
			float dx, dy;

			// softEdges takes the square root of both offset factors, changing the shape of the
			// corner curve.
			if (softEdges) {
				dx = (float) Math.pow(k0.h_2.e(angle), 0.5);
				dy = (float) Math.pow(k0.h_2.q(angle), 0.5);
			} else {
				dx = k0.h_2.e(angle);
				dy = k0.h_2.q(angle);
			}

			in.add(new M1.a_2(0 + cornerRoundRadius - dx * cornerRoundRadius,
					0 + cornerRoundRadius - dy * cornerRoundRadius));
			in.add(new M1.a_2(0 + cornerRoundRadius - dx * cornerRoundRadius,
					0 + actualHeight - cornerRoundRadius + dy * cornerRoundRadius));
			in.add(new M1.a_2(0 + actualWidth - cornerRoundRadius + dx * cornerRoundRadius,
					0 + cornerRoundRadius - dy * cornerRoundRadius));
			in.add(new M1.a_2(0 + actualWidth - cornerRoundRadius + dx * cornerRoundRadius,
					0 + actualHeight - cornerRoundRadius + dy * cornerRoundRadius));
		}

		// Each edge gets its own random run. The first point lies a random 0..1 cell past the
		// radius, then steps of 0.15..1 cell follow until twice the radius from the far end. With
		// cell 80 and radius 10.67, the first x falls in 10.67..90.67.
		for (float rx = 0 + cornerRoundRadius + random.nextFloat() * cellSize; rx < 0 + actualWidth
				- cornerRoundRadius * 2; rx += (0.15f + random.nextFloat() * 0.85f) * cellSize) {
			in.add(new M1.a_2(rx, 0));
		}
		for (float rx = 0 + cornerRoundRadius + random.nextFloat() * cellSize; rx < 0 + actualWidth
				- cornerRoundRadius * 2; rx += (0.15f + random.nextFloat() * 0.85f) * cellSize) {
			in.add(new M1.a_2(rx, 0 + actualHeight));
		}
		for (float ry = 0 + cornerRoundRadius + random.nextFloat() * cellSize; ry < 0 + actualHeight
				- cornerRoundRadius * 2; ry += (0.15f + random.nextFloat() * 0.85f) * cellSize) {
			in.add(new M1.a_2(0, ry));
		}
		for (float ry = 0 + cornerRoundRadius + random.nextFloat() * cellSize; ry < 0 + actualHeight
				- cornerRoundRadius * 2; ry += (0.15f + random.nextFloat() * 0.85f) * cellSize) {
			in.add(new M1.a_2(0 + actualWidth, ry));
		}

		// The interior grid starts one cell plus the radius from the origin and stops the same
		// distance before the far edges. Each point moves by up to a quarter cell on each axis.
		if (fillInterior) {
			for (float ry = 0 + cornerRoundRadius + cellSize; ry < 0
					+ actualHeight
					- cornerRoundRadius
					- cellSize; ry += cellSize) {
				for (float rx = 0 + cornerRoundRadius + cellSize; rx < 0
						+ actualWidth
						- cornerRoundRadius
						- cellSize; rx += cellSize) {
					float jitteredX = rx + (random.nextFloat() - 0.5f) * cellSize / 2;
					float jitteredY = ry + (random.nextFloat() - 0.5f) * cellSize / 2;
					in.add(new M1.a_2(jitteredX, jitteredY));
				}
			}
		}

		// step 2: connect vertices into triangles
		N1.a_2 triangulation = new N1.a_2(in);
		H1.a_2.d(triangulation);

		// step 3: build mesh using vertices
		float meshArray[] = new float[triangulation.e().size() * 3 * (2 + 2 + 2 + 4)];

		// Each vertex holds ten floats in the order the loop writes them: position, screen
		// coordinate, triangle centre and RGBA. That layout matches the meshArray size of three
		// vertices per triangle.
		mesh = new W.h_2(
				true,
				triangulation.e().size() * 3,
				0,
				new W.q_2(1, 2, "a_position"),
				new W.q_2(16, 2, "a_texCoord"),
				new W.q_2(16, 2, "a_texCoord2"),
				new W.q_2(2, 4, "a_color"));

		// One grey shared by every triangle near the left or right end, so those regions shade
		// evenly instead of per vertex.
		float initialR = Math.max(0, brightness - random.nextFloat() * 0.2f);

		int index = 0;
		for (K1.a_2 p : triangulation.e()) {
			float px1 = (float) p.e[0].b();
			float py1 = (float) p.e[0].c();
			float px2 = (float) p.e[1].b();
			float py2 = (float) p.e[1].c();
			float px3 = (float) p.e[2].b();
			float py3 = (float) p.e[2].c();

			// generate brightness
			float r1 = Math.max(0, brightness - random.nextFloat() * 0.2f);
			float r2 = Math.max(0, brightness - random.nextFloat() * 0.2f);
			float r3 = Math.max(0, brightness - random.nextFloat() * 0.2f);

			// Bounding-box centre of the triangle, written as a_texCoord2 on all three vertices so
			// the whole facet shares it.
			float minX = Math.min(px1, Math.min(px2, px3));
			float maxX = Math.max(px1, Math.max(px2, px3));
			float minY = Math.min(py1, Math.min(py2, py3));
			float maxY = Math.max(py1, Math.max(py2, py3));

			float xk = (minX + maxX) / 2;
			float yk = (minY + maxY) / 2;
			// Facet alpha ranges from 0.35 to 0.65.
			float alpha = 0.5f + (random.nextFloat() - 0.5f) * 0.3f;

			// A centre within 1.5 radii of the left end is replaced by the bottom-left corner
			// centre; one near the right end gets the top-right corner centre. Both get initialR
			// and alpha 0.5.
			if (xk - 0 < cornerRoundRadius * 1.5f) {
				yk = 0 + cornerRoundRadius;
				xk = 0 + cornerRoundRadius;
				r1 = r2 = r3 = initialR;
				alpha = 0.5f;
			} else if (0 + actualWidth - xk < cornerRoundRadius * 1.5f) {
				xk = 0 + actualWidth - cornerRoundRadius;
				yk = 0 + actualHeight - cornerRoundRadius;
				r1 = r2 = r3 = initialR;
				alpha = 0.5f;
			}

			meshArray[index++] = px1;
			meshArray[index++] = py1;
			// Local position divided by stage size, e.g. x 400 on an 800-wide stage gives 0.5.
			meshArray[index++] = px1 / screenWidth;
			meshArray[index++] = py1 / screenHeight;
			meshArray[index++] = xk;
			meshArray[index++] = yk;
			// The tint scales the per-vertex grey per channel; without a tint all three channels
			// equal the grey.
			meshArray[index++] = tint != null ? tint.r * r1 : r1;
			meshArray[index++] = tint != null ? tint.g * r1 : r1;
			meshArray[index++] = tint != null ? tint.b * r1 : r1;
			meshArray[index++] = alpha;

			meshArray[index++] = px2;
			meshArray[index++] = py2;
			meshArray[index++] = px2 / screenWidth;
			meshArray[index++] = py2 / screenHeight;
			meshArray[index++] = xk;
			meshArray[index++] = yk;
			meshArray[index++] = tint != null ? tint.r * r2 : r2;
			meshArray[index++] = tint != null ? tint.g * r2 : r2;
			meshArray[index++] = tint != null ? tint.b * r2 : r2;
			meshArray[index++] = alpha;

			meshArray[index++] = px3;
			meshArray[index++] = py3;
			meshArray[index++] = px3 / screenWidth;
			meshArray[index++] = py3 / screenHeight;
			meshArray[index++] = xk;
			meshArray[index++] = yk;
			meshArray[index++] = tint != null ? tint.r * r3 : r3;
			meshArray[index++] = tint != null ? tint.g * r3 : r3;
			meshArray[index++] = tint != null ? tint.b * r3 : r3;
			meshArray[index++] = alpha;
		}
		mesh.d0(meshArray);

		// Kept so draw can compare later padded sizes with the one this mesh was built for.
		lastWidth = w;
		lastHeight = h;
	}

	/**
	 * E.g. base 100, scale 1.5 and padding 8 give 100 * 1.5 + 16 = 166.
	 */
	private void updateMinSize() {
		setMinWidth(baseWidth * scale + padding * 2);
		setMinHeight(baseHeight * scale + padding * 2);
	}

	/**
	 * Brightness, tint, cellSize, softEdges and fillInterior are baked into the vertices, so
	 * changes to them show only after this call or a size change.
	 */
	public void disposeMesh() {
		if (mesh != null) {
			mesh.dispose();
			mesh = null;
		}
		// With the mesh gone, the next draw rebuilds it, whatever its size.
		lastWidth = 0;
		lastHeight = 0;
	}

	/**
	 * x and y are relative to the padded origin; the highlight fades out over the next 0.5 seconds
	 * of owner time.
	 */
	public void setHighlight(float x, float y) {
		highlightX = x;
		highlightY = y;
		pressTime = owner.getTime();
	}

	public void setClickListener(ClickListener clickListener) {
		this.clickListener = clickListener;
	}

	@Override
	public void draw(Batch batch, float x, float y, float width, float height) {
		float paddedX = x + padding;
		float paddedY = y + padding;
		float paddedWidth = width - padding * 2;
		float paddedHeight = height - padding * 2;
		
		// Draw crystal/hole effect
		batch.c();
		
		// Skip rendering when requirePress is true and not actively pressed
		boolean shouldRenderCrystal = !requirePress || pressTime != 0 || (clickListener != null && clickListener.isVisualPressed());
		
		// When the effect is skipped, the mesh is neither built nor drawn, but the patch and
		// sprite below still are.
		if (shouldRenderCrystal) {
		if (mesh == null || paddedWidth != lastWidth || paddedHeight != lastHeight) {
			disposeMesh();
			buildMesh(paddedWidth, paddedHeight, stage.getWidth(), stage.getHeight());
		}

		float alpha = batch.getColor().a;

		owner.getRegion().g(0);
		crystalTexture.B();
		crystalTexture.n0("u_sampler", 0);
		// E.g. owner alpha 0.25 with brightness 0.60 gives 0.75; with brightness 0.30 it gives
		// 0.375.
		crystalTexture.k0("u_fadeAmount", (1 - owner.getAlpha()) * brightness / 0.60f);
		crystalTexture.k0("u_alpha", alpha);
		crystalTexture.k0("u_zoomFactor", zoomFactor * alpha * 0.75f);

		// Built from both batch matrices plus the padded origin and scaled left/bottom insets,
		// because mesh positions start at zero.
		transform.k(batch.h());
		transform.f(batch.s());
		transform.u(paddedX + leftInset * scale, paddedY + bottomInset * scale, 0);
		crystalTexture.i0("u_projTrans", transform);

		if (pressTime != 0) {
			highlightRegion = batch.s().b(highlightRegion);
			crystalTexture.l0("u_highlightCoord", (highlightRegion.d + paddedX + highlightX) / stage.getWidth(),
					(highlightRegion.e + paddedY + highlightY) / stage.getHeight());
			// Falls linearly from 2 to 0: at 0.25 seconds after the press, (1 - 0.25 / 0.5) * 2 =
			// 1.
			crystalTexture.k0("u_highlightFactor", (1 - (float) (owner.getTime() - pressTime) / 0.5f) * 2);

			if ((float) (owner.getTime() - pressTime) > 0.5f) {
				pressTime = 0;
			}
		} else if (this.clickListener != null && this.clickListener.isVisualPressed()) {
			// A held press follows the touch-down point at a constant factor of 1.
			highlightRegion = batch.s().b(highlightRegion);
			crystalTexture.l0("u_highlightCoord",
					(highlightRegion.d + paddedX + this.clickListener.getTouchDownX()) / stage.getWidth(),
					(highlightRegion.e + paddedY + this.clickListener.getTouchDownY()) / stage.getHeight());
			crystalTexture.k0("u_highlightFactor", 1);
		} else {
			if (hoverHighlight) {
				highlightRegion = batch.s().b(highlightRegion);
				// The x offset (sin t + 1) * w - w / 2 sweeps from -w/2 to 1.5w, past both edges.
				// The factor pulses between 0 and 0.45 at twice that rate.
				crystalTexture.l0("u_highlightCoord",
						(highlightRegion.d + paddedX + (float) (Math.sin(owner.getTime() * 1) + 1) * paddedWidth
								- paddedWidth / 2) / stage.getWidth(),
						(highlightRegion.e + paddedY + paddedHeight / 2) / stage.getHeight());
				crystalTexture.k0("u_highlightFactor",
						(float) (Math.cos(owner.getTime() * 2) + 1) / 2 * 0.45f);
			} else {
				crystalTexture.k0("u_highlightFactor", 0);
			}
		}

		// GL_BLEND with GL_SRC_ALPHA / GL_ONE_MINUS_SRC_ALPHA
		if (alpha < 0.99f) {
			N.i_2.h.f(3042);
			N.i_2.h.h(770, 771);
		}

		// GL_TRIANGLES
		mesh.Z(crystalTexture, 4);

			// back to GL_ONE / GL_ONE_MINUS_SRC_ALPHA
			if (alpha < 0.99f) {
				N.i_2.h.i0(3042);
				N.i_2.h.h(1, 771);
			}

			crystalTexture.c();
		}

		// The patch and sprite go into the batch after the crystal, so they sit on top of it.
		batch.B();

		// Draw nine-patch if available
		if (patch != null) {
			// With a tint, the shared tint Color gets the batch alpha written into it before use,
			// so the tint object changes on every draw.
			if (tint != null) {
				tint.a = batch.getColor().a;
				patch.setColor(tint);
			} else {
				patch.setColor(batch.getColor());
			}
			patch.draw(batch, paddedX, paddedY, paddedWidth, paddedHeight);
		}

		// Draw sprite if available
		if (sprite != null) {
			sprite.D(paddedWidth / 2, paddedHeight / 2);
			sprite.A(paddedX, paddedY,paddedWidth, paddedHeight);
			if (tint != null) {
				tint.a = batch.getColor().a;
				sprite.setColor(tint);
			} else {
				sprite.setColor(batch.getColor());
			}
			sprite.draw(batch);
		}
	}

	/**
	 * Values are unscaled. They change neither the minimum size nor the current mesh until its
	 * next rebuild.
	 */
	public void setInsets(float left, float right, float top, float bottom) {
		this.leftInset = left;
		this.rightInset = right;
		this.topInset = top;
		this.bottomInset = bottom;
	}

	/**
	 * Set padding directly on this drawable
	 */
	public void setPadding(float padding) {
		this.padding = padding;
		updateMinSize();
	}

	public Sprite getSprite() {
		return sprite;
	}

	/**
	 * patch must be non-null, since its sizes are read at once. Its four border values also become
	 * the mesh insets.
	 */
	public void setPatch(NinePatch patch) {
		this.patch = patch;
		this.baseWidth = patch.m();
		this.baseHeight = patch.l();
		updateMinSize();
		setMinWidth(this.patch.m());
		setMinHeight(this.patch.l());
		setTopHeight(this.patch.i());
		setRightWidth(this.patch.h());
		setBottomHeight(this.patch.f());
		setLeftWidth(this.patch.g());
		setInsets(this.patch.g(), this.patch.h(), this.patch.i(), this.patch.f());
	}

	/**
	 * Changes the minimum size at once; the mesh dimensions follow only when it is next rebuilt.
	 */
	public void setScale(float f) {
		this.scale = f;
		updateMinSize();
	}

	/**
	 * sprite must be non-null; its size becomes the base size.
	 */
	public void setSprite(Sprite sprite) {
		this.sprite = sprite;
		this.baseWidth = sprite.v();
		this.baseHeight = sprite.q();
		updateMinSize();
	}
}
