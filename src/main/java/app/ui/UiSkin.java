/*
 * Extends Skin into a factory for density-scaled scene2d widgets, many of which use
 * CrystalDrawable effects drawn through one shared OffscreenActor backdrop. Each crystal drawable
 * stored in drawableMap is paired with backdrop.registerDrawable(). releaseUnusedDrawables()
 * undoes that pairing, disposing the mesh, once the owning actor has left the stage. The atlas and
 * level assets arrive later through setAtlas and setAssets; while the atlas is null, the
 * atlas-based factories here return bare widgets or leave styling unchanged. dispose() frees the
 * backdrop, the meshes and the assets before the Skin itself.
 */
package app.ui;

import com.badlogic.gdx.Application.ApplicationType;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasSprite;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Button.ButtonStyle;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton.TextButtonStyle;
import com.badlogic.gdx.scenes.scene2d.utils.BaseDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.Scaling;

import java.util.ArrayList;
import java.util.Objects;

import game.Level;
import game.LevelData;
import game.SaveData;
import game.SocialManager;
import platform.PlatformServices;
import app.graphics.shader.ShaderLibrary;

public class UiSkin extends Skin {

	public enum CrystalType {
		COIN_CRYSTAL, SPECIAL_COIN_CRYSTAL, TIME_CRYSTAL, ROOSTER_COIN_CRYSTAL
	}

	/**
	 * These margins are static, so the constructor's change applies to every instance and to every
	 * later use of them.
	 */
	public static float sideMargin = 20;
	public static float topMargin = 45;

	private OffscreenActor backdrop;
	private float uiScale;
	private ObjectMap<Actor, Drawable> drawableMap = new ObjectMap<Actor, Drawable>();
	private LevelData assets;
	private TextureAtlas atlas;
	/**
	 * Scratch list that collects stale actors, so they can be removed from drawableMap after
	 * iterating its keys rather than during the iteration.
	 */
	private ArrayList<Actor> pendingActors = new ArrayList<Actor>();
	private final Stage stage;

	public UiSkin(FileHandle skinFile, Stage stage, ShaderLibrary library) {
		super(skinFile);
		// Devices without a hardware back key get wider margins.
		if (!PlatformServices.get().hasBackKey()) {
			sideMargin = 30;
			topMargin = 67.5f;
		}
		this.stage = stage;
		// Adding the backdrop before any widget puts it first in the stage's draw order, beneath
		// later actors.
		backdrop = new OffscreenActor(stage, library, 1);
		stage.addActor(backdrop);
		// uiScale must be set before configureFont(), because getFontScale() multiplies by it.
		uiScale = Gdx.graphics.getDensity();

		configureFont();
	}

	/**
	 * Attaches a highlight-on-click listener and registers the drawable for cleanup. Both callers
	 * here pass pressFeedback false, so only the highlight runs.
	 */
	private void addPressFeedback(final Button button, final CrystalDrawable drawable, final boolean pressFeedback) {
		ClickListener listener = new ClickListener() {

			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (event.getPointer() > 0)
					return;
				if (button.isDisabled())
					return;
				if (pressFeedback) {
					button.addAction(Actions.sequence(Actions.scaleTo(button.getScaleX() * 0.90f,
							button.getScaleY() * 0.90f, 0.0375f), Actions.scaleTo(
							button.getScaleX() * 1.5f, button.getScaleY() * 1.5f, 0.15f)));
				}
				drawable.setHighlight(x, y);
			}
		};
		button.addListener(listener);
		drawable.setClickListener(listener);
		// Stale entries are purged before each new registration, which keeps the backdrop's count
		// in step with drawableMap.
		releaseUnusedDrawables();
		drawableMap.put(button, drawable);
		backdrop.registerDrawable();
	}

	private NinePatch createBorderDrawable(int left, int right, int up, int down, boolean huge) {
		if (atlas == null)
			return null;
		// The four NinePatch numbers are the fixed left, right, top and bottom edge sizes of the
		// art. They differ between the huge and normal regions, and the padding is applied
		// separately.
		AtlasRegion region = atlas.findRegion(huge ? "huge_button_borders_hollow" : "button_borders_hollow");
		if (region == null)
			return null;
		NinePatch drawable;
		if (huge) {
			drawable = new NinePatch(region, 76, 76, 71, 81);
		} else {
			drawable = new NinePatch(region, 60, 60, 56, 66);
		}
		drawable.setPadding(left, right, up, down);
		// The art is scaled by a third of the density, so at density 3 it draws at native size.
		drawable.scale(uiScale / 3.f, uiScale / 3.f);
		return drawable;
	}

	private NinePatch createDefaultBorder(boolean huge) {
		return createBorderDrawable(20, 20, 15, 23, huge);
	}

	/**
	 * Builds the shared button listener: on touch the button shrinks to 85%, it restores when the
	 * drag leaves the tap square or on release, and on click it runs the runnable.
	 */
	private ClickListener createClickListener(final Button button, final Runnable runnable,
											  final boolean clearOnClick, final CrystalDrawable drawable) {
		ClickListener listener = new ClickListener() {
			float baseScale;

			// Captures the button's scale lazily on first touch, so later scale animations don't
			// shift the base; a value of 0 counts as not yet captured.
			float getBaseScale() {
				if (baseScale == 0)
					baseScale = button.getScaleX();
				return baseScale;
			}

			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (event.getPointer() > 0)
					return;
				if (button.isDisabled())
					return;
				if (clearOnClick) {
					// Clearing the listeners before running makes a one-shot button ignore further
					// clicks.
					button.clearListeners();
				}
				if (drawable != null)
					drawable.setHighlight(x, y);
				runnable.run();
			}

			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int buttonIndex) {
				if (super.touchDown(event, x, y, pointer, buttonIndex)) {
					if (!button.isDisabled())
						button.addAction(Actions.scaleTo(getBaseScale() * 0.85f, getBaseScale()
								* 0.85f, 0.0375f));
					return true;
				} else {
					return false;
				}
			}

			@Override
			public void touchDragged(InputEvent event, float x, float y, int pointer) {
				super.touchDragged(event, x, y, pointer);
				if (!inTapSquare() && !button.isDisabled()) {
					button.addAction(Actions.scaleTo(getBaseScale(), getBaseScale(), 0.0375f));
				}
			}

			@Override
			public void touchUp(InputEvent event, float x, float y, int pointer, int buttonIndex) {
				if (!button.isDisabled())
					button.addAction(Actions.scaleTo(getBaseScale(), getBaseScale(), 0.0375f));
				super.touchUp(event, x, y, pointer, buttonIndex);
			}

		};
		// The tap square, 65 density-scaled units, sets how far a drag may stray before the touch
		// stops counting as a tap.
		listener.setTapSquareSize(uiScale * 65.f);
		return listener;
	}

	// Returns the standard DPI bucket closest to the screen density.
	public static int pickSizeBucket() {
		// Example: density 2.2 gives 352; the distances are 192, 112, 32 and 128, so the result is
		// 320. On a tie the strict < keeps the smaller bucket, so 400 gives 320.
		float scaleFactor = 160 * Gdx.graphics.getDensity();
		int sizes[] = new int[] { 160, 240, 320, 480 };
		int value = (int) scaleFactor;
		int bestBucket = 0;
		int bestDist = Integer.MAX_VALUE;
		for (int i = 0; i < sizes.length; i++) {
			int dist = Math.abs(value - sizes[i]);
			if (dist < bestDist) {
				bestDist = dist;
				bestBucket = sizes[i];
			}
		}
		return bestBucket;
	}

	// Drops drawables whose actors are no longer on a stage.
	private void releaseUnusedDrawables() {
		// Actors are only marked here; removing from drawableMap while iterating its keys is
		// avoided by the second loop.
		for (Actor actor : drawableMap.keys()) {
			if (actor.getStage() == null)
				pendingActors.add(actor);
		}
		if (!pendingActors.isEmpty()) {
			for (Actor actor : pendingActors) {
				Drawable drawable = drawableMap.get(actor);
				if (drawable instanceof CrystalDrawable) {
					((CrystalDrawable) drawable).disposeMesh();
				}
				drawableMap.remove(actor);
				// Each removal unregisters once, balancing the registerDrawable() made when the
				// entry was put.
				backdrop.unregisterDrawable();
			}
			pendingActors.clear();
		}
	}

	public Button createBackButton(Runnable runnable) {
		return createDelayedBackButton(0, runnable);
	}

	public SkeletonDrawable createPlayerActor(SaveData.Character playerChar) {
		LevelData.ItemAsset itemAsset;
		// default comes first but only matches characters not listed; those get null, so callers
		// must handle a null result.
		switch (playerChar) {
		default:
			return null;
		case GOLDEN_FOX:
			itemAsset = getAssets().itemDefs.get("player_golden");
			break;
		case FOX:
			itemAsset = getAssets().itemDefs.get("player");
			break;
		case ROOSTER:
			itemAsset = getAssets().itemDefs.get("player_rooster");
			break;
		}
		final SkeletonDrawable playerDrawable = new SkeletonDrawable(itemAsset.atlas);
		// The whole skeleton is scaled through its root bone by 60 density units.
		playerDrawable.getSkeleton().getRootBone().setScale(uiScale * 60);
		return playerDrawable;
	}

	public Button createImageButton(String name, boolean clearOnClick, float padding,
									Runnable runnable) {
		return createScaledImageButton(name, clearOnClick, padding, runnable, uiScale / 3.f);
	}

	public Button createScaledImageButton(String name, boolean clearOnClick, float padding,
			Runnable runnable, float scale) {
		// Missing atlas or region yields a plain Button with no image and no listener, and nothing
		// is registered.
		final Button result = new Button(this);
		if (atlas == null)
			return result;
		AtlasRegion region = atlas.findRegion(name);
		if (region == null)
			return result;
		final AtlasSprite sprite = new AtlasSprite(region);
		final CrystalDrawable crystalDrawable = new CrystalDrawable(stage, backdrop, sprite);
		crystalDrawable.setPadding(padding);
		crystalDrawable.setScale(scale);
		crystalDrawable.requirePress = true;
		crystalDrawable.setInsets(20, 20, 15, 23);
		crystalDrawable.brightness = 0.7f;
		crystalDrawable.cornerInset = 12;
		ButtonStyle style = new ButtonStyle(result.getStyle());
		style.up = crystalDrawable;
		result.setStyle(style);
		result.setWidth(crystalDrawable.getMinWidth());
		result.setHeight(crystalDrawable.getMinHeight());
		// Transform plus a centred origin makes the scale actions from the click listener pivot on
		// the button's centre.
		result.setTransform(true);
		result.setOrigin(result.getWidth() / 2f, result.getHeight() / 2f);
		if (runnable != null) {
			ClickListener clickListener = createClickListener(result, runnable, clearOnClick,
					crystalDrawable);
			crystalDrawable.setClickListener(clickListener);
			result.addListener(clickListener);
		}
		releaseUnusedDrawables();
		drawableMap.put(result, crystalDrawable);
		backdrop.registerDrawable();
		return result;
	}

	public Button createPaddedImageButton(String name, boolean clearOnClick, float paddingX,
			Runnable runnable, float paddingY) {
		final Button result = new Button(this);
		if (atlas == null)
			return result;
		AtlasRegion region = atlas.findRegion(name);
		if (region == null)
			return result;
		final AtlasSprite sprite = new AtlasSprite(region);
		// PaddedDrawable is not a CrystalDrawable, so this button stays out of drawableMap and is
		// not counted by the backdrop.
		final BaseDrawable drawable = new PaddedDrawable(sprite, paddingX, paddingY);

		ButtonStyle style = new ButtonStyle(result.getStyle());
		style.up = drawable;
		result.setStyle(style);
		result.setWidth(drawable.getMinWidth());
		result.setHeight(drawable.getMinHeight());
		result.setTransform(true);
		result.setOrigin(result.getWidth() / 2f, result.getHeight() / 2f);
		if (runnable != null) {
			ClickListener clickListener = createClickListener(result, runnable, clearOnClick, null);
			result.addListener(clickListener);
		}
		return result;
	}

	public Image createImage(String name) {
		Image actor = new Image();
		if (atlas == null)
			return actor;
		AtlasRegion region = atlas.findRegion(name);
		if (region == null)
			return actor;
		Drawable drawable = new SpriteDrawable(new AtlasSprite(region));
		actor.setDrawable(drawable);
		actor.setScaling(Scaling.fit);
		actor.setWidth(drawable.getMinWidth());
		actor.setHeight(drawable.getMinHeight());
		return actor;
	}

	public Button createIconButton(CrystalType crystalType, float size) {
		final Button result = new Button(this);
		ButtonStyle style = new ButtonStyle(result.getStyle());
		BaseDrawable drawable = new GlyphDrawable(backdrop, assets, (int) crystalType.ordinal(),
				0, (int) crystalType.ordinal(), 1);
		drawable.setMinWidth(size);
		drawable.setMinHeight(size);
		style.up = drawable;
		result.setStyle(style);
		result.setTransform(true);
		result.setOrigin(result.getWidth() / 2, result.getHeight() / 2f);
		// Removes the listeners the Button adds for itself, so this icon reacts to no input
		// through them.
		result.clearListeners();
		return result;
	}

	public Label createTopLeftLabel() {
		Label hudLabel = new Label(" ", this);
		// The label sits topMargin density units below the stage top; with topMargin 45 and
		// density 2 that is 90 pixels down.
		float labelY = topMargin * uiScale;
		hudLabel.setAlignment(Align.left, Align.left);
		hudLabel.setX(70 * uiScale);
		hudLabel.setY(stage.getHeight() - labelY);
		return hudLabel;
	}

	public Button createPlayButton(Runnable action) {
		return createAnimatedButton("button_play", 0, action);
	}

	public Label createTopLabel() {
		Label hudLabel = new Label(" ", this);
		float labelY = topMargin * uiScale;
		hudLabel.setAlignment(Align.left, Align.left);
		hudLabel.setX(sideMargin * uiScale);
		hudLabel.setY(stage.getHeight() - labelY);
		return hudLabel;
	}

	public Button createAnimatedButton(String name, float delay, Runnable action) {
		// buttonSize doubles as the image padding, and x is shifted left by it so the visible art
		// lines up with the side margin. Example: density 2 and sideMargin 20 give x = 40 - 64 =
		// -24.
		float buttonSize = 32 * uiScale;
		float borderOffset = sideMargin * uiScale;
		float labelY = topMargin * uiScale;
		Button logoButton = createImageButton(name, true, buttonSize, action);
		logoButton.setX(borderOffset - buttonSize);
		logoButton.setY(stage.getHeight() - labelY - buttonSize);
		// The button starts invisible and shifted left by the slide plus padding, waits delay
		// seconds, then fades in while sliding back.
		logoButton.addAction(Actions.sequence(Actions.alpha(0),
				Actions.moveBy(-64 * uiScale - buttonSize, 0), Actions.delay(delay),
				Actions.parallel(Actions.fadeIn(0.15f), Actions.moveBy(64 * uiScale + buttonSize, 0,
						0.15f))));
		// Alpha 0 is set immediately so the button stays hidden until its actions begin.
		logoButton.setColor(1, 1, 1, 0);
		return logoButton;
	}

	public Button createLeaderboardButton(SocialManager social, float x, float y, Level level) {
		LeaderboardAction leaderboardAction = new LeaderboardAction(this, social, level);
		Button result;
		if (Gdx.app.getType() == ApplicationType.Android) {
			// On Android the button is a label showing one of two font glyphs, chosen by sign-in
			// state when the button is built; elsewhere it uses the atlas image.
			TextButton tmp = new TextButton("" + (social.isSignedIn() ? '\ue010' : '\ue00c'), this);
			result = tmp;
			tmp.getLabel().setFontScale(getFontScale() * 1.25f);
			result.setWidth(uiScale * 25 + 64 * uiScale);
			result.setHeight(uiScale * 28 + 64 * uiScale);
			result.setTransform(true);
			result.setOrigin(result.getWidth() / 2, result.getHeight() / 2f);
			result.addListener(createClickListener(result, leaderboardAction, false, null));
		} else {
			result = createImageButton("button_leaderboard", false, uiScale * 32, leaderboardAction);
		}
		result.setPosition(x, y);
		// The button slides in from the nearer horizontal edge: left-half buttons start 64 density
		// units further left, right-half ones further right.
		float dx = x < stage.getWidth() / 2 ? -64 * uiScale : 64 * uiScale;
		result.addAction(Actions.sequence(Actions.alpha(0),
				Actions.moveBy(dx, 0),
				Actions.parallel(Actions.fadeIn(0.15f), Actions.moveBy(-dx, 0, 0.15f))));
		result.setColor(1, 1, 1, 0);
		return result;
	}

	public void styleTextButton(TextButton button) {
		NinePatch border = createDefaultBorder(false);
		if (border == null)
			return;
		final CrystalDrawable crystalDrawable = new CrystalDrawable(stage, backdrop, border);
		// A copy of the style is made, so other buttons sharing the original style keep their
		// look.
		ButtonStyle style = new TextButtonStyle(button.getStyle());
		crystalDrawable.brightness = 0.65f;
		style.up = crystalDrawable;
		button.setStyle(style);
		button.padRight(16 * uiScale).padLeft(16 * uiScale);
		addPressFeedback(button, crystalDrawable, false);
	}

	public void styleLabel(Label label) {
		NinePatch nPatch = createDefaultBorder(false);
		if (nPatch == null)
			return;
		LabelStyle style = new LabelStyle(label.getStyle());
		// Labels get a plain NinePatchDrawable, so they take no part in drawableMap or the
		// backdrop count.
		NinePatchDrawable drawable = new NinePatchDrawable(nPatch);
		style.background = drawable;
		label.setStyle(style);
	}

	public CrystalDrawable styleTable(Table table) {
		NinePatch nPatch = createDefaultBorder(true);
		if (nPatch == null)
			return null;
		CrystalDrawable drawable = new CrystalDrawable(stage, backdrop, nPatch);
		drawable.brightness = 0.65f;
		// Tables use the huge border with coarser cells and hard edges; the drawable is returned
		// so callers can adjust it further.
		drawable.cellSize = 80;
		drawable.cornerInset = 45;
		drawable.softEdges = false;
		table.setBackground(drawable);
		releaseUnusedDrawables();
		drawableMap.put(table, drawable);
		backdrop.registerDrawable();
		return drawable;
	}

	public void styleDialogButton(TextButton button) {
		NinePatch border = createDefaultBorder(true);
		if (border == null)
			return;
		CrystalDrawable crystal = new CrystalDrawable(stage, backdrop, border);
		ButtonStyle style = new TextButtonStyle(button.getStyle());
		crystal.brightness = 0.65f;
		// Dialog buttons differ from styleTextButton in using the huge border, hover highlight and
		// their own cell settings.
		crystal.hoverHighlight = true;
		crystal.cellSize = 40;
		crystal.cornerInset = 45;
		crystal.softEdges = false;
		style.up = crystal;
		button.setStyle(style);
		button.padRight(16 * uiScale).padLeft(16 * uiScale);
		addPressFeedback(button, crystal, false);
	}

	public OffscreenActor getBackdrop() {
		return backdrop;
	}

	@Override
	public void dispose() {
		// The backdrop is disposed first, then each crystal mesh, then the assets; super.dispose()
		// last frees the Skin's own resources.
		backdrop.dispose();
		for (Drawable drawable : drawableMap.values()) {
			if (drawable instanceof CrystalDrawable) {
				((CrystalDrawable) drawable).disposeMesh();
			}
		}
		drawableMap.clear();
		if (assets != null) {
			assets.disposeAll();
			assets = null;
		}
		super.dispose();
	}

	public void configureFont() {
		BitmapFont font = getFont("default-font");
		// The font scale comes from the density bucket, so bucket-sized font art ends at density
		// size.
		font.getData().setScale(getFontScale());
		Texture texture = font.getRegion().getTexture();
		// Linear filtering keeps the scaled glyphs smooth.
		texture.setFilter(TextureFilter.Linear, TextureFilter.Linear);
		// Equal-width digits keep changing numbers from jittering sideways.
		font.setFixedWidthGlyphs("0123456789");
		// Clears the kerning table of '.', so it takes no pair adjustment against its neighbours.
		font.getData().getGlyph('.').kerning = null;
		font.getData().markupEnabled = true;
	}

	public float getFontScale() {
		int density = pickSizeBucket();
		// Example: density 2.2 falls in bucket 320, so the scale is 2.2 × 160 / 320 = 1.1; density
		// 1.5 falls in bucket 240, giving 1.0.
		float scale = uiScale * 160f / density;
		return scale;
	}

	public Image createLogo() {
		return new Image(atlas.findRegion("menu_logo"));
	}

	public NinePatch createBarDrawable() {
		return new NinePatch(atlas.findRegion("thin_bar"), 12, 12, 0, 0);
	}

	GlyphDrawable getButtonDrawable(Button button) {
		if (!Objects.nonNull(button))
			return null;
		// Returns null unless the button's up drawable is a GlyphDrawable, as built by
		// createIconButton.
		if (!(button.getStyle().up instanceof GlyphDrawable))
			return null;
		GlyphDrawable existingDrawable = (GlyphDrawable) button.getStyle().up;
		return existingDrawable;
	}

	public void setAssets(LevelData assets) {
		// The incoming assets are unloaded before being stored; dispose() later calls disposeAll
		// on whichever instance is held.
		assets.unload();
		this.assets = assets;
	}

	public void setAtlas(TextureAtlas currentAtlas) {
		for (Texture t : currentAtlas.getTextures())
			t.setFilter(t.getMinFilter(), TextureFilter.Linear);
		this.atlas = currentAtlas;
	}

	public LevelData getAssets() {
		return assets;
	}

	public Button createDelayedBackButton(float delay, Runnable action) {
		Button button = createAnimatedButton("button_back", delay, action);
		// Without a hardware back key the button is created and animated but hidden.
		if (!PlatformServices.get().hasBackKey()) {
			button.setVisible(false);
		}
		return button;
	}

	public TextureAtlas getAtlas() {
		return atlas;
	}

	/**
	 * Public entry for purging drawables whose actors have left the stage, so their meshes are
	 * freed without waiting for the next registration.
	 */
	public void refreshDrawables() {
		releaseUnusedDrawables();
	}
}
