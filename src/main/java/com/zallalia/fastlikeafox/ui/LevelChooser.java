/*
 * Builds and runs a scene2d screen for choosing a level in one world. The constructor adds a
 * scroll pane, title, spinner, back and toggle buttons and a per-frame scroll watcher to the
 * stage, then calls updateLevels. updateLevels makes one Group per level, with a race entry last,
 * and places the groups along the island's path or in a two-row table. Level clicks, the back key,
 * the back button and overscrolling past either edge are reported to the Listener. Each exit path
 * nulls mListener, so later events reach no one. toggleResults rebuilds the same groups in a
 * detailed or compact view, and close fades everything out and detaches it.
 */
package com.zallalia.fastlikeafox.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Vector2;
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
import com.zallalia.fastlikeafox.App;
import com.zallalia.fastlikeafox.Game;
import com.zallalia.fastlikeafox.GameState.Character;
import com.zallalia.fastlikeafox.GameState.GameType;
import com.zallalia.fastlikeafox.Level;
import com.zallalia.fastlikeafox.ScoreBoard;
import com.zallalia.fastlikeafox.World;
import com.zallalia.fastlikeafox.platform.PlatformUtil;
import com.zallalia.fastlikeafox.rendering.Path;
import com.zallalia.fastlikeafox.resources.GameAssetManager;
import com.zallalia.fastlikeafox.resources.I18N;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LevelChooser {

    /**
     * Compact button edge in density-independent units, multiplied by levelScale and
     * mDisplayDensity; special, race and final buttons get a further 1.2.
     */
    private static final float BUTTON_SIZE = 82;
    /**
     * Minimum detailed-view button height before levelScale and density; the table can grow past
     * it if its content needs more room.
     */
    private static final float BUTTON_HEIGHT_EXTENDED = 92;
    private static final float BUTTON_WIDTH_EXTENDED = 320;
    /**
     * Extra seconds added before groups and the path appear when updateLevels runs with animated
     * false.
     */
    private static final float APPEAR_DELAY = 0.3f;
    GameSkin mSkin;
    Level mIsland;
    Path mPathActor;
    Preferences mPrefs;
    World.Level mLastLevel;
    float mDisplayDensity;
    Table mLevelTable;
    Group mLevelGroup;
    Table mPathTable;
    /**
     * One Group per built entry, in loop order with the race last; a skipped challenge level
     * leaves no entry, so these indices can lag the loop index.
     */
    ArrayList<Group> mLevelButtonGroups = new ArrayList<>();
    Stage mStage;
    InputListener mInputListener;
    /**
     * Set to null after the first terminal event (cancel, level chosen, race started, world
     * switch), so no callback fires after that.
     */
    Listener mListener;
    ScrollPane mScrollPane;
    GameAssetManager mAssetManager;
    /**
     * Lets the slide-in-from-below entrance run only on the first animated build, not on later
     * toggles.
     */
    private boolean mFirstLoad = true;
    Spinner mSpinner;
    World mWorld;
    ScreenParticleEffect mScreenParticleEffect;
    Label mTitleLabel;
    GameType mGameType;
    Character mCharacter;
    /**
     * Starting unlock state only; updateLevels copies it into a local that turns false after the
     * first level that has no scoreboard.
     */
    private boolean mWorldUnlocked;
    ScrollListener mScrollListener;
    Button mToggleResultsButton;
    /**
     * Flipped by toggleResults; true shows wide labelled buttons with scores, false shows small
     * badges along the path.
     */
    private boolean mDetailedView = false;
    Button mBackButton;

    public LevelChooser(Stage stage, GameSkin skin, GameAssetManager assetManager, GameType type, Character character, World world, World.Level lastLevel, Level island, boolean animated, boolean worldUnlocked,  Listener listener) {
        mListener = listener;
        mSkin = skin;
        mLevelTable = new Table();
        mLevelGroup = new Group();
        mPathTable = new Table();
        mStage = stage;
        mWorld = world;
        mIsland = island;
        mLastLevel = lastLevel;
        mGameType = type;
        mCharacter = character;
        mPrefs = App.getPreferences();
        mDisplayDensity = Gdx.graphics.getDensity();
        mTitleLabel = mSkin.createMenuTitleLabel();
        mAssetManager = assetManager;
        mWorldUnlocked = worldUnlocked;

        // The scroll pane's widget is replaced later with either mPathTable or mLevelTable,
        // depending on whether path data exists.
        mScrollPane = new ScrollPane(mLevelGroup);
        mScrollPane.setFillParent(true);
        // Overscroll distance and speeds scale with screen density; ScrollListener relies on this
        // overscroll to detect drags past either edge.
        mScrollPane.setupOverscroll(100 * mDisplayDensity, 20 * mDisplayDensity, 200 * mDisplayDensity);
        mLevelTable.pad(16 * mDisplayDensity);

        mSpinner = new Spinner(mStage, mSkin, I18N.__("loadingLevels"), new Spinner.Listener(){
            @Override
            public void canceled() {
                didCancelLoading();
            }
        });

        stage.addActor(mScrollPane);
        stage.addActor(mTitleLabel);
        stage.addActor(mSpinner);

        // Key events go to the focused actor and bubble up to the stage root, where mInputListener
        // below catches BACK and ESCAPE.
        stage.setKeyboardFocus(mScrollPane);

        mInputListener = new InputListener() {
            @Override
            public boolean keyDown(InputEvent event, int keycode) {
                if (keycode == Input.Keys.BACK || keycode == Input.Keys.ESCAPE) {
                    didCancelLoading();
                    return true;
                }
                return false;
            }
        };

        mStage.addListener(mInputListener);

        addToggleResultsButton();

        mBackButton = mSkin.createBackButton(new Runnable() {
            @Override
            public void run() {
                didCancelLoading();
            }
        });
        stage.addActor(mBackButton);

        // An invisible actor whose only job is to run act() each frame and watch the scroll pane.
        mScrollListener = new ScrollListener();

        mStage.addActor(mScrollListener);

        mTitleLabel.setText(mWorld.name);
        mTitleLabel.addAction(Actions.sequence(Actions.alpha(0), Actions.fadeIn(0.15f)));
        // The inverted flag means a caller passing animated=true gets the slower build with the
        // APPEAR_DELAY fade-in, and false gets the quick fades.
        startLoadingLevelList(Game.BASE_URL+"/api/tiptap/worlds/"+mWorld.path, !animated);
    }

    /**
     * The mListener guard makes repeated back presses or key events harmless; only the first one
     * closes the screen and calls canceled.
     */
    private void didCancelLoading() {
        if (mListener != null) {
            // Passing mBackButton picks the upward or downward exit in close, instead of the plain
            // downward slide.
            close(mBackButton);
            mSpinner.close();
            mStage.removeListener(mInputListener);
            mListener.canceled();
            mListener = null;
        }
    }

    /**
     * The list is built only when the "offline" preference reads true, which is also its default.
     */
    private void startLoadingLevelList(String url, final boolean animated) {
        if (App.getPreferences().getBoolean("offline", true)) {
            updateLevels(animated);
        }
    }

    /**
     * Path geometry in stage coordinates: pathVertices are the line points, and levelPositions are
     * button centres in ascending item id order.
     */
    class WorldPathData {
        public ArrayList<Vector2> pathVertices;
        public ArrayList<Vector2> levelPositions;
    }

    /**
     * Flips the island's y axis, scales x by the given factor, then scales and shifts everything
     * so the level positions are vertically centred on the stage. The bounding box comes from
     * level positions only, so path vertices can fall outside it. Returns null when there is no
     * island or no path shape.
     */
    private WorldPathData getWorldPathData(float scale) {
        if (mIsland == null) return null;
        WorldPathData data = new WorldPathData();

        ArrayList<Level.Item> pathPositions = new ArrayList<>();
        for (Level.Item item : mIsland.items) {
            if (item.type == Level.ItemType.LEVEL_POSITION) pathPositions.add(item);
        }

        // Sorting by id makes levelPositions index i the slot for the i-th button group.
        Collections.sort(pathPositions, new Comparator<Level.Item>() {
            @Override
            public int compare(Level.Item lhs, Level.Item rhs) {
                if (lhs.id < rhs.id) return -1;
                if (lhs.id > rhs.id) return 1;
                return 0;
            }
        });

        data.pathVertices = new ArrayList<>();

        // Shape vertices are flat x,y pairs. The break keeps only the first shape that has a
        // pathId.
        for (Level.Shape shape : mIsland.shapes) {
            if (shape.pathId == null) continue;
            for (int i=0; i<shape.vertices.size(); i+=2) {
                Vector2 p = new Vector2(shape.vertices.get(i), shape.vertices.get(i+1));
                p.y = -p.y;
                p.x *= scale;
                data.pathVertices.add(p);
            }
            break;
        }

        Vector2 from = new Vector2(Float.MAX_VALUE, Float.MAX_VALUE);
        Vector2 to = new Vector2(-Float.MAX_VALUE, -Float.MAX_VALUE);

        data.levelPositions = new ArrayList<>();
        for (int i=0; i<pathPositions.size(); i++) {
            Vector2 p = new Vector2(pathPositions.get(i).x,  pathPositions.get(i).y);
            p.y = -p.y;
            p.x *= scale;

            from.x = Math.min(from.x, p.x);
            from.y = Math.min(from.y, p.y);
            to.x = Math.max(to.x, p.x);
            to.y = Math.max(to.y, p.y);

            data.levelPositions.add(p);
        }

        // Island units become pixels at a tenth of stage height on tablets and an eighth on
        // phones; for example, an 800 px stage on a phone gives 100 px per unit.
        float levelMainScale = mStage.getHeight() / 10f;

        if (!PlatformUtil.getInstance().isTabletDevice()) levelMainScale = mStage.getHeight() / 8f;

        float levelDeltaY = to.y - from.y;

        // Example: flipped level y values -3 and -1 give from.y=-3 and levelDeltaY=2. A point at
        // -1 becomes 2, then 1, then s, then s + H/2, and -3 ends at -s + H/2, centred on half
        // stage height H/2.
        for (int i=0; i<data.pathVertices.size(); i++) {
            data.pathVertices.get(i).sub(from.x, from.y);
            data.pathVertices.get(i).sub(0, levelDeltaY / 2);
            data.pathVertices.get(i).scl(levelMainScale);
            data.pathVertices.get(i).add(0, mStage.getHeight() / 2);
        }

        for (int i=0; i<data.levelPositions.size(); i++) {
            data.levelPositions.get(i).sub(from.x, from.y);
            data.levelPositions.get(i).sub(0, levelDeltaY / 2);
            data.levelPositions.get(i).scl(levelMainScale);
            data.levelPositions.get(i).add(0, mStage.getHeight() / 2);
        }

        if (data.pathVertices.isEmpty()) return null;
        return data;
    }

    /**
     * Rebuilds every level button from scratch, so it can run again when toggled. It clears the
     * old groups and disposes the old path and particle effect before creating new ones.
     */
    private void updateLevels(boolean animated) {
        mSpinner.close();

        mLevelButtonGroups.clear();
        mLevelGroup.clear();
        mLevelTable.clear();

        mPathTable.clear();

        if (mPathActor != null) {
            mPathActor.dispose();
            mPathActor = null;
        }

        if (mScreenParticleEffect != null) {
            mScreenParticleEffect.dispose();
            mScreenParticleEffect = null;
        }

        WorldPathData data = null;

        // Path data is requested only in the compact view; the detailed view always falls through
        // to the two-row table.
        if (!mDetailedView) data = getWorldPathData(mDetailedView ? 2 : 1);

        if (data != null) {
            mPathActor = new Path(data.pathVertices, mSkin.uiTextureAtlas().findRegion("bar"));
            mPathActor.setSize(mStage.getWidth(), mStage.getHeight());
            mPathActor.setColor(1, 1, 1, 0);

            // The path starts transparent and fades in, later when animated is false so it appears
            // along with the delayed buttons.
            if (animated) mPathActor.addAction(Actions.fadeIn(0.15f));
            else          mPathActor.addAction(Actions.sequence(Actions.delay(APPEAR_DELAY + 0.3f), Actions.fadeIn(0.3f)));
            mLevelGroup.addActor(mPathActor);
        }

        ArrayList<World.Level> levels = mWorld.levels;

        boolean worldUnlocked = mWorldUnlocked;

        World.Race race = mWorld.createRace();

        int levelCount = levels.size();
        // The race, when the world has one, takes one extra slot after the normal levels.
        if (race != null) levelCount++;

        boolean needsPath = false;

        // needsPath ends up true if any level is neither special nor a challenge and its
        // scoreboard does not load. That choice later decides how nextLevel is picked.
        for (int i=0; i<levels.size(); i++) {
            World.Level level = levels.get(i);
            if (level.isSpecialLevel() || level.isChallengeLevel() || level.loadScoreboard()) {
                // Nothing
            }
            else {
                needsPath = true;
                break;
            }
        }

        Group nextLevel = null;
        boolean activeFound = false;

        for (int i=0; i<levelCount; i++) {

            // Only the final slot is the race, and only when createRace returned one.
            boolean isRace = race != null && i == levelCount - 1;

            World.Level level;

            if (isRace) {
                // The race has no World.Level of its own, so a placeholder carries the world name
                // for labels.
                level = new World.Level("");
                level.name = mWorld.name;
            }
            else level = levels.get(i);

            boolean showMoreInfo =  isRace || level.isSpecialLevel(); // The mystery box or the race option can add some more information

            boolean unlocked;

            // Unlock rules differ by kind: challenge levels depend on achievements, hidden levels
            // on the black diamond, the race on the count of unlocked normal levels, and normal
            // levels on the running worldUnlocked flag.
            if (level.isChallengeLevel()) { // Challenge level unlocking is based on the achievements collected by the player
                if (mCharacter == Character.ROOSTER) {
                    // Skipping here means this challenge level gets no group and misses the
                    // worldUnlocked update at the end of the loop.
                    continue;
                }
                else if (mCharacter == Character.GOLDEN_FOX || mWorld.getCollectedAchievementsForCharacter(mCharacter) >= mWorld.getChallengeLevelUnlockLimit()) {
                    unlocked = true;
                }
                else {
                    unlocked = false;
                }
            }
            else if (level.isHiddenLevel()) { // Hidden level unlocking is tied to its dependency, collection of black diamond
                unlocked = mWorld.blackDiamondFound();
            }
            else if (!isRace) {
                unlocked = worldUnlocked;
            }
            else { // The race is unlocked once enough normal levels are unlocked
                if (mWorld.normalLevelsUnlockedCount(mCharacter) < mWorld.getRaceUnlockLimit()) {
                    unlocked = false;
                }
                else unlocked = true;
            }

            ScoreBoard scoreBoard = null;

            if (isRace) {
                // For the race, only the scoreboard of its last level is consulted.
                if (race.loadScoreboard(race.getLastLevel())) {
                    scoreBoard = race.scoreBoards.get(race.getLastLevel());
                }
            }
            else {
                level.loadScoreboard();
                scoreBoard = level.scoreBoard;
            }

            boolean done = false;

            if (isRace)  {
                done = scoreBoard != null && scoreBoard.hasResultsForCharacter(Character.FOX);
            }
            else if (scoreBoard != null) {
                // For challenge levels, the result count only if completed with golden fox
                done = scoreBoard.hasResultsForCharacter(level.isChallengeLevel() ? Character.GOLDEN_FOX : Character.FOX);
            }

            Group levelGroup = new Group();

            float levelScale = !PlatformUtil.getInstance().isTabletDevice() ? 0.8f : 1.0f;

            String text = null;

            // Locked challenge and race entries show progress toward their limit; for example, 4
            // achievements against a limit of 9 gives "4/9". Unlocked entries show a fixed glyph,
            // plus the name in the detailed view.
            if (level.isChallengeLevel()) {
                if (!unlocked) {
                    text = mWorld.getCollectedAchievementsForCharacter(mCharacter) +"/"+ mWorld.getChallengeLevelUnlockLimit();
                }
                else {
                    if (mDetailedView) text = "I " + level.name;
                    else               text = "I";
                }
            }
            else if (level.isHiddenLevel()) {
                if (!unlocked) {
                    text = "0/1";
                }
                else {
                    if (mDetailedView) text = "\ue00d " + level.name;
                    else               text = "\ue00d";
                }
            }
            else if (isRace) {
                if (!unlocked) {
                    text = ""+mWorld.normalLevelsUnlockedCount(mCharacter)+"/"+mWorld.getRaceUnlockLimit();
                }
                else {
                    if (mDetailedView) text = "\ue00f " + level.name;
                    else               text = "\ue00f";
                }
            }
            else {
                // Locked normal levels show a fixed glyph. Unlocked ones show the 1-based slot
                // number, so i=2 shows "3", or "3. name" in the detailed view.
                text = !unlocked ? "\ue00b" : (mDetailedView ? ""+(i+1)+". " +level.name : ""+(i+1));
            }

            Table levelTable = new Table(mSkin);

            Label label = new Label(text, mSkin);


            // Locked entries are greyed here and again on their table further down.
            if (!unlocked) label.setColor(0.85f, 0.85f, 0.85f, 1);

            if (!PlatformUtil.getInstance().isTabletDevice() && !mDetailedView) { // For phones we scale the text differently
                // By operator precedence, only the locked case multiplies by levelScale and the
                // skin font scale. On a phone (0.8) with font scale 1 that gives 0.96, while
                // unlocked labels use a flat 1.5 or 1.
                float lockLevelSize = unlocked ? (level.isHiddenLevel() || isRace ? 1.5f : 1) : 1.2f * levelScale * mSkin.getFontScale();
                label.setFontScale(lockLevelSize);
            }

            label.setAlignment(Align.center, Align.center);
            label.setSize(label.getPrefWidth(), label.getPrefHeight());

            // The detailed view puts the label alone, or spans it over a points column and a time
            // column when a finished result with a positive total exists.
            if (mDetailedView) {
                if (done) {
                    ScoreBoard.Result result = null;



                    if (scoreBoard != null) {
                        if (isRace) result = scoreBoard.getRaceResult(mCharacter);
                        else        result = scoreBoard.getFastestResult(mCharacter);
                    }

                    int totalScore = 0;

                    if (scoreBoard != null) {
                        if (isRace) totalScore = scoreBoard.totalScoreForResult(result);
                        else        totalScore = scoreBoard.computeTotalScoreForCharacter(mCharacter);
                    }
                    if (totalScore > 0 && result != null) {
                        levelTable.add(label).colspan(2);
                        levelTable.row();

                        Label points = new Label(I18N.__("points", totalScore), mSkin);
                        points.setFontScale(mSkin.getFontScale() * 0.7f);
                        levelTable.add(points).padLeft(16 * mDisplayDensity);

                        Label timeLabel = new Label("\ue00a" + Game.timeToString(result.elapsedTime), mSkin);
                        timeLabel.setFontScale(mSkin.getFontScale() * 0.7f);
                        levelTable.add(timeLabel).padLeft(16 * mDisplayDensity);
                    }
                    else {
                        levelTable.add(label);
                    }
                }
                else {
                    levelTable.add(label);
                }
            }

            // Badge
            ExtendedCrystalDrawable crystalDrawable = mSkin.decorateLevelBadge(levelTable);

            // Detailed buttons are at least 320 by 92 units times levelScale and density; for
            // example, 512 px wide on a phone at density 2.
            if (mDetailedView) levelTable.setSize(Math.max(BUTTON_WIDTH_EXTENDED*levelScale*mDisplayDensity, levelTable.getPrefWidth() ), Math.max(BUTTON_HEIGHT_EXTENDED*levelScale*mDisplayDensity, levelTable.getPrefHeight()));
            else {
                float baseButtonSize = BUTTON_SIZE;
                float customScaling = 1.0f;
                if (showMoreInfo || level.isFinalLevelInGame()) customScaling *= 1.2f;
                // Example: a race button on a phone at density 2 is 82 * 1.2 * 0.8 * 2 = 157.44 px
                // square, unless its content prefers more.
                levelTable.setSize(Math.max(baseButtonSize*customScaling*levelScale *mDisplayDensity, levelTable.getPrefWidth()), Math.max(baseButtonSize*levelScale*customScaling*mDisplayDensity, levelTable.getPrefHeight()));

                if (showMoreInfo) { // Rotate the mystery box or the race option a little bit to make it look different
                    // Rotating a Table needs transform enabled, and the centred origin makes the
                    // 45-degree turn below pivot around the middle.
                    levelTable.setTransform(true);
                    levelTable.setOrigin(levelTable.getWidth() / 2, levelTable.getHeight() / 2);
                }
            }



            if (level.isChallengeLevel()) {
                // Only one sparkle effect is created per build, attached to the first challenge
                // level's group; none appears in the detailed view.
                if (mScreenParticleEffect == null && !mDetailedView) {
                    mScreenParticleEffect = new ScreenParticleEffect("goldensparkle.p", mSkin, 0.3f, mAssetManager, new ScreenParticleEffect.Listener() {
                        @Override
                        public void particleEffectLoaded(ParticleEffect particleEffect) {
                            // The effect loads asynchronously, and close or a rebuild may have
                            // disposed and nulled it before loading finished.
                            if (mScreenParticleEffect == null) return;
                            mScreenParticleEffect.addAction(Actions.fadeIn(0.15f));
                            mScreenParticleEffect.start();
                        }
                    });
                    levelGroup.addActor(mScreenParticleEffect);
                }
            }


            levelGroup.addActor(levelTable);

            if (!mDetailedView) {
                // In the compact view the label is a separate actor centred over the table and
                // added after it, so it draws on top of the badge.
                label.setPosition(levelTable.getWidth() / 2 - label.getPrefWidth() / 2, levelTable.getHeight() / 2 - label.getPrefHeight() / 2);

                levelGroup.addActor(label);

                if (showMoreInfo) {

                    if (unlocked) {
                        crystalDrawable.brightness = 0.8f;
                    } else {
                        // Show the achievement icon

                        Label icon;

                        if (isRace) {
                            icon = new Label("\ue00e", mSkin);
                        }
                        else if (level.isHiddenLevel()) {
                            icon = new Label("\ue00d", mSkin);
                        }
                        else icon = new Label(mCharacter == Character.ROOSTER ? "\ue005" : "\ue006", mSkin); // Show the type of achievement player misses from this level

                        icon.setFontScale(0.7f * mSkin.getFontScale());

                        icon.setSize(icon.getPrefWidth(), icon.getPrefHeight());
                        icon.setOrigin(icon.getPrefWidth() / 2, icon.getPrefHeight() / 2);

                        // The missing-achievement icon sits above the label's centre, at 80% of
                        // the label height up from its bottom.
                        icon.setPosition(levelTable.getWidth() / 2 - icon.getPrefWidth() / 2, label.getY() + label.getHeight() * 0.8f);

                        levelGroup.addActor(icon);
                    }


                    if (level.isChallengeLevel()) {
                        if (mScreenParticleEffect != null) {
                            // The sparkle is centred on the badge only when this special-entry
                            // branch is reached.
                            mScreenParticleEffect.setPosition(levelTable.getWidth() / 2, levelTable.getHeight() / 2);
                        }
                    }

                    levelTable.setRotation(45);
                }
            }

            // Three icons in fixed order: all coins, all special coins, then target time. An
            // uncollected achievement shows the same placeholder glyph in its place.
            if (!isRace && (unlocked || mDetailedView)) { // Achievement icons, collected or open achievements displayed
                ArrayList<Label> actors = new ArrayList<>();

                // Challenge level achievements are counted for the golden fox, whichever character
                // is playing.
                Character achievementCharacter = level.isChallengeLevel() ? Character.GOLDEN_FOX : mCharacter;

                if (scoreBoard != null && scoreBoard.hasAchievement(achievementCharacter, ScoreBoard.Achievement.COLLECTED_ALL_COINS)) {
                    Label coinsIcon = new Label("\ue000", mSkin);
                    actors.add(coinsIcon);
                }
                else {
                    Label coinsIcon = new Label("\ue004", mSkin);
                    actors.add(coinsIcon);
                }


                if (scoreBoard != null && scoreBoard.hasAchievement(achievementCharacter, ScoreBoard.Achievement.COLLECTED_ALL_SPECIAL_COINS)) {
                    Label spikeIcon = new Label("" + (achievementCharacter == Character.ROOSTER ? '\ue001' : '\ue002'), mSkin);
                    actors.add(spikeIcon);
                }
                else {
                    Label spikeIcon = new Label("\ue004", mSkin);
                    actors.add(spikeIcon);
                }

                if (scoreBoard != null && scoreBoard.hasAchievement(achievementCharacter, ScoreBoard.Achievement.BEAT_TARGET_TIME)) {
                    Label timeIcon = new Label("\ue003", mSkin);
                    actors.add(timeIcon);
                }
                else {
                    Label timeIcon = new Label("\ue004", mSkin);
                    actors.add(timeIcon);
                }

                for (int j=0; j<actors.size(); j++) {
                    Label a = actors.get(j);

                    a.setFontScale(1.1f * levelScale * mSkin.getFontScale());
                    a.setSize(a.getPrefWidth(), a.getPrefHeight());
                    a.setOrigin(a.getWidth() / 2, a.getHeight() / 2);

                    Container<Label> container = new Container<>(a);
                    container.setSize(a.getWidth(), a.getHeight());
                    container.setOrigin(container.getWidth() / 2, container.getHeight() / 2);
                    container.setTransform(true);

                    if (mDetailedView) {
                        // j - 1 runs -1, 0, 1, so the icons sit left, centre and right of the
                        // badge's middle, spaced by their width plus 6 density px.
                        container.setX(levelTable.getWidth() / 2 + (j - 1) * (container.getWidth() + 6 * mDisplayDensity) - container.getWidth() / 2);
                        container.setY(levelTable.getHeight() - container.getPrefHeight() / 1.75f);
                    }
                    else {
                        // The compact view fans the icons: rotations of 20, 0 and -20 degrees. The
                        // divisor is 1.5 for the middle and 1.05 for the sides, so with a 30 px
                        // icon the middle sits 20 px below the top and the sides about 28.6 px
                        // below.
                        container.setRotation(-20 * (j - 1));
                        container.setX(levelTable.getWidth() / 2 + (j - 1) * (container.getWidth() + 1 * mDisplayDensity) - container.getWidth() / 2);
                        container.setY(levelTable.getHeight() - container.getPrefHeight() / (1.5f - Math.abs(j - 1) * 0.45f));
                    }
                    levelGroup.addActor(container);
                }
            }


            // The "unlockEverything" preference makes locked entries clickable too, though they
            // still look locked.
            if (unlocked || App.getPreferences().getBoolean("unlockEverything")) {
                ClickListener listener;

                if (isRace) {
                    listener = new ClickListener() {
                        @Override
                        public void clicked(InputEvent event, float x, float y) {
                            // Ignores any touch other than the first pointer. Clearing listeners
                            // stops a second tap from starting the level twice.
                            if (event.getPointer() > 0) return;
                            levelGroup.clearListeners();

                            crystalDrawable.onClicked(x, y);

                            // close(null) takes the plain downward exit before the listener is
                            // told and dropped.
                            close(null);
                            if (mListener != null) {
                                mListener.startRace(race);
                                mListener = null;
                            }
                        }
                    };
                }
                else {
                    listener = new ClickListener() {
                        @Override
                        public void clicked(InputEvent event, float x, float y) {
                            if (event.getPointer() > 0) return;
                            levelGroup.clearListeners();

                            crystalDrawable.onClicked(x, y);

                            close(null);
                            if (mListener != null) {
                                mListener.levelChosen(level);
                                mListener = null;
                            }
                        }
                    };
                }


                levelGroup.setTouchable(Touchable.enabled);
                levelGroup.addListener(listener);

                crystalDrawable.setClickListener(listener);
            }
            else {
                // A locked race gets no listener at all, so tapping it does nothing.
                if (!isRace) {
                    ClickListener listener = new ClickListener() {
                        @Override
                        public void clicked(InputEvent event, float x, float y) {
                            if (event.getPointer() > 0) return;

                            // Slides the list up and hides the chrome while the dialog is open;
                            // acknowledged reverses each step and reports the dialog closed.
                            mScrollPane.addAction(Actions.moveTo(0, mStage.getHeight(), 0.3f, Interpolation.pow2));
                            mToggleResultsButton.addAction(Actions.fadeOut(0.15f));
                            mTitleLabel.addAction(Actions.fadeOut(0.15f));
                            mBackButton.addAction(Actions.fadeOut(0.15f));

                            if (mListener != null) mListener.didShowDialog(true);

                            new MessageDialog(mStage, mSkin, I18N.__(level.isChallengeLevel() ? "challengeNotCompleted" : "sorryLevelIsLocked"), I18N.__("continue"), new MessageDialog.Listener() {
                                @Override
                                public void acknowledged() {
                                    mScrollPane.addAction(Actions.moveTo(0, 0, 0.3f, Interpolation.pow2));
                                    mToggleResultsButton.addAction(Actions.fadeIn(0.15f));
                                    mTitleLabel.addAction(Actions.fadeIn(0.15f));
                                    mBackButton.addAction(Actions.fadeIn(0.15f));

                                    if (mListener != null) mListener.didShowDialog(false);
                                }
                            });
                        }
                    };

                    levelGroup.setTouchable(Touchable.enabled);
                    levelGroup.addListener(listener);
                }
            }

            // Do not offset the groups now yet since we might be wrapping them in path


            levelGroup.setSize(levelTable.getWidth(), levelTable.getHeight());
            // The centred origin is needed for any later scaling or rotation of the whole group.
            levelGroup.setOrigin(levelGroup.getWidth() / 2, levelGroup.getHeight() / 2);

            if (animated) {
                // The stagger spreads all groups over 0.15 s; for example, slot 5 of 10 waits
                // 0.075 s. The slower path waits 0.3 s plus up to 0.3 s.
                levelGroup.addAction(Actions.sequence(Actions.alpha(0), Actions.delay((i * 0.15f / levelCount)), Actions.alpha(1)));
            }
            else {
                levelGroup.addAction(Actions.sequence(Actions.alpha(0), Actions.delay(APPEAR_DELAY), Actions.delay((i * 0.3f / levelCount)), Actions.alpha(1)));
            }

            // Starting at zero alpha keeps the group invisible until its action sequence first
            // runs.
            levelGroup.setColor(1, 1, 1, 0);

            if (!unlocked) levelTable.setColor(0.85f, 0.85f, 0.85f, 1);

            // The first normal, non-special level whose scoreboard does not load gets the pulsing
            // highlight and becomes the scroll target; i < levels.size() excludes the race slot.
            if (i < mWorld.levels.size() && !level.isChallengeLevel() && !level.isSpecialLevel() && !level.loadScoreboard() && !activeFound) {

                crystalDrawable.continuingHighlightAnimation = true;
                crystalDrawable.brightness = 0.75f;

                nextLevel = levelGroup;

                activeFound = true;
            }

            mLevelButtonGroups.add(levelGroup);

            // When every level has been played, the highlight follows mLastLevel, or the last
            // group reached while still unlocked. Otherwise nextLevel moves to each group while
            // worldUnlocked holds, which overrides the highlight pick above.
            if (!needsPath) {
                if (mLastLevel != null) {
                    if (mLastLevel.equals(level)) {
                        crystalDrawable.continuingHighlightAnimation = true;
                        crystalDrawable.brightness = 0.75f;
                        nextLevel = levelGroup;
                    }
                }
                else if (worldUnlocked) nextLevel = levelGroup;
            }
            else {
                if (worldUnlocked) nextLevel = levelGroup;
            }

            // The first level without a scoreboard stays unlocked, but every normal level after it
            // is locked, so at most one unplayed level is open at a time.
            if (scoreBoard == null && !mPrefs.getBoolean("unlockEverything", false)) worldUnlocked = false;
        }

        // Defer - If levels will be filled in winding pattern, only then should the level buttons be added to mLevelGroup
        float listXOffset = 0;

        // Groups are added to mLevelGroup only here. Indices beyond the available positions reuse
        // the last position, so extra buttons stack on it.
        if (data != null && data.levelPositions.size() > 0) {
            float rightEnd = 0;

            for (int i=0; i<mLevelButtonGroups.size(); i++) {
                Group group = mLevelButtonGroups.get(i);
                int locIndex = Math.min(data.levelPositions.size() - 1, i);
                mLevelGroup.addActor(group);

                group.setPosition(data.levelPositions.get(locIndex).x - group.getWidth() / 2, data.levelPositions.get(locIndex).y - group.getHeight() / 2);
                // rightEnd tracks the largest group centre x and becomes the width of the
                // scrollable path area.
                rightEnd = Math.max(rightEnd, group.getX() + group.getWidth() / 2);
            }

            float margin;
            if (mDetailedView) margin = 192 * mDisplayDensity;
            else               margin = 96 * mDisplayDensity;
            // Empty cells on both sides pad the path so the first and last buttons can scroll
            // toward the middle; listXOffset records the left pad for scroll maths.
            mPathTable.add().width(margin);
            mPathTable.add(mLevelGroup).width(rightEnd).height(mStage.getHeight());
            mPathTable.add().width(margin);


            listXOffset = margin;

            mScrollPane.setWidget(mPathTable);
        }
        else {
            // Even-indexed groups fill the first row, then the loop restarts at index 1 for the second row
            for (int i=0; i<mLevelButtonGroups.size(); i+=2) {
                Group group = mLevelButtonGroups.get(i);
                if (i % 2 == 0) mLevelTable.add(group).padRight(mStage.getWidth()/16).padBottom(16 * mDisplayDensity);
                else            mLevelTable.add(group).padLeft(mStage.getWidth()/16).padTop(16 * mDisplayDensity);

                // Even indices fill the first row. On reaching the last even index,
                // (mLevelButtonGroups.size()-1)&~1, the row ends and i is set to -1, so the loop resumes at 1 and
                // fills the second row with odd indices. With 7 entries that gives 0,2,4,6 on top
                // and 1,3,5 below. Odd indices can never match the even stop value, so this
                // restarts only once.
                if (i == ((mLevelButtonGroups.size()-1) & ~1)) {
                    mLevelTable.row();
                    i = -1;
                }
            }
            // Laying out first gives correct preferred sizes; the table is then sized to them and
            // centred vertically on the stage.
            mLevelTable.layout();
            mLevelTable.setWidth(mLevelTable.getPrefWidth());
            mLevelTable.setHeight(mLevelTable.getPrefHeight());
            mLevelTable.setY((mStage.getHeight() / 2) - (mLevelTable.getHeight() / 2));
            mScrollPane.setWidget(mLevelTable);
        }
        // Laying out the pane now gives it a valid max scroll before setScrollX below.
        mScrollPane.layout();

        if (animated && mFirstLoad) {
            mFirstLoad = false;
            // Drops the pane below the stage, then eases it up into place over 0.3 s.
            mScrollPane.addAction(Actions.sequence(Actions.moveTo(0, -mStage.getHeight()), Actions.moveTo(0, 0, 0.3f, Interpolation.pow2)));
        }

        if (mLastLevel != null || !worldUnlocked) { // Scroll to next level when not browsing world map for the first time
            if (nextLevel != null) {
                // Centres nextLevel on screen; for example, an offset of 96, a group at x=500 with
                // width 160 and an 800 px stage give a scroll of 96 + 580 - 400 = 276.
                mScrollPane.setScrollX(listXOffset + nextLevel.getX() + nextLevel.getWidth() / 2 - mStage.getWidth()/2);
            }
        }
    }

    /**
     * Creates the button that switches between compact and detailed views. It starts 64 density px
     * to the left and transparent, then slides in while fading in over 0.15 s.
     */
    private void addToggleResultsButton() {
        mToggleResultsButton = mSkin.createCrystalIconButton("button_more", false, 32 * mDisplayDensity, new Runnable() {
            @Override
            public void run() {
                toggleResults();
            }
        });
        mToggleResultsButton.setPosition((GameSkin.MARGIN_X - 32)*mDisplayDensity, (GameSkin.MARGIN_X - 32)*mDisplayDensity);
        mToggleResultsButton.addAction(Actions.sequence(Actions.alpha(0), Actions.moveBy(-64 * mDisplayDensity, 0), Actions.parallel(Actions.fadeIn(0.15f), Actions.moveBy(64 * mDisplayDensity, 0, 0.15f))));
        mToggleResultsButton.setColor(1, 1, 1, 0);
        mStage.addActor(mToggleResultsButton);
    }

    /**
     * Reports the visual scroll offset every frame while the listener is set. At the start of each
     * fling it checks whether the pane is overscrolled beyond either end.
     */
    class ScrollListener extends Actor {

        private static final int THRESHOLD = 5;
        boolean isFlinging = false;

        @Override
        public void act(float delta) {
            super.act(delta);

            if (mListener != null) {
                mListener.didScrollToOffset(mScrollPane.getVisualScrollX());

                if (mScrollPane.isFlinging()) {
                    if (!isFlinging) {
                        // The threshold is 5 density px, so 10 px at density 2. A low velocity
                        // means the user is holding an overscroll rather than flinging through the
                        // edge.
                        if (mScrollPane.getScrollX() < -THRESHOLD * mDisplayDensity && Math.abs(mScrollPane.getVelocityX()) < 50) {
                            // Dragging past the left side
                            if (mListener.goToPreviousWorld()) {
                                // A true return means the listener switched worlds. This chooser
                                // then fades out its parts, drops the listener and slides the pane
                                // off in the direction of travel.
                                close(null);
                                mListener = null;
                                mScrollPane.clearActions();
                                mScrollPane.addAction(Actions.sequence(Actions.moveBy(mStage.getWidth(), 0, 0.3f, Interpolation.pow2), Actions.removeActor()));
                            }
                        }
                        else if (mScrollPane.getScrollX() > mScrollPane.getMaxX() + THRESHOLD * mDisplayDensity && Math.abs(mScrollPane.getVelocityX()) < 50) {
                            // Dragging past the right side
                            if (mListener.goToNextWorld()) {
                                close(null);
                                mListener = null;
                                mScrollPane.clearActions();
                                mScrollPane.addAction(Actions.sequence(Actions.moveBy(-mStage.getWidth(), 0, 0.3f, Interpolation.pow2), Actions.removeActor()));
                            }
                        }
                    }
                    // Stays true for the rest of the fling, so the edge check runs only once per
                    // fling.
                    isFlinging = true;
                } else {
                    isFlinging = false;
                }
            }
        }
    }

    /**
     * Ignored while the skin's fader or the scroll pane is animating, or after the listener is
     * gone. Otherwise it slides the pane up, rebuilds in the other view with the quick fades, and
     * slides it back down.
     */
    private void toggleResults() {
        if (mSkin.fader().getActions().size > 0) return;
        if (mScrollPane.getActions().size <= 0) {
            if (mListener == null) return;
            mDetailedView = !mDetailedView;
            mScrollPane.addAction(Actions.sequence(Actions.moveTo(0, mStage.getHeight(), 0.3f, Interpolation.pow2), Actions.run(new Runnable() {
                @Override
                public void run() {
                    updateLevels(true);
                }
            }), Actions.moveTo(0, 0, 0.3f, Interpolation.pow2)));
        }
    }

    /**
     * Fades out and detaches everything this chooser added to the stage. Passing mBackButton picks
     * an exit toward or away from the island's goal; any other argument slides the pane down.
     */
    private void close(Button backButton) {
        if (mScreenParticleEffect != null) {
            mScreenParticleEffect.dispose();
            mScreenParticleEffect = null;
        }

        if (backButton == mBackButton) {
            boolean goUp = true;

            // Only the first GOAL item is checked; its y above 567 sends the pane down, and
            // otherwise, or without any GOAL item, the pane goes up.
            for (Level.Item item : mIsland.items) {
                if (item.type == Level.ItemType.GOAL) {
                    if (item.y > 567) {
                        goUp = false;
                    }
                    break;
                }
            }

            mScrollPane.addAction(Actions.sequence(Actions.moveTo(mStage.getWidth() / 3, goUp ? mStage.getHeight() : -mStage.getHeight(), 0.3f, Interpolation.pow2), Actions.removeActor()));
        }
        else     mScrollPane.addAction(Actions.sequence(Actions.moveTo(0, -mStage.getHeight(), 0.3f, Interpolation.pow2), Actions.removeActor()));
        int groupCount = mLevelButtonGroups.size();
        for (Group g : mLevelButtonGroups) {
            g.clearListeners();
            // The delay shrinks as groupCount drops; with 4 groups, waits after the first 0.15 s
            // run 0.15, 0.1125, 0.075 and 0.0375 s, so later groups fade first.
            g.addAction(Actions.sequence(Actions.delay(0.15f), Actions.delay((groupCount * 0.15f / mLevelButtonGroups.size())), Actions.alpha(0), Actions.removeActor()));
            groupCount--;
        }

        if (mBackButton != null) mBackButton.addAction(Actions.sequence(Actions.parallel(Actions.fadeOut(0.15f), Actions.moveBy(-64*mDisplayDensity, 0, 0.15f)), Actions.removeActor()));
        if (mToggleResultsButton != null) mToggleResultsButton.addAction(Actions.sequence(Actions.parallel(Actions.fadeOut(0.15f), Actions.moveBy(-64*mDisplayDensity, 0, 0.15f)), Actions.removeActor()));
        if (mPathActor != null) {
            // The field is cleared at once so a later updateLevels will not dispose the path
            // again; the local copy is removed and disposed after its fade.
            final Path path = mPathActor;
            mPathActor = null;
            path.addAction(Actions.sequence(Actions.fadeOut(0.15f), Actions.run(new Runnable() {
                @Override
                public void run() {
                    path.remove();
                    path.dispose();
                }
            })));
        }

        mTitleLabel.addAction(Actions.sequence(Actions.fadeOut(0.15f), Actions.removeActor()));

        // Detaches the key listener and the scroll watcher so neither can fire after closing.
        mStage.removeListener(mInputListener);
        mScrollListener.remove();
    }

    /**
     * Callbacks from the chooser. The two world-switch methods return whether the switch happened,
     * which decides whether this chooser closes.
     */
    public interface Listener {
        boolean goToPreviousWorld();
        boolean goToNextWorld();
        void didScrollToOffset(float x);
        void didShowDialog(boolean shown);
        void levelChosen(World.Level level);
        void startRace(World.Race race);
        void canceled();
    }
}
