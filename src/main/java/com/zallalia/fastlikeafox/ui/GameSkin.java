/*
 * Extends a scene2d Skin with helpers that build the game's density-scaled UI: crystal-bordered
 * buttons, labels, sliders, icon buttons, level drawables, title labels and sliding top-corner
 * buttons. Most helpers need setUiTextureAtlas to have been called first, and the level and
 * character helpers need setUiLevel. Every crystal drawable shares the Fader that the constructor
 * adds to the UI stage. Each drawable registered in mActorDrawables is paired with one
 * addBackgroundTextureSubscriber call on that Fader. cleanUpDrawables, which update runs, disposes
 * the drawables of actors that are no longer on a stage and makes the matching remove call.
 */
package com.zallalia.fastlikeafox.ui;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageTextButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.Scaling;
import com.zallalia.fastlikeafox.GameState;
import com.zallalia.fastlikeafox.Level;
import com.zallalia.fastlikeafox.SocialManager;
import com.zallalia.fastlikeafox.World;
import com.zallalia.fastlikeafox.platform.PlatformUtil;
import com.zallalia.fastlikeafox.rendering.ShaderManager;

import java.util.ArrayList;

public class GameSkin extends Skin {
    /**
     * Mutable on purpose: the constructor enlarges both margins on platforms without touch.
     * Callers multiply them by display density before use.
     */
    public static float MARGIN_X = 20;
    public static float MARGIN_Y = 45;
    /**
     * Base size in density-independent units, used as the padding and size for top-corner and
     * leaderboard crystal icon buttons.
     */
    public static final float BUTTON_PADDING = 32;

    /**
     * The glyph constants are consecutive characters from U+E000 in Unicode's Private Use Area.
     * They are drawn as text through the skin font, as createTopScoreButton does with a
     * TextButton.
     */
    public static final char EXTRA_GLYPH_START = '\ue000';
    public static final char GLYPH_ACHIEVEMENT_ALL_COINS = '\ue000';
    public static final char GLYPH_ACHIEVEMENT_ALL_ROOSTER_COINS = '\ue001';
    public static final char GLYPH_ACHIEVEMENT_ALL_SPECIAL_COINS = '\ue002';
    public static final char GLYPH_ACHIEVEMENT_BEAT_TARGET_TIME = '\ue003';
    public static final char GLYPH_ACHIEVEMENT_EMPTY = '\ue004';
    public static final char GLYPH_ACHIEVEMENTS_ALL_ROOSTER = '\ue005';
    public static final char GLYPH_ACHIEVEMENTS_ALL_SPECIAL = '\ue006';
    public static final char GLYPH_COLLECTED_COIN = '\ue007';
    public static final char GLYPH_COLLECTED_ROOSTER_COIN = '\ue008';
    public static final char GLYPH_COLLECTED_SPECIAL_COIN = '\ue009';
    public static final char GLYPH_TIME = '\ue00a';
    public static final char GLYPH_LOCK = '\ue00b';
    public static final char GLYPH_PLAY_LOGIN = '\ue00c';
    public static final char GLYPH_BLACK_DIAMOND = '\ue00d';
    public static final char GLYPH_WHITE_DIAMOND = '\ue00e';
    public static final char GLYPH_TROPHY = '\ue00f';
    public static final char GLYPH_PLAY_LEADERBOARD = '\ue010';
    public static final char GLYPH_JAPANESE = '\ue011';
    public static final char GLYPH_CHINESE_TRADITIONAL = '\ue012';
    public static final char GLYPH_CHINESE = '\ue013';
    public static final char GLYPH_PLAY_ACHIEVEMENTS = '\ue014';

    /**
     * createLevelButton passes the ordinal of these constants to LevelDrawable, so reordering them
     * changes which drawable a button shows.
     */
    public enum LevelDrawableId {
        COIN_CRYSTAL,
        SPECIAL_COIN_CRYSTAL,
        TIME_CRYSTAL,
        ROOSTER_COIN_CRYSTAL
    }
    
    /**
     * Keys are decorated actors and values are the drawables made for them. Each entry corresponds
     * to one background-texture subscription on mFader, so every add and every remove must stay
     * paired with the subscriber calls.
     */
    private ObjectMap<Actor, Drawable> mActorDrawables = new ObjectMap<Actor, Drawable>();
    /**
     * Scratch list that cleanUpDrawables reuses, so that entries are not removed from the map
     * while its keys are being iterated.
     */
    private ArrayList<Actor> mDeadActors = new ArrayList<Actor>();
    private final Stage mUiStage;
    private float mDisplayDensity;
    private Fader mFader;
    private Level mUiLevel;
    private TextureAtlas mUiTextureAtlas;

    public GameSkin(FileHandle skinFile, Stage uiStage, ShaderManager shaderManager) {
        super(skinFile);
        // Without touch, both margins grow by a factor of 1.5: 20 becomes 30 and 45 becomes 67.5.
        // Because the fields are static, this affects every later layout.
        if (!PlatformUtil.getInstance().supportsTouch()) {
            MARGIN_X = 30;
            MARGIN_Y = 67.5f;
        }

        mUiStage = uiStage;
        // This single Fader is handed to every ExtendedCrystalDrawable and LevelDrawable this skin
        // creates. It is added to the stage so it takes part in that stage's updates and drawing.
        mFader = new Fader(uiStage, shaderManager, 1);
        uiStage.addActor(mFader);

        // Density must be stored before adjustFontScale, because getFontScale divides by it and
        // every size helper multiplies by it.
        mDisplayDensity = Gdx.graphics.getDensity();

        adjustFontScale();
    }

    /**
     * The default font is scaled to the density correction and filtered linearly so scaling stays
     * smooth. Digits get fixed widths so changing numbers do not jitter, and markup is enabled for
     * colour tags. The skin must define "default-font" with a '.' glyph, because that glyph's
     * kerning is cleared directly.
     */
    public void adjustFontScale() {
        BitmapFont font = getFont("default-font");
        font.getData().setScale(getFontScale());
        font.getRegion().getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        font.setFixedWidthGlyphs("0123456789");
        font.getData().getGlyph('.').kerning = null;
        font.getData().markupEnabled = true;
    }

    /**
     * Converts density to dpi (160 per 1.0 density) and snaps it to the nearest of four buckets.
     * The strict "<" means a tie goes to the smaller bucket. For example, density 2.6 gives dpi
     * 416, with distances 256, 176, 96 and 64, so 480 is chosen. Density 1.75 gives dpi 280, which
     * ties 240 and 320, so 240 is chosen.
     */
    public static int getDensityBucket() {
        int dpi = (int) (160 * Gdx.graphics.getDensity());
        int[] densityBuckets = {160, 240, 320, 480};
        int distance = Integer.MAX_VALUE;
        int bestBucket = 0;
        for (int i = 0; i < 4; i++) {
            int bucketDistance = Math.abs(dpi - densityBuckets[i]);
            if (bucketDistance < distance) {
                distance = bucketDistance;
                bestBucket = densityBuckets[i];
            }
        }
        return bestBucket;
    }

    /**
     * Ratio of the real dpi to its bucket, which corrects the remaining gap. For density 2.6 it is
     * 416/480, about 0.867. The numerator uses the density stored at construction, while the
     * bucket reads the live density.
     */
    public float getFontScale() {
        return (160f * mDisplayDensity) / (float) getDensityBucket();
    }


    public Fader fader() {
        return mFader;
    }

    @Override
    public void dispose() {
        mFader.dispose();
        for (Drawable drawable : mActorDrawables.values()) {
            if (drawable instanceof ExtendedCrystalDrawable) {
                ((ExtendedCrystalDrawable) drawable).dispose();
            }
        }
        mActorDrawables.clear();
        if (mUiLevel != null) {
            mUiLevel.dispose();
            mUiLevel = null;
        }
        super.dispose();
    }

    private NinePatch getButtonBorders(boolean large) {
        // The default padding values match the crystal offsets that createCrystalIconButton sets,
        // so plain and icon crystal buttons line up.
        return getButtonBorders(20, 20, 15, 23, large);
    }

    /**
     * Returns null when no atlas is set or the region is missing, and the public decorators then
     * leave the actor unchanged. The split sizes are fixed per region. Scaling by density/3 means
     * a density-3 screen shows the art at native size. At density 2, for example, the small left
     * border of 60 shrinks to 40, and NinePatch.scale shrinks the padding by the same factor.
     */
    private NinePatch getButtonBorders(int paddingLeft, int paddingTop, int paddingRight,
                                       int paddingBottom, boolean large) {
        if (mUiTextureAtlas == null) {
            return null;
        }
        TextureAtlas.AtlasRegion region = mUiTextureAtlas.findRegion(large ?
                "huge_button_borders_hollow" : "button_borders_hollow");
        if (region == null) {
            return null;
        }
        NinePatch patch;
        if (large) {
            patch = new NinePatch(region, 76, 76, 71, 81);
        } else {
            patch = new NinePatch(region, 60, 60, 56, 66);
        }
        patch.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        patch.scale(mDisplayDensity / 3, mDisplayDensity / 3);
        return patch;
    }

    /**
     * A large-border variant with a continuous highlight animation and sparser crystals than the
     * level badge (40 against 80). The click pulse is not used.
     */
    public void decoratePlayButton(final TextButton button) {
        NinePatch crystalBorders = getButtonBorders(true);
        if (crystalBorders == null) {
            return;
        }

        final ExtendedCrystalDrawable background =
                new ExtendedCrystalDrawable(mUiStage, mFader, crystalBorders);

        // The style is copied rather than edited, because the button's style object can be shared
        // with other buttons from the same skin.
        TextButton.TextButtonStyle styleWithBackground =
                new TextButton.TextButtonStyle(button.getStyle());
        background.brightness = 0.65f;
        background.continuingHighlightAnimation = true;
        background.crystalDensity = 40;
        background.crystalRoundness = 45;
        background.squircle = false;
        styleWithBackground.up = background;
        button.setStyle(styleWithBackground);
        // Horizontal inner padding of 16 dp, so the text clears the crystal border.
        button.padRight(16 * mDisplayDensity).padLeft(16 * mDisplayDensity);

        finalizeButtonDecoration(button, background, false);
    }

    public void decorateButton(final TextButton button) {
        NinePatch crystalBorders = getButtonBorders(false);
        if (crystalBorders == null) {
            return;
        }

        final ExtendedCrystalDrawable background =
                new ExtendedCrystalDrawable(mUiStage, mFader, crystalBorders);

        TextButton.TextButtonStyle styleWithBackground =
                new TextButton.TextButtonStyle(button.getStyle());
        background.brightness = 0.65f;
        styleWithBackground.up = background;
        button.setStyle(styleWithBackground);
        button.padRight(16 * mDisplayDensity).padLeft(16 * mDisplayDensity);

        finalizeButtonDecoration(button, background, false);
    }

    /**
     * Only a static nine-patch background: the label is not registered and does not subscribe to
     * the fader, so cleanup never touches it.
     */
    public void decorateLabel(Label label) {
        NinePatch crystalBorders = getButtonBorders(false);
        if (crystalBorders == null) {
            return;
        }
        Label.LabelStyle newStyle = new Label.LabelStyle(label.getStyle());
        newStyle.background = new NinePatchDrawable(crystalBorders);
        label.setStyle(newStyle);
    }

    /**
     * Returns the background so the caller can adjust it further, or null when the border art is
     * unavailable. Dead actors are pruned before the new one is registered.
     */
    public ExtendedCrystalDrawable decorateLevelBadge(Table table) {
        NinePatch crystalBorders = getButtonBorders(true);
        if (crystalBorders == null) {
            return null;
        }
        final ExtendedCrystalDrawable background = new ExtendedCrystalDrawable(mUiStage, mFader, crystalBorders);
        background.brightness = 0.65f;
        background.crystalDensity = 80;
        background.crystalRoundness = 45;
        background.squircle = false;
        table.setBackground(background);

        cleanUpDrawables();
        mActorDrawables.put(table, background);
        mFader.addBackgroundTextureSubscriber();
        return background;
    }

    public void decorateIconButton(final Button button) {
        NinePatch crystalBorders = getButtonBorders(false);
        if (crystalBorders == null) {
            return;
        }

        final ExtendedCrystalDrawable background =
                new ExtendedCrystalDrawable(mUiStage, mFader, crystalBorders);

        Button.ButtonStyle styleWithBackground =
                new Button.ButtonStyle(button.getStyle());
        background.brightness = 0.65f;
        styleWithBackground.up = background;
        button.setStyle(styleWithBackground);
        button.padRight(16 * mDisplayDensity).padLeft(16 * mDisplayDensity);

        finalizeButtonDecoration(button, background, false);
    }

    public NinePatch horizontalBar() {
        // No null check on the atlas, so this must run after setUiTextureAtlas. The left and right
        // edges of 12 stay fixed and the centre stretches.
        return new NinePatch(mUiTextureAtlas.findRegion("thin_bar"), 12, 12, 0, 0);
    }

    public void decorateSlider(Slider slider) {
        // Calling stop() keeps a touch on the slider from reaching its ancestors, for example a
        // scrolling parent. Returning false means this listener does not take the touch focus,
        // which stays with the slider's own handling.
        slider.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                event.stop();
                return false;
            }
        });

        NinePatch bar = horizontalBar();

        // The knob reuses the small button borders as a crystal drawable.
        ExtendedCrystalDrawable knob = new ExtendedCrystalDrawable(mUiStage, mFader,
                getButtonBorders(false));

        NinePatchDrawable barDrawable = new NinePatchDrawable(bar);

        Slider.SliderStyle sliderStyle = new Slider.SliderStyle(slider.getStyle());
        sliderStyle.knob = knob;
        sliderStyle.background = barDrawable;
        slider.setStyle(sliderStyle);

        // Registered without a cleanUpDrawables call first, so dead entries are pruned on the next
        // decoration or update instead.
        mActorDrawables.put(slider, knob);
        mFader.addBackgroundTextureSubscriber();
    }

    public void decorateSliderTable(Table table) {
        NinePatch crystalBorders = getButtonBorders(false);
        ExtendedCrystalDrawable background =
                new ExtendedCrystalDrawable(mUiStage, mFader, crystalBorders);
        background.setFillWithPoints(false);
        background.brightness = 0.65f;
        table.setBackground(background);

        cleanUpDrawables();
        mActorDrawables.put(table, background);
        mFader.addBackgroundTextureSubscriber();
    }

    /**
     * Shared tail of the button decorators. It installs a click handler, gives the same listener
     * to the drawable, prunes dead actors, registers the button and subscribes it to the fader.
     * When scaleAction is set, a click dips the button to 0.9 of its current scale over 0.0375 s
     * and then grows it to 1.5 over 0.15 s. Every caller in this class passes false.
     */
    private void finalizeButtonDecoration(final Button button,
                                          final ExtendedCrystalDrawable crystalDrawable,
                                          final boolean scaleAction) {
        ClickListener listener = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Pointer 0 is the first touch or the mouse. Clicks from extra fingers are
                // ignored.
                if (event.getPointer() > 0) {
                    return;
                }
                if (button.isDisabled()) {
                    return;
                }
                if (scaleAction) {
                    button.addAction(Actions.sequence(
                            Actions.scaleTo(button.getScaleX() * 0.9f, button.getScaleY() * 0.9f, 0.0375f),
                            Actions.scaleTo(button.getScaleX() * 1.5f, button.getScaleY() * 1.5f, 0.15f)
                    ));
                }
                // The click position is forwarded so the crystal drawable can react at the point
                // touched.
                crystalDrawable.onClicked(x, y);
            }
        };
        button.addListener(listener);
        crystalDrawable.setClickListener(listener);
        cleanUpDrawables();
        mActorDrawables.put(button, crystalDrawable);
        mFader.addBackgroundTextureSubscriber();
    }

    /**
     * Collection and removal happen in two passes, so the map is never changed while its keys are
     * iterated. Each removal disposes the crystal drawable and makes one
     * removeBackgroundTextureSubscriber call, balancing the add made when it was registered.
     */
    private void cleanUpDrawables() {
        for (Actor actor : mActorDrawables.keys()) {
            // Stage will be null if actor is not part of any actors hierarchy
            if (actor.getStage() == null) {
                mDeadActors.add(actor);
            }
        }

        if (!mDeadActors.isEmpty()) {
            for (Actor actor : mDeadActors) {
                Drawable drawable = mActorDrawables.get(actor);
                if (drawable instanceof ExtendedCrystalDrawable) {
                    ((ExtendedCrystalDrawable) drawable).dispose();
                }
                mActorDrawables.remove(actor);
                mFader.removeBackgroundTextureSubscriber();
            }
            mDeadActors.clear();
        }
    }

    /**
     * Builds a button whose up drawable renders part of the UI level, chosen by the ordinal of
     * drawableId, so setUiLevel must have been called. The radius is used as both minimum width
     * and height. clearListeners drops the Button's default click handling, so callers must attach
     * their own listeners.
     */
    public Button createLevelButton(LevelDrawableId drawableId, float radius) {
        final Button button = new Button(this);
        Button.ButtonStyle buttonStyle = new Button.ButtonStyle(button.getStyle());
        LevelDrawable levelDrawable = new LevelDrawable(mFader, mUiLevel,
                drawableId.ordinal(), 0, drawableId.ordinal(), 1);
        levelDrawable.setMinWidth(radius);
        levelDrawable.setMinHeight(radius);

        buttonStyle.up = levelDrawable;
        button.setStyle(buttonStyle);
        button.setTransform(true);
        button.setOrigin(button.getWidth() / 2, button.getHeight() / 2);
        button.clearListeners();
        return button;
    }

    /**
     * Returns the button's up drawable when it is a LevelDrawable, and otherwise returns null. A
     * null argument fails the instanceof test and also gives null.
     */
    LevelDrawable levelDrawableFromButton(Button button) {
        if (!(button instanceof Button)) {
            return null;
        }
        Button buttonWithLevelDrawable = (Button) button;
        if (!(buttonWithLevelDrawable.getStyle().up instanceof LevelDrawable)) {
            return null;
        }
        LevelDrawable levelDrawable = (LevelDrawable) buttonWithLevelDrawable.getStyle().up;
        return levelDrawable;
    }

    public void setUiLevel(Level level) {
        // The level is prepared before it is stored, so that LevelDrawable and
        // createCharacterDrawable receive a level that is ready to draw.
        level.prepareToDraw();
        mUiLevel = level;
    }

    public Level uiLevel() {
        return mUiLevel;
    }

    public void setUiTextureAtlas(TextureAtlas textureAtlas) {
        // Only the magnification filter becomes linear, so upscaled icons look smooth while the
        // atlas's minification filter is kept.
        for (Texture texture : textureAtlas.getTextures()) {
            texture.setFilter(texture.getMinFilter(), Texture.TextureFilter.Linear);
        }
        mUiTextureAtlas = textureAtlas;
    }

    public TextureAtlas uiTextureAtlas() {
        return mUiTextureAtlas;
    }

    public Button createBackButton(final Runnable action) {
        return createBackButton(0, action);
    }

    /**
     * On platforms without touch, the button is still built and returned but hidden. Navigating
     * back is then left to other input.
     */
    public Button createBackButton(float appearDelay, final Runnable action) {
        Button backButton = createTopLeftActionButton("button_back", appearDelay, action);
        if (!PlatformUtil.getInstance().supportsTouch()) {
            backButton.setVisible(false);
        }
        return backButton;
    }

    public Button createPlayButton(final Runnable action) {
        return createTopLeftActionButton("button_play", 0, action);
    }

    /**
     * The button is placed so that its padding overhangs the left margin, with its top at the top
     * margin. It starts transparent and shifted left by 64 dp plus its size, waits appearDelay,
     * then fades in and slides back over 0.15 s. For example, at density 2 on touch, size 64 and
     * margin 40 give x = -24, and it slides in from -216. Passing remove = true makes the click
     * fire only once.
     */
    public Button createTopLeftActionButton(String imageName, float appearDelay, final Runnable action) {
        float size = BUTTON_PADDING * mDisplayDensity;
        float marginX = MARGIN_X * mDisplayDensity;
        float marginY = MARGIN_Y * mDisplayDensity;
        Button actionButton = createCrystalIconButton(imageName, true, size, action);
        actionButton.setX(marginX - size);
        actionButton.setY(mUiStage.getHeight() - marginY - size);
        actionButton.addAction(Actions.sequence(
                Actions.alpha(0),
                Actions.moveBy(-64 * mDisplayDensity - size, 0),
                Actions.delay(appearDelay),
                Actions.parallel(
                        Actions.fadeIn(0.15f),
                        Actions.moveBy(64 * mDisplayDensity + size, 0, 0.15f)
                )));
        // Alpha is zeroed immediately, so the button is invisible even on frames before the action
        // sequence runs.
        actionButton.setColor(1, 1, 1, 0);
        return actionButton;
    }

    public Button createIconButton(final String imageName, final boolean remove,
                                   float size, final Runnable action) {
        // The default drawable scale of density/3 matches the border scaling, so icons are drawn
        // at native size on density-3 screens.
        return createIconButton(imageName, remove, size, action, mDisplayDensity / 3);
    }
    
    /**
     * Returns a plain, non-null Button when the atlas or region is missing, so callers can lay it
     * out without null checks. It is not registered in the drawable map, since it has no crystal
     * drawable.
     */
    public Button createIconButton(final String imageName, final boolean remove,
                                   float size, final Runnable action, float drawableScale) {
        final Button actionButton = new Button(this);
        if (mUiTextureAtlas == null) {
            return actionButton;
        }
        TextureAtlas.AtlasRegion region = mUiTextureAtlas.findRegion(imageName);
        if (region == null) {
            return actionButton;
        }
        Drawable drawable = new PaddedSpriteDrawable(
                new TextureAtlas.AtlasSprite(region), size, drawableScale);

        Button.ButtonStyle newStyle = new Button.ButtonStyle(actionButton.getStyle());
        newStyle.up = drawable;
        actionButton.setStyle(newStyle);

        // The button's size comes from the padded drawable, and the origin is centred, so the
        // press scaling set up in the click listener shrinks it around its middle.
        actionButton.setWidth(drawable.getMinWidth());
        actionButton.setHeight(drawable.getMinHeight());
        actionButton.setTransform(true);
        actionButton.setOrigin(actionButton.getWidth() / 2, actionButton.getHeight() / 2);
        if (action != null) {
            ClickListener listener = getClickListenerForIconButton(
                    actionButton, action, remove, null);
            actionButton.addListener(listener);
        }
        return actionButton;
    }
    
    public Button createCrystalIconButton(final String imageName, final boolean remove,
                                          float size, final Runnable action) {
        return createCrystalIconButton(imageName, remove, size, action, mDisplayDensity / 3);
    }

    /**
     * Builds an icon button whose crystal effect surrounds the sprite. The transparent flag is
     * set, and the crystal offsets match getButtonBorders' default paddings. Unlike
     * createIconButton, it is registered and subscribed to the fader, so it is subject to cleanup.
     */
    public Button createCrystalIconButton(final String imageName, final boolean remove,
                                          float size, final Runnable action, float drawableScale) {
        final Button actionButton = new Button(this);
        if (mUiTextureAtlas == null) {
            return actionButton;
        }
        TextureAtlas.AtlasRegion region = mUiTextureAtlas.findRegion(imageName);
        if (region == null) {
            return actionButton;
        }
        TextureAtlas.AtlasSprite sprite = new TextureAtlas.AtlasSprite(region);

        ExtendedCrystalDrawable crystalIcon =
                new ExtendedCrystalDrawable(mUiStage, mFader, sprite);
        crystalIcon.setPadding(size);
        crystalIcon.setScale(drawableScale);
        crystalIcon.transparent = true;
        crystalIcon.setCrystalOffset(20, 20, 15, 23);
        crystalIcon.brightness = 0.7f;
        crystalIcon.crystalRoundness = 12;

        Button.ButtonStyle newStyle = new Button.ButtonStyle(actionButton.getStyle());
        newStyle.up = crystalIcon;
        actionButton.setStyle(newStyle);

        actionButton.setWidth(crystalIcon.getMinWidth());
        actionButton.setHeight(crystalIcon.getMinHeight());
        actionButton.setTransform(true);
        actionButton.setOrigin(actionButton.getWidth() / 2, actionButton.getHeight() / 2);
        if (action != null) {
            final ClickListener listener = getClickListenerForIconButton(
                    actionButton, action, remove, crystalIcon);
            // The drawable also receives the listener, alongside the button.
            crystalIcon.setClickListener(listener);
            actionButton.addListener(listener);
        }
        
        cleanUpDrawables();
        mActorDrawables.put(actionButton, crystalIcon);
        mFader.addBackgroundTextureSubscriber();
        return actionButton;
    }
    
    /**
     * Builds the press feedback and click handling shared by icon buttons. A press shrinks the
     * button to 85% of its first-seen scale in 0.0375 s, and either a release or a drag beyond the
     * tap square restores it. A click runs the action unless it comes from a secondary pointer or
     * the button is disabled. With remove set, every listener on the button is cleared first, this
     * one included, so the action runs at most once.
     */
    private ClickListener getClickListenerForIconButton(final Button actionButton,
            final Runnable action, final boolean remove,
            final ExtendedCrystalDrawable crystalDrawable) {
        ClickListener listener = new ClickListener() {
            float mOrigScale;
            
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (event.getPointer() > 0) {
                    return;
                }
                if (actionButton.isDisabled()) {
                    return;
                }
                if (remove) {
                    actionButton.clearListeners();
                }
                if (crystalDrawable != null) {
                    crystalDrawable.onClicked(x, y);
                }
                action.run();
            }

            float origScale() {
                // Zero means the original scale has not been captured yet. It is read lazily on
                // the first press, so later press-scaling is not mistaken for the original scale.
                if (mOrigScale == 0) {
                    mOrigScale = actionButton. getScaleX();
                }
                return mOrigScale;
            }
            
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (super.touchDown(event, x, y, pointer, button)) {
                    if (!actionButton.isDisabled()) {
                        actionButton.addAction(Actions.scaleTo(
                                origScale() * 0.85f,
                                origScale() * 0.85f, 0.0375f));
                    }
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public void touchDragged(InputEvent event, float x, float y, int pointer) {
                super.touchDragged(event, x, y, pointer);
                // A drag that leaves the tap square cancels the click in ClickListener, so the
                // button is restored at once instead of waiting for the release.
                if (!inTapSquare() && !actionButton.isDisabled()) {
                    actionButton.addAction(Actions.scaleTo(
                            origScale(),
                            origScale(), 0.0375f));
                }
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                if (!actionButton.isDisabled()) {
                    // The scale restore is queued before super.touchUp, and super.touchUp is where
                    // clicked, and so the action, is triggered.
                    actionButton.addAction(Actions.scaleTo(
                            origScale(),
                            origScale(), 0.0375f));
                }
                super.touchUp(event, x, y, pointer, button);
            }
        };
        // The tap square scales with density: 65 dp, so 130 px at density 2.
        listener.setTapSquareSize(65 * mDisplayDensity);
        return listener;
    }
    
    /**
     * The text is a single space rather than empty, so the label always has content. The image
     * cell's minimum size applies the same density/3 scaling used elsewhere.
     */
    public ImageTextButton createImageTextLabel(final String imageName) {
        ImageTextButton button = new ImageTextButton(" ", this);
        if (mUiTextureAtlas == null) {
            return button;
        }
        TextureAtlas.AtlasRegion region = mUiTextureAtlas.findRegion(imageName);
        if (region == null) {
            return button;
        }
        Drawable drawable = new SpriteDrawable(new TextureAtlas.AtlasSprite(region));
        ImageTextButton.ImageTextButtonStyle newStyle =
                new ImageTextButton.ImageTextButtonStyle(button.getStyle());
        newStyle.imageUp = drawable;
        button.setStyle(newStyle);
        button.getImageCell().minWidth(
                drawable.getMinWidth() * mDisplayDensity / 3);
        button.getImageCell().minHeight(
                drawable.getMinHeight() * mDisplayDensity / 3);
        return button;
    }
    
    /**
     * Sized to the sprite's native size. Scaling.fit keeps the aspect ratio if a layout resizes
     * the image later.
     */
    public Image createImage(final String imageName) {
        Image image = new Image();
        if (mUiTextureAtlas == null) {
            return image;
        }
        TextureAtlas.AtlasRegion region = mUiTextureAtlas.findRegion(imageName);
        if (region == null) {
            return image;
        }
        TextureAtlas.AtlasSprite sprite = new TextureAtlas.AtlasSprite(region);
        Drawable drawable = new SpriteDrawable(sprite);
        image.setDrawable(drawable);
        image.setScaling(Scaling.fit);
        image.setWidth(drawable.getMinWidth());
        image.setHeight(drawable.getMinHeight());
        return image;
    }
    
    /**
     * Placed at the standard margins, with the text starting at the left margin.
     */
    public Label createTitleLabel() {
        Label titleLabel = new Label(" ", this);
        float marginY = MARGIN_Y * mDisplayDensity;
        titleLabel.setAlignment(Align.left, Align.left);
        titleLabel.setX(MARGIN_X * mDisplayDensity);
        titleLabel.setY(mUiStage.getHeight() - marginY);
        return titleLabel;
    }
    
    public Label createMenuTitleLabel() {
        Label titleLabel = new Label(" ", this);
        float marginY = MARGIN_Y * mDisplayDensity;
        titleLabel.setAlignment(Align.left, Align.left);
        // The menu title uses a fixed 70 dp indent instead of MARGIN_X.
        titleLabel.setX(70 * mDisplayDensity);
        titleLabel.setY(mUiStage.getHeight() - marginY);
        return titleLabel;
    }
    
    /**
     * Maps each supported character to its sprite in the UI level and returns null for any other
     * value. Requires setUiLevel, and the level must contain that sprite key. The root bone is
     * scaled by 60 dp, so the skeleton's units become screen pixels.
     */
    public SkeletonDrawable createCharacterDrawable(GameState.Character character) {
        Level.Sprite playerSprite;
        switch (character) {
            case FOX:
                playerSprite = uiLevel().sprites.get("player");
                break;
            case ROOSTER:
                playerSprite = uiLevel().sprites.get("player_rooster");
                break;
            case GOLDEN_FOX:
                playerSprite = uiLevel().sprites.get("player_golden");
                break;
            default:
                return null;
        }
        SkeletonDrawable skeletonDrawable = new SkeletonDrawable(playerSprite.skeletonData);
        skeletonDrawable.skeleton().getRootBone().setScale(60 * mDisplayDensity);
        return skeletonDrawable;
    }

    public Image getLogoImage() {
        // Like getImage below, there is no null check on the atlas, so these must run after
        // setUiTextureAtlas.
        TextureAtlas.AtlasRegion region = mUiTextureAtlas.findRegion("menu_logo");
        return new Image(region);
    }

    public Image getImage(String name) {
        TextureAtlas.AtlasRegion region = mUiTextureAtlas.findRegion(name);
        return new Image(region);
    }

    /**
     * The action shows the race leaderboard for world (or the overall top scores when world is
     * null) if the player is signed in. Otherwise it starts sign-in and shows the same screen only
     * when sign-in succeeds. The button slides in from the nearer horizontal edge. For example, x
     * = 100 on a stage 1080 wide starts 64 dp to the left and moves back over 0.15 s.
     */
    public Button createTopScoreButton(final SocialManager socialManager,
                                       float x, float y, final World world) {
        final Runnable thisAction = new Runnable() {
            @Override
            public void run() {
                if (socialManager.isSignedIn()) {
                    if (world != null) {
                        socialManager.showRaceLeaderboard(world, GameState.Character.FOX);
                    } else {
                        socialManager.showTopScores();
                    }
                } else {
                    SocialManager.SignInListener listener = new SocialManager.SignInListener() {
                        @Override
                        public void signInCompleted(boolean success) {
                            if (!success) {
                                return;
                            }
                            if (world != null) {
                                socialManager.showRaceLeaderboard(world, GameState.Character.FOX);
                            } else {
                                socialManager.showTopScores();
                            }
                        }
                    };
                    socialManager.signIn(listener);
                }
            }
        };
        Button actionButton;
        if (Gdx.app.getType() == Application.ApplicationType.Android) {
            // On Android, the icon is a font glyph chosen once, when the button is created, from
            // the current sign-in state. Its size is 89 by 92 dp, and it has no crystal drawable.
            actionButton = new TextButton((socialManager.isSignedIn() ? GLYPH_PLAY_LEADERBOARD : GLYPH_PLAY_LOGIN) + "",	this);
            TextButton textButton = (TextButton) actionButton;
            textButton.getLabel().setFontScale(getFontScale() * 1.25f);
            actionButton.setWidth(64 * mDisplayDensity + 25 * mDisplayDensity);
            actionButton.setHeight(64 * mDisplayDensity + 28 * mDisplayDensity);
            actionButton.setTransform(true);
            actionButton.setOrigin(actionButton.getWidth() / 2, actionButton.getHeight() / 2);
            actionButton.addListener(getClickListenerForIconButton(actionButton, thisAction, false, null));
        } else {
            actionButton = createCrystalIconButton("button_leaderboard",
                    false, BUTTON_PADDING * mDisplayDensity, thisAction);
        }
        actionButton.setPosition(x, y);
        float offScreen = 64;
        // Buttons in the left half enter from the left, and all others enter from the right.
        if (x < mUiStage.getWidth() / 2) {
            offScreen = -offScreen;
        }
        offScreen = offScreen * mDisplayDensity;
        actionButton.addAction(Actions.sequence(
                Actions.alpha(0),
                Actions.moveBy(offScreen, 0),
                Actions.parallel(
                        Actions.fadeIn(0.15f),
                        Actions.moveBy(-offScreen, 0, 0.15f)
                )));
        actionButton.setColor(1, 1, 1, 0);
        return actionButton;
    }

    /**
     * Pruning runs only here and inside the decorators, so this should be called regularly, for
     * example each frame. Otherwise drawables of removed actors and their fader subscriptions
     * remain.
     */
    public void update() {
        cleanUpDrawables();
    }
}
