/*
 * Builds and animates a scrollable level-selection screen for one world on a scene2d Stage. The
 * constructor adds the scroll pane, title, buttons, loading panel, a stage key listener and a
 * per-frame FlingWatcher, then populateLevels fills the pane with one Group per entry. The groups
 * sit along a ribbon path from buildPathLayout, or in a two-row grid when no path exists or the
 * detailed view is on. A running canPlay flag decides locking, so an entry without scores locks
 * the ones after it. Clicks, overscroll flings, back keys and the back button all lead into
 * dismissLevels, and the LevelSelectListener is nulled after its closing callback so later input
 * reports nothing.
 */
package app.ui;

import app.Gdx;
import app.Preferences;
import app.assets.GameAssetManager;
import app.assets.Localizer;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import game.GameApp;
import game.Level;
import game.LevelData;
import game.PlayScreen;
import game.SaveData;
import game.ScoreBoard;
import app.graphics.shader.RibbonActor;
import math.FloatPoint;
import math.Interpolation;
import platform.PlatformServices;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.*;

public class LevelSelectPanel {
    /**
     * Callbacks from the panel to its owner: onLevelClicked, onBonusClicked and onClose are each
     * followed by nulling the listener, setBlocked brackets the locked-level dialog, and onScroll
     * fires every frame with the visual scroll offset.
     */
    public interface LevelSelectListener {
        void onLevelClicked(Level.LevelEntry entry);
        void onBonusClicked(Level.LevelStats bonusEntry);
        void setBlocked(boolean blocked);
        void onScroll(float value);
        boolean canDismissLeft();
        boolean canDismissRight();
        void onClose();
    }

    /**
     * One Group per shown entry in build order, rebuilt by populateLevels and walked by
     * dismissLevels for the staggered fade; skipped rooster intermediates are absent, so indices
     * here can differ from world.entries.
     */
    ArrayList<Group> levelGroups = new ArrayList<>();
    /**
     * Set to null once the panel closes, flings away or an entry is picked; every handler checks
     * it first, which keeps the closing callbacks from firing twice.
     */
    LevelSelectListener listener;
    Preferences preferences;
    UiSkin screen;
    Stage stage;

    ScrollPane scrollPane;
    Button moreButton;
    Button backButton;

    Group contentGroup;
    Table pathTable;

    RibbonActor pathActor;
    ParticleActor sparkle;

    /**
     * Display scale from Gdx.metrics; every pixel size and threshold below is multiplied by it.
     */
    float scale;
    Level worldData;
    LevelData layout;
    /**
     * Entry to center on and highlight when auto-selection applies; may be null.
     */
    Level.LevelEntry selectedLevel;
    SaveData.GameMode bonusSet;
    SaveData.Character animal;
    /**
     * Flipped by the more button; true builds wide cards with labels and scores in the grid, false
     * builds compact crystals along the path.
     */
    private boolean detailed = false;
    /**
     * Limits the slide-in from below to the first animated build, so toggling views does not
     * replay it.
     */
    private boolean firstShow = true;
    InputListener keyListener;

    Label titleLabel;
    Table gridTable;
    TipPanel loadingPanel;
    GameAssetManager particleLoader;

    private boolean autoSelect;

    /**
     * Invisible actor whose act runs each frame, forwarding the scroll position and turning an
     * overscroll fling into a dismissal.
     */
    class FlingWatcher extends Actor {
        boolean wasFlinging = false;

        @Override
        public void act(float delta) {
            super.act(delta);

            // Once any dismissal has nulled the listener, the watcher goes idle.
            if(listener != null) {
                listener.onScroll(scrollPane.getVisualScrollX());
                if(scrollPane.isFlinging()) {
                    // Only the first frame of a fling is examined, so one gesture triggers at most
                    // one check; wasFlinging resets when the fling stops.
                    if(!wasFlinging) {
                        // A left dismissal needs the scroll to sit more than 5*scale past the left
                        // edge (10 units at scale 2) with a horizontal velocity magnitude under
                        // 50.
                        if (scrollPane.getScrollX() < scale * -5 && Math.abs(scrollPane.getVelocityX()) < 50) {
                            //The user is flinging somewhere beyond the left edge
                            if (listener.canDismissLeft()) {
                                // dismissLevels(null) queues a downward slide, but clearActions
                                // cancels it so the pane instead moves right by the stage width
                                // before removal; no onClose is sent on this path.
                                dismissLevels(null);
                                listener = null;
                                scrollPane.clearActions();
                                scrollPane.addAction(sequence(Actions.moveBy(stage.getWidth(), 0, 0.3f, Interpolation.fade), removeActor()));
                            }
                        } else if (scrollPane.getScrollX()
                                > scrollPane.getMaxX() + scale * 5 && Math.abs(scrollPane.getVelocityX()) < 50) {
                            //The user is flinging somewhere beyond the right edge
                            if (listener.canDismissRight()) {
                                dismissLevels(null);
                                listener = null;
                                scrollPane.clearActions();
                                scrollPane.addAction(sequence(Actions.moveBy(-stage.getWidth(), 0, 0.3f, Interpolation.fade), removeActor()));
                            }
                        }
                    }
                    wasFlinging = true;
                } else {
                    wasFlinging = false;

                }
            }
        }
    }

    /**
     * Screen-space result of buildPathLayout: pathPoints trace the ribbon, nodePoints are the
     * entry anchors in ascending spawn count.
     */
    class LevelPath {
        public ArrayList<FloatPoint> pathPoints;
        public ArrayList<FloatPoint> nodePoints;
    }

    /**
     * Order matters here: every field, the scroll pane, loading panel, buttons and title must
     * exist before loadLevels runs, because populateLevels and its click handlers use them all.
     */
    public LevelSelectPanel(Stage stage, UiSkin skin, GameAssetManager particleLoader, SaveData.GameMode bonusSet, SaveData.Character animal,
                            Level worldData, Level.LevelEntry selectedLevel, LevelData layout, boolean skipTransition, boolean autoSelect,
                            LevelSelectListener listener) {
        this.listener = listener;
        this.screen = skin;
        this.gridTable = new Table();
        this.contentGroup = new Group();
        this.pathTable = new Table();
        this.stage = stage;
        this.worldData = worldData;
        this.layout = layout;
        this.selectedLevel = selectedLevel;
        this.bonusSet = bonusSet;
        this.animal = animal;
        preferences = GameApp.getPrefs();
        scale = Gdx.metrics.getScale();
        titleLabel = screen.createTopLeftLabel();
        this.particleLoader = particleLoader;
        this.autoSelect = autoSelect;

        scrollPane = new ScrollPane(contentGroup);
        scrollPane.setFillParent(true);

        // The overscroll distance of 100*scale is what lets the FlingWatcher thresholds of 5*scale
        // past either edge be reached.
        scrollPane.setupOverscroll(100*scale, 20*scale, 200*scale);

        gridTable.pad(16*scale);

        // Dismissing the loading tip closes the whole map through the same single-shot closeMap
        // path.
        loadingPanel = new TipPanel(stage, screen, Localizer.translate("loadingLevels"), new TipPanel.DismissListener() {
            @Override
            public void onDismiss() {
                closeMap();
            }
        });

        stage.addActor(scrollPane);
        stage.addActor(titleLabel);
        stage.addActor(loadingPanel);

        // Focus on the pane so key events bubble from it to the stage root, where the listener
        // below routes BACK and ESCAPE to closeMap.
        stage.setKeyboardFocus(scrollPane);
        keyListener = new InputListener() {
            @Override
            public boolean keyDown(InputEvent event, int keycode) {
                if(keycode == Input.Keys.BACK || keycode == Input.Keys.ESCAPE) {
                    closeMap();
                    return true;
                }
                return false;
            }
        };
        // Removed again in dismissLevels, so a dismissed panel no longer reacts to keys.
        stage.addListener(keyListener);

        addMoreButton();
        backButton = screen.createBackButton(new Runnable() {
            @Override
            public void run() {
                closeMap();
            }
        });
        stage.addActor(backButton);

        // Added to the stage as an actor so that its act runs every frame.
        flingWatcher = new FlingWatcher();
        stage.addActor(flingWatcher);

        //Setup animation
        titleLabel.setText(worldData.name);
        // alpha(0) inside the sequence hides the title until the first act, then it fades in over
        // 0.15 s.
        titleLabel.addAction(sequence(alpha(0), fadeIn(0.15f)));

        // skipTransition true turns off animateIn, which selects the delayed fade timings in
        // populateLevels and suppresses the slide-in from below.
        loadLevels(PlayScreen.apiBase + "/api/tiptap/worlds/" + worldData.levelId, !skipTransition);
    }

    /**
     * Creates the detailed-view toggle near the bottom-left margin; it starts at alpha 0 and
     * slides 64*scale in from the left while fading in.
     */
    private void addMoreButton() {
        moreButton = screen.createImageButton("button_more", false, 32 * scale, new Runnable() {
            @Override
            public void run() {
                toggleDetailedView();
            }
        });
        moreButton.setPosition((UiSkin.sideMargin-32)*scale, (UiSkin.sideMargin-32)*scale);
        moreButton.addAction(sequence(alpha(0), moveBy(-64*scale, 0), parallel(fadeIn(0.15f), moveBy(64*scale, 0, 0.15f))));
        moreButton.setColor(1, 1, 1, 0);

        stage.addActor(moreButton);
    }

    /**
     * Tears down the panel's actors with exit animations; passing backButton picks a direction
     * from the layout's goal, anything else slides the pane down. It never calls the listener, so
     * each caller handles that itself.
     */
    private void dismissLevels(Button defaultDismiss) {
        // The sparkle is disposed at once rather than faded, and nulled so a pending particle-load
        // callback finds null and does nothing.
        if(sparkle != null) {
            sparkle.dispose();
            sparkle = null;
        }

        boolean down = true;
        // This branch reads layout.spawns, so layout must be non-null when closing through the
        // back button.
        if(defaultDismiss == backButton) {
            //The first goal's height decides the exit direction
            for(LevelData.Spawn s : layout.spawns) {
                if(s.type == LevelData.ItemType.GOAL) {
                    // Only the first GOAL spawn is consulted: if its y exceeds 567 the pane moves
                    // to -height, otherwise to +height, shifting a third of the stage width right
                    // in both cases.
                    if(s.y > 567)
                        down = false;
                    break;
                }
            }
            scrollPane.addAction(sequence(moveTo(stage.getWidth() / 3, down?stage.getHeight():-stage.getHeight(), 0.3f, Interpolation.fade), removeActor()));
        }
        else {
            scrollPane.addAction(sequence(moveTo(0, -stage.getHeight(), 0.3f, Interpolation.fade), removeActor()));
        }

        // Stagger runs from last to first: with 4 groups the delays are 0.3, 0.2625, 0.225 and
        // 0.1875 s, so the first group vanishes last.
        int idx = levelGroups.size();
        for(Group level : levelGroups) {
            // Clearing listeners first stops a fading group from taking another click.
            level.clearListeners();
            level.addAction(sequence(delay(0.15f), delay(0.15f * idx / levelGroups.size()), alpha(0.0f), removeActor()));
            idx -= 1;
        }

        if(backButton != null)
            backButton.addAction(sequence(parallel(fadeOut(0.15f), moveBy(-64*scale, 0, 0.15f)), removeActor()));
        if(moreButton != null)
            moreButton.addAction(sequence(parallel(fadeOut(0.15f), moveBy(-64*scale, 0, 0.15f)), removeActor()));
        // The ribbon is captured in a final local and the field cleared, so a later populateLevels
        // cannot dispose it a second time; removal and dispose run only after the fade.
        if(pathActor != null) {
            final RibbonActor path = pathActor;
            pathActor = null;
            path.addAction(sequence(fadeOut(0.15f), run(new Runnable() {
                @Override
                public void run() {
                    path.remove();
                    path.dispose();
                }
            })));
        }

        titleLabel.addAction(sequence(fadeOut(0.15f), removeActor()));

        stage.removeListener(keyListener);
        flingWatcher.remove();
    }

    /**
     * Runs at most once per listener: back key, back button and the loading panel's dismiss all
     * land here, and the null check ignores every call after the first.
     */
    private void closeMap() {
        if(listener != null) {
            dismissLevels(backButton);
            loadingPanel.hide();
            stage.removeListener(keyListener);
            listener.onClose();
            listener = null;
        }
    }

    /**
     * Turns the layout's LEVEL_POSITION spawns and first named path sequence into screen
     * coordinates; returns null when there is no layout or the sequence yields no points, which
     * makes populateLevels fall back to the grid.
     */
    private LevelPath buildPathLayout(float xscale) {
        if (layout == null) {
            return null;
        }

        LevelPath result = new LevelPath();

        //Construct the main path
        ArrayList<LevelData.Spawn> pathNodes = new ArrayList<>();
        for(LevelData.Spawn spn : layout.spawns) {
            if(spn.type == LevelData.ItemType.LEVEL_POSITION)
                pathNodes.add(spn);
        }

        // Anchors follow each spawn's count ascending, so the n-th built group lands on the n-th
        // smallest count; Collections.sort is stable, so ties keep spawn order.
        Collections.sort(pathNodes, new Comparator<LevelData.Spawn>() {
            @Override
            public int compare(LevelData.Spawn o1, LevelData.Spawn o2) {
                if(o1.count < o2.count)
                    return -1;
                else if(o1.count > o2.count)
                    return 1;
                return 0;
            }
        });

        result.pathPoints = new ArrayList<>();
        // Only the first sequence with a non-null name is used; its values are read as flat x,y
        // pairs and must hold an even count.
        for(LevelData.Sequence seq : layout.paths) {
            if(seq.name != null) {
                for(int i = 0; i < seq.values.size(); i += 2) {
                    FloatPoint pt = new FloatPoint(seq.values.get(i), seq.values.get(i+1));
                    // y is negated and x multiplied by xscale exactly as for node points below, so
                    // the ribbon and the anchors share one coordinate space.
                    pt.y = -pt.y;
                    pt.x *= xscale;

                    result.pathPoints.add(pt);
                }
                break;
            }
        }

        //Get the path bounds
        FloatPoint minp = new FloatPoint(Float.MAX_VALUE, Float.MAX_VALUE);
        FloatPoint maxp = new FloatPoint(-Float.MAX_VALUE, -Float.MAX_VALUE);

        result.nodePoints = new ArrayList<>();
        for(int p = 0; p < pathNodes.size(); ++p) {
            FloatPoint pt = new FloatPoint(pathNodes.get(p).x, pathNodes.get(p).y);
            pt.y = -pt.y;
            pt.x *= xscale;
            minp.x = Math.min(minp.x, pt.x);
            minp.y = Math.min(minp.y, pt.y);
            maxp.x = Math.max(maxp.x, pt.x);
            maxp.y = Math.max(maxp.y, pt.y);

            result.nodePoints.add(pt);
        }

        //Determine the scale factor for the screen
        float layoutScale = stage.getHeight() / 10.0f;
        if(!PlatformServices.current().isCompact()) {
            layoutScale = stage.getHeight() / 8.0f;
        }

        float offsetY = maxp.y - minp.y;
        //Re-center so that the coordinates are in screen space
        for(int p = 0; p < result.pathPoints.size(); ++p) {
            result.pathPoints.get(p).translate(minp.x, minp.y);
            result.pathPoints.get(p).translate(0, offsetY/2);
            result.pathPoints.get(p).scale(layoutScale);
            result.pathPoints.get(p).shift(0, stage.getHeight() / 2.0f);
        }

        for(int p = 0; p < result.nodePoints.size(); ++p) {
            result.nodePoints.get(p).translate(minp.x, minp.y);
            result.nodePoints.get(p).translate(0, offsetY/2);
            result.nodePoints.get(p).scale(layoutScale);
            result.nodePoints.get(p).shift(0, stage.getHeight() / 2.0f);
        }

        // Checked after the transforms: nodes without a path sequence still yield null and the
        // grid layout.
        if(result.pathPoints.isEmpty())
            return null;
        return result;
    }

    /**
     * Levels are built only while the "offline" preference flag, which defaults to true, is set.
     */
    private void loadLevels(String levelBaseUrl, final boolean animateIn) {
        if(GameApp.getPrefs().getFlag("offline", true)) {
            populateLevels(animateIn);
        }
    }

    /**
     * Ignored while the backdrop or pane still runs actions, so transitions never overlap, and
     * after dismissal, when the listener is null.
     */
    private void toggleDetailedView() {
        if(screen.getBackdrop().getActions().size > 0 || scrollPane.getActions().size > 0)
            return;
        if(listener == null)
            return;

        // The flag flips now, but the rebuild runs from the middle of the action chain, while the
        // pane sits off the top of the stage.
        detailed  = !detailed;

        scrollPane.addAction(sequence(moveTo(0, stage.getHeight(), 0.3f, Interpolation.fade), run(new Runnable() {
            @Override
            public void run() {
                populateLevels(true);
            }
        }), moveTo(0, 0, 0.3f, Interpolation.fade)));
    }

    /**
     * Rebuilds every entry actor from scratch; each view toggle calls it again, so all containers
     * are cleared and the sparkle and ribbon disposed first.
     */
    private void populateLevels(final boolean animateIn) {
        loadingPanel.hide();
        levelGroups.clear();
        contentGroup.clear();
        gridTable.clear();
        pathTable.clear();

        if(sparkle != null) {
            sparkle.dispose();
            sparkle = null;
        }

        if(pathActor != null) {
            pathActor.dispose();
            pathActor = null;
        }

        // This local shadows the layout field; it stays null in detailed mode, which forces the
        // grid layout.
        LevelPath layout = null;
        if(!detailed) {
            layout = buildPathLayout(detailed ? 2.0f : 1.0f);
        }

        if (layout != null) {
            ArrayList<FloatPoint> lpoints = layout.pathPoints;
            TextureAtlas.AtlasRegion reg = screen.getAtlas().findRegion("bar");
            pathActor = new RibbonActor(lpoints, reg);
            pathActor.setSize(stage.getWidth(), stage.getHeight());

            pathActor.setColor(1, 1, 1, 0);
            // Animated builds fade the ribbon in at once; otherwise it waits 0.6 s and fades over
            // 0.3 s.
            if(animateIn)
                pathActor.addAction(fadeIn(0.15f));
            else
                pathActor.addAction(sequence(delay(0.6f), fadeIn(0.3f)));
            contentGroup.addActor(pathActor);
        }

        Level world = worldData;
        ArrayList<Level.LevelEntry> levels = world.entries;
        // Running unlock flag: it starts at autoSelect and turns false after the first entry
        // without scores, locking every later non-intermediate entry.
        boolean canPlay = autoSelect;

        Level.LevelStats bonusLevel = world.buildStats();
        // The bonus entry, when buildStats returns one, takes the last index: 8 entries plus bonus
        // give totalCount 9, and l == 8 is the bonus.
        int totalCount = levels.size() + (bonusLevel != null ? 1 : 0);


        // Stays true only if every entry is past the tutorial, intermediate, or has
        // ensureScoreboard return true.
        boolean shouldAutoSelect = true;
        for(int l = 0; l < levels.size(); ++l) {
            Level.LevelEntry entry = levels.get(l);
            if(!entry.isPastTutorial() && !entry.isIntermediate() && !entry.ensureScoreboard()) {
                shouldAutoSelect = false;
                break;
            }
        }

        ScoreBoard scores = null;
        Actor scrollTarget = null;
        boolean scrollTargetFound = false;
        for(int l = 0; l < totalCount; ++l) {
            boolean bonusEntry = bonusLevel != null && l == totalCount-1;
            // The bonus entry is a fresh LevelEntry built from an empty string and given the world
            // name as its label.
            Level.LevelEntry entry = (bonusEntry ? new Level.LevelEntry("") : levels.get(l));
            if(bonusEntry)
                entry.label = worldData.name;

            //Bonus items are always specials
            boolean isSpecial = bonusEntry || entry.isPastTutorial();
            boolean available = true;
            // Regular entries follow canPlay, the final-run entry follows hasUnlockableEntry, and
            // the bonus needs at least half the collectibles for the current animal.
            if(!entry.isIntermediate()) {
                available = canPlay;

                if(entry.isFinalRunEntry())
                    available = world.hasUnlockableEntry();

                else if (bonusEntry) {
                    // With getHalfCount 6 and 5 collected the bonus stays locked and its label
                    // reads "5/6".
                    if(world.countCollected(animal) < world.getHalfCount()) {
                        available = false;
                    } else {
                        available = true;
                    }
                }
            }
            else {
                //Skip intermediate levels for roosters
                if(animal == SaveData.Character.ROOSTER)
                    continue;

                // Intermediates open for the golden fox outright, or once the animal's summed
                // score reaches the world's star count.
                if(animal == SaveData.Character.GOLDEN_FOX || world.sumScoreFor(animal) >= world.getStarCount())
                    available = true;
                else
                    available = false;
            }

            if(bonusEntry) {
                // The bonus shows the scoreboard of bonusLevel's last entry, or null when none
                // exists.
                scores = bonusLevel.hasScoreboard(bonusLevel.getLastEntry()) ? bonusLevel.scoreboards.get(bonusLevel.getLastEntry()) : null;
            }
            else {
                entry.ensureScoreboard();
                scores = entry.scoreboard;
            }

            // Intermediates look for golden-fox results, every other entry for fox results;
            // without them the detailed card shows no score row.
            boolean hasFoxTarget = false;
            if(bonusEntry)
                hasFoxTarget = (scores != null && scores.hasResultFor(SaveData.Character.FOX));
            else
                hasFoxTarget = (scores != null && scores.hasResultFor(entry.isIntermediate() ? SaveData.Character.GOLDEN_FOX : SaveData.Character.FOX));

            Group group = new Group();

            // Non-compact platforms shrink crystals and cards to 80 percent.
            float scaleFactor = 1.0f;
            if(!PlatformServices.current().isCompact()) {
                scaleFactor = 0.8f;
            }

            // Intermediates read "I" when open and "sum/starCount" when locked; other entries pick
            // a glyph, a number or a count as below.
            String idxLabel = null;
            if(entry.isIntermediate()) {
                SaveData.Character chara = animal;
                if(available)
                    idxLabel = (detailed ? "I " + entry.label : "I");
                else
                    idxLabel = world.sumScoreFor(chara) + "/" + world.getStarCount();
            }
            else {
                String statLabel = null;
                if(entry.isFinalRunEntry()) {
                    if(available)
                        statLabel = detailed ? "\uE00D " + entry.label : "\uE00D";
                    else
                        statLabel = "0/1";
                }
                else {
                    if(bonusEntry) {
                        if(available)
                            statLabel = detailed ? "\uE00F " + entry.label : "\uE00F";
                        else
                            statLabel = world.countCollected(animal) + "/" + world.getHalfCount();
                    }
                    else if(available) {
                        // l is the loop index, so a regular entry at l = 2 reads "3", or "3. "
                        // plus its label in detailed mode.
                        statLabel = "" + (l + 1);
                        if(detailed) {
                            statLabel += ". " + entry.label;
                        }
                    }
                    else
                        statLabel = "\uE00B";
                }

                idxLabel = statLabel;
            }

            //Setup the root actor
            Table root = new Table(screen);
            Label idxTxt = new Label(idxLabel, screen);
            if(!available)
                idxTxt.setColor(0.85f, 0.85f, 0.85f, 1.0f);

            // On non-compact platforms in path view, open final-run and bonus labels use 1.5,
            // other open ones 1.0, and locked ones the skin scale times 0.96 (0.8 * 1.2).
            if(!PlatformServices.current().isCompact() && !detailed)
                idxTxt.setFontScale(available ? ((entry.isFinalRunEntry() || bonusEntry) ? 1.5f : 1.0f) :
                        screen.getFontScale()*(scaleFactor*1.2f));

            idxTxt.setAlignment(Align.center, Align.center);
            idxTxt.setSize(idxTxt.getPrefWidth(), idxTxt.getPrefHeight());

            // In detailed mode the label goes inside the table; in path view it is placed on the
            // group separately further down.
            if(detailed) {
                //Expanded view
                if(hasFoxTarget) {
                    ScoreBoard.Result correct = null;
                    if(scores != null)
                        correct = bonusEntry ? scores.firstResultFor(animal) : scores.fastestResult(animal);

                    int points = 0;
                    if(scores != null) {
                        points = bonusEntry ? scores.scoreOf(correct) : scores.totalScore(animal);
                    }
                    // The points and best-time row appears only with a positive score and a
                    // matching result; the label spans both columns above it.
                    if(points > 0 && correct != null) {
                        root.add(idxTxt).colspan(2);
                        root.row();

                        Label pointTxt = new Label(Localizer.translateFormat("points", points), screen);

                        pointTxt.setFontScale(screen.getFontScale() * 0.7f);
                        root.add(pointTxt).padLeft(16*scale);

                        Label best = new Label("\uE00A" + PlayScreen.formatTime(correct.elapsedTime), screen);
                        best.setFontScale(screen.getFontScale() * 0.7f);
                        root.add(best).padLeft(16*scale);
                    }
                    else {
                        root.add(idxTxt);
                    }
                }
                else {
                    root.add(idxTxt);
                }
            }

            //Let's try styling the root
            CrystalDrawable crystal = screen.styleTable(root);

            if(detailed) {
                // Detailed cards are at least 320 by 92 units times scaleFactor and scale, so 256
                // by 73.6 at scale 1 on non-compact platforms.
                root.setSize(Math.max(320*scaleFactor*scale, root.getPrefWidth()), Math.max(92*scaleFactor*scale, root.getPrefHeight()));
            }
            else {
                // Path crystals are at least 82 units times scaleFactor, raised 1.2 times for
                // special or featured entries: 98.4 for a special on compact, 65.6 for a plain one
                // elsewhere, at scale 1.
                float padding = 82 * (isSpecial || entry.isFeatured() ? scaleFactor * 1.2f : scaleFactor);
                root.setSize(Math.max(padding*scale, root.getPrefWidth()), Math.max(padding * scale, root.getPrefHeight()));
                if (isSpecial) {
                    // Transform is enabled so the 45-degree rotation applied later turns around
                    // the center.
                    root.setTransform(true);
                    root.setOrigin(root.getWidth() / 2, root.getHeight() / 2);
                }
            }

            // Only the first intermediate in path view gets a sparkle, since later ones see it
            // non-null.
            if(entry.isIntermediate() && sparkle == null && !detailed) {
                final ParticleActor.EffectLoadListener listener = new ParticleActor.EffectLoadListener() {
                    @Override
                    public void onLoaded(ParticleEffect effect) {
                        // A rebuild or dismissal may dispose and null the sparkle before loading
                        // finishes, so the callback checks first.
                        if (sparkle == null)
                            return;
                        sparkle.addAction(fadeIn(0.15f));
                        sparkle.start();
                    }
                };

                sparkle = new ParticleActor("goldensparkle.p", screen, 0.3f, particleLoader, listener);
                group.addActor(sparkle);
            }

            group.addActor(root);

            // The label is centered on the crystal from its preferred size.
            if(!detailed) {
                idxTxt.setPosition(root.getWidth() / 2.0f - idxTxt.getPrefWidth() / 2.0f, root.getHeight() / 2.0f - idxTxt.getPrefHeight() / 2.0f);
                group.addActor(idxTxt);

                if (isSpecial) {
                    Label crystalicon = null;
                    // Locked specials get an icon above the label; open ones are dimmed to 0.8
                    // brightness instead.
                    if (!available) {
                        if(bonusEntry)
                            crystalicon = new Label("\uE00E", screen);
                        else if(entry.isFinalRunEntry())
                            crystalicon = new Label("\uE00D", screen);
                        else
                            crystalicon = new Label(animal == SaveData.Character.ROOSTER ? "\uE005" : "\uE006", screen);
                        crystalicon.setFontScale(0.7f * screen.getFontScale());
                    }
                    else
                        crystal.brightness = 0.8f;

                    if (crystalicon != null) {
                        crystalicon.setSize(crystalicon.getPrefWidth(), crystalicon.getPrefHeight());

                        crystalicon.setOrigin(crystalicon.getPrefWidth() / 2.0f, crystalicon.getPrefHeight() / 2.0f);
                        // The icon starts 80 percent of the way up the label, overlapping its top.
                        crystalicon.setPosition(root.getWidth() / 2.0f - crystalicon.getPrefWidth() / 2.0f, idxTxt.getY()+idxTxt.getHeight()*0.8f);
                        group.addActor(crystalicon);
                    }

                    // The sparkle is positioned only in this special branch; otherwise it keeps
                    // its default position.
                    if(entry.isIntermediate() && sparkle != null) {
                        sparkle.setPosition(root.getWidth() / 2.0f, root.getHeight() / 2.0f);
                    }

                    // Specials turn into diamonds by rotating the table 45 degrees about its
                    // center.
                    root.setRotation(45);
                }
            }

            // Three slots for coins, special coins and target time; each missing achievement shows
            // the same placeholder glyph.
            if (!bonusEntry) {
                if (available || detailed) {
                    ArrayList<Label> crystals = new ArrayList<>();
                    SaveData.Character chara = animal;
                    // Intermediates read the golden fox's achievements, matching the availability
                    // rule above.
                    if(entry.isIntermediate())
                        chara = SaveData.Character.GOLDEN_FOX;

                    boolean foundCoins = scores != null && scores.hasAchievement(chara, ScoreBoard.Achievement.COLLECTED_ALL_COINS);
                    crystals.add(foundCoins ? new Label("\uE000", screen) : new Label("\uE004", screen));

                    boolean foundCrystals = scores != null && scores.hasAchievement(chara, ScoreBoard.Achievement.COLLECTED_ALL_SPECIAL_COINS);
                    crystals.add(foundCrystals ? new Label("" + (chara == SaveData.Character.ROOSTER ? '\uE001' : '\uE002'), screen) : new Label("\uE004", screen));

                    boolean foundTime = scores != null && scores.hasAchievement(chara, ScoreBoard.Achievement.BEAT_TARGET_TIME);
                    crystals.add(foundTime ? new Label("\uE003", screen) : new Label("\uE004", screen));

                    // (c - 1) runs -1, 0, 1, placing the three icons left, center and right of the
                    // crystal's top.
                    for(int c = 0; c < crystals.size(); ++c) {
                        Label crystalicon = crystals.get(c);
                        crystalicon.setFontScale(1.1f*scaleFactor * screen.getFontScale());
                        crystalicon.setSize(crystalicon.getPrefWidth(), crystalicon.getPrefHeight());
                        crystalicon.setOrigin(crystalicon.getWidth() / 2.0f, crystalicon.getHeight() / 2.0f);

                        Container<Label> container = new Container<Label>(crystalicon);
                        container.setSize(crystalicon.getWidth(), crystalicon.getHeight());

                        container.setOrigin(container.getWidth()/2, container.getHeight()/2);
                        container.setTransform(true);
                        if(detailed) {
                            // Detailed cards space the icons by their width plus 6*scale in a flat
                            // row near the top edge.
                            container.setX(root.getWidth() / 2.0f + (c - 1) * (container.getWidth() + scale * 6) - container.getWidth() / 2.0f);
                            container.setY(root.getHeight() - container.getPrefHeight() / 1.75f);
                        }
                        else {
                            // Path view fans them out at 20, 0 and -20 degrees; the divisor 1.5 -
                            // |c - 1| * 0.45 is 1.5 in the middle and 1.05 at the sides, so the
                            // middle icon sits higher.
                            container.setRotation((c - 1) * -20);
                            container.setX(root.getWidth() / 2.0f + (c - 1) * (container.getWidth() + scale * 1) - container.getWidth() / 2.0f);
                            container.setY(root.getHeight() - container.getPrefHeight() / (1.5f - Math.abs((c - 1)) * 0.45f));
                        }
                        group.addActor(container);
                    }
                }
            }

            // The "unlockEverything" flag makes locked entries clickable as well.
            if (available || GameApp.getPrefs().hasFlag("unlockEverything")) {
                ClickListener itemClick;

                if (bonusEntry) {
                    final Group g = group;
                    final Level.LevelStats bonusEntryF = bonusLevel;
                    final CrystalDrawable crystalF = crystal;
                    itemClick = new ClickListener() {
                        @Override
                        public void clicked(InputEvent event, float x, float y) {
                            // Only the first pointer may select, so a second finger cannot trigger
                            // a pick.
                            if (event.getPointer() > 0)
                                return;
                            // Listeners are cleared before dismissing so a quick second tap cannot
                            // select twice; the listener is nulled after its one callback.
                            g.clearListeners();
                            crystalF.setHighlight(x, y);
                            dismissLevels(null);
                            if (listener != null) {
                                listener.onBonusClicked(bonusEntryF);
                                listener = null;
                            }
                        }
                    };
                } else {
                    final Group g = group;
                    final Level.LevelEntry entryF = entry;
                    final CrystalDrawable crystalF = crystal;
                    itemClick = new ClickListener() {
                        @Override
                        public void clicked(InputEvent event, float x, float y) {
                            if (event.getPointer() > 0)
                                return;
                            // Same single-shot pattern as the bonus handler, reporting the regular
                            // entry instead.
                            g.clearListeners();
                            crystalF.setHighlight(x, y);
                            dismissLevels(null);
                            if (listener != null) {
                                listener.onLevelClicked(entryF);
                                listener = null;
                            }
                        }
                    };
                }
                group.setTouchable(Touchable.enabled);
                group.addListener(itemClick);
                crystal.setClickListener(itemClick);
            } else if(!bonusEntry) {
                final Level.LevelEntry entryF = entry;
                group.setTouchable(Touchable.enabled);
                group.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        if (event.getPointer() > 0)
                            return;

                        scrollPane.addAction(moveTo(0, stage.getHeight(), 0.3f, Interpolation.fade));
                        moreButton.addAction(fadeOut(0.15f));
                        titleLabel.addAction(fadeOut(0.15f));
                        backButton.addAction(fadeOut(0.15f));

                        // The owner stays blocked while the dialog shows, with the pane slid up
                        // and the controls faded.
                        LevelSelectListener listenerCopy = listener;
                        if (listenerCopy != null)
                            listenerCopy.setBlocked(true);

                        new MessageDialog(stage, screen, Localizer.translate(entryF.isIntermediate() ? "challengeNotCompleted" : "sorryLevelIsLocked"), Localizer.translate("continue"), new MessageDialog.DismissCallback() {
                            @Override
                            public void onClose() {
                                scrollPane.addAction(moveTo(0, 0, 0.3f, Interpolation.fade));
                                moreButton.addAction(fadeIn(0.15f));
                                titleLabel.addAction(fadeIn(0.15f));
                                backButton.addAction(fadeIn(0.15f));

                                // The field is read again at close time; if the panel was
                                // dismissed meanwhile, nothing is unblocked.
                                LevelSelectListener listenerCopy = listener;

                                if (listenerCopy != null)
                                    listenerCopy.setBlocked(false);

                            }
                        });
                    }
                });
            }

            //Match the group size to the button
            group.setSize(root.getWidth(), root.getHeight());
            group.setOrigin(group.getWidth()/2, group.getHeight()/2);

            // With totalCount 10 the group at l = 5 appears after 0.075 s when animated, or after
            // 0.45 s (0.3 + 0.15) otherwise.
            if(animateIn) {
                group.addAction(sequence(alpha(0), delay(0.15f * l / totalCount), alpha(1)));
            } else {
                group.addAction(sequence(alpha(0), delay(0.3f), delay(0.3f*l/totalCount), alpha(1)));
            }
            // setColor zeroes alpha right away, so the group is hidden even before its first act.
            group.setColor(1, 1, 1, 0);

            if(!available) {
                root.setColor(0.85f, 0.85f, 0.85f, 1.0f);
            }

            // The first regular entry that ensureScoreboard reports false for is highlighted as
            // the next one to play.
            if(l < levels.size() && !entry.isIntermediate() && !entry.isPastTutorial()) {
                if (!entry.ensureScoreboard() && !scrollTargetFound) {
                    scrollTargetFound = true;
                    crystal.hoverHighlight = true;
                    crystal.brightness = 0.75f;
                    scrollTarget = group;
                }
            }

            levelGroups.add(group);

            // An auto-selected match overrides that target; otherwise every group built while
            // canPlay holds replaces it, ending on the last playable one.
            if(shouldAutoSelect && selectedLevel != null) {
                if(selectedLevel.equals(entry)) {
                    crystal.hoverHighlight = true;
                    crystal.brightness = 0.75f;
                    scrollTarget = group;
                }
            } else if(canPlay) {
                scrollTarget = group;
            }

            //Levels after one without scores stay locked
            if(scores == null && !preferences.getFlag("unlockEverything", false))
                canPlay = false;
        }

        // Width of the left spacer, added when converting a group position to a scroll offset.
        float offsetX = 0;
        if(layout != null && layout.nodePoints.size() > 0) {
            //Position all of the items
            float maxRight = 0;
            for (int l = 0; l < levelGroups.size(); ++l) {
                Group g = levelGroups.get(l);
                // When there are more groups than anchors, the extra groups stack on the last
                // anchor.
                int pathIdx = Math.min(layout.nodePoints.size()-1, l);
                contentGroup.addActor(g);
                g.setPosition(layout.nodePoints.get(pathIdx).x - g.getWidth() / 2.0f, layout.nodePoints.get(pathIdx).y - g.getHeight() / 2.0f);

                // The content width reaches the rightmost group center; the spacers on both sides
                // give room for the other half.
                maxRight = Math.max(maxRight, g.getX() + g.getWidth() / 2.0f);
            }

            // Spacers of 96*scale, or 192*scale in detailed mode, flank the path so the end
            // entries can scroll to the middle.
            float edge = (detailed ? 192 : 96) * scale;
            pathTable.add().width(edge);
            pathTable.add(contentGroup).width(maxRight).height(stage.getHeight());
            pathTable.add().width(edge);

            scrollPane.setWidget(pathTable);
            offsetX = edge;
        }
        else {
            //Even items fill the first row, then the loop restarts at the odd ones
            for(int p = 0; p < levelGroups.size(); p += 2) {
                Group left = levelGroups.get(p);
                if(p % 2 == 0) {
                    gridTable.add(left).padRight(stage.getWidth()/16).padBottom(16*scale);
                }
                else {
                    gridTable.add(left).padLeft(stage.getWidth()/16).padTop(16*scale);
                }

                // Subtraction binds tighter than &, so this is the last even index, (size - 1)
                // with its low bit cleared; an odd p never equals it, so the second pass simply
                // ends.
                if(p == (levelGroups.size() - 1 & ~1)) {
                    gridTable.row();
                    p = -1;
                }
            }
            // Layout before sizing so the preferred size is current; the grid is then centered
            // vertically.
            gridTable.layout();
            gridTable.setWidth(gridTable.getPrefWidth());
            gridTable.setHeight(gridTable.getPrefHeight());
            gridTable.setY(stage.getHeight()/2 - gridTable.getHeight()/2);

            scrollPane.setWidget(gridTable);
        }

        scrollPane.layout();
        // The slide-in from below runs only on the first animated build.
        if(animateIn && firstShow) {
            firstShow = false;
            scrollPane.addAction(sequence(moveTo(0, -stage.getHeight()), moveTo(0, 0, 0.3f, Interpolation.fade)));
        }

        // Centers the target: with offsetX 96, a group at x 500 and width 80, and stage width 800,
        // scrollX becomes 96 + 540 - 400 = 236.
        if(selectedLevel != null || !canPlay) {
            if(scrollTarget != null)
                scrollPane.setScrollX((float) (offsetX + scrollTarget.getX() + scrollTarget.getWidth()/2.0f - (float)stage.getWidth()/2.0f));
        }
    }

    /**
     * Created in the constructor and removed from the stage by dismissLevels.
     */
    FlingWatcher flingWatcher;
}
