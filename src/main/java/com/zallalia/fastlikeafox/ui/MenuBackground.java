/*
 * Shows a menu backdrop of animated island levels, one per world that has an island, and keeps the
 * selected island in view through a smoothly eased camera. The constructor queues every island
 * level and loads them one at a time in attract mode. Each is wrapped in a WorldItem placed
 * ITEM_DISTANCE apart on a private stage, and Listener.ready is posted once the queue empties.
 * Menu-state methods such as enterMainMenu, enterLevelSelection or enterWorld only set camera
 * targets, and act eases the camera toward them each frame. During chooseWorld, a horizontal
 * scroll pane on the UI stage drives the current index and camera, and draw blends the current
 * island with the neighbour being scrolled toward.
 */
package com.zallalia.fastlikeafox.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.FocusListener;
import com.badlogic.gdx.utils.Array;
import com.zallalia.fastlikeafox.App;
import com.zallalia.fastlikeafox.Game;
import com.zallalia.fastlikeafox.GameLoader;
import com.zallalia.fastlikeafox.GameState;
import com.zallalia.fastlikeafox.Level;
import com.zallalia.fastlikeafox.ShadowRecording;
import com.zallalia.fastlikeafox.SocialManager;
import com.zallalia.fastlikeafox.World;
import com.zallalia.fastlikeafox.rendering.ShaderManager;
import com.zallalia.fastlikeafox.rendering.Utils;
import com.zallalia.fastlikeafox.resources.GameAssetManager;
import com.zallalia.fastlikeafox.resources.LevelLoader;

import java.util.ArrayList;

public class MenuBackground extends Actor {

    /**
     * Fraction of the UI stage width given to each world cell. The leading spacer is W/2 -
     * W*0.5/2, so with W = 800 the spacer is 200 and the first world cell spans 200 to 600,
     * centred on screen.
     */
    private static final float BUTTON_WIDTH_RATIO = 0.50f;
    /**
     * World-stage spacing between islands and camera X per world index. Item 2 sits at x = 36, and
     * act aims the camera at (index + fraction) * 18.
     */
    private static final float ITEM_DISTANCE = 18;

    /**
     * Serves a single chooseWorld session: worldChosen fires on a click on the already-selected
     * world, canceled on Escape, Back or the back button.
     */
    public static interface WorldChooserListener {

        void worldChosen(World world);

        void canceled();
    }

    /**
     * ready is posted through Gdx.app.postRunnable after the last queued island has loaded, or
     * right away if no world has an island.
     */
    public static interface Listener {

        void ready();
    }

    /**
     * Wraps one started attract-mode Game; MenuBackground.draw calls draw directly and sets
     * parallax layer visibility before each pass.
     */
    private static class WorldItem extends Actor {

        /**
         * Parallax groups whose parallax is below this value are the only ones switched by
         * showBackgroundLayers and hideBackgroundLayers.
         */
        private static final float FOREGROUND_THRESHOLD = -1;
        public Game game;
        public Level level;

        /**
         * Starts the pending game with a listener whose callbacks all do nothing, so level
         * transitions, replays and game over are ignored for the menu copy.
         */
        public WorldItem(GameLoader.PendingGame pendingGame) {
            pendingGame.start(null, null, new Game.Listener() {

                @Override
                public void levelDiscarded(Level level) {
                }

                @Override
                public void goToNextLevel(Music nextLevelMusic,
                        FileHandle nextLevelFile, boolean helicopterEscape) {

                }

                @Override
                public void goToHiddenLevel(Music nextLevelMusic,
                        FileHandle file) {
                }

                @Override
                public void goToChallengeLevel(Music nextLevelMusic,
                        FileHandle file) {
                }

                @Override
                public void goToTutorial() {
                }

                @Override
                public void restartRace(Music nextLevelMusic,
                        FileHandle nextLevelFile) {
                }

                @Override
                public void showReplay(Level level,
                        ShadowRecording shadowRecording, Runnable listener) {

                }

                @Override
                public void gameOver() {
                }

                @Override
                public void preloadNextLevel() {
                }

                @Override
                public void aboutToStart(Game game) {
                }
            });
            this.game = pendingGame.game;
            this.level = pendingGame.gameLevel;

            // Every layer starts hidden; draw chooses which groups are visible on each pass.
            hideAllLayers();
        }

        public void hideAllLayers() {
            for (int i = 0; i < level.renderingParallaxGroups.length; ++i) {
                level.renderingParallaxGroups[i].visible = false;
            }

        }

        public void showAllLayers() {
            for (int i = 0; i < level.renderingParallaxGroups.length; ++i) {
                level.renderingParallaxGroups[i].visible = true;
            }

        }

        public void showBackgroundLayers() {
            for (int i = 0; i < level.renderingParallaxGroups.length; ++i) {
                if (level.renderingParallaxGroups[i].parallax < FOREGROUND_THRESHOLD) {
                    level.renderingParallaxGroups[i].visible = true;
                }
            }

        }

        public void hideBackgroundLayers() {
            for (int i = 0; i < level.renderingParallaxGroups.length; ++i) {
                if (level.renderingParallaxGroups[i].parallax < FOREGROUND_THRESHOLD) {
                    level.renderingParallaxGroups[i].visible = false;
                }
            }
        }

        /**
         * Moves the menu camera into this item's frame by subtracting the item position and adding
         * fixed offsets. With the item at x = 36 and camera x = 36, the freeze x is 190.
         */
        public void updateCamera(float x, float y, float z) {
            game.setCameraFreezePos(
                    x + 190.0f - this.getX(),
                    y + 563.0f - this.getY(),
                    z + 20.0f);
        }

        /**
         * Advances the game every frame; MenuBackground.act pauses all games but the current and
         * neighbour ones before acting the world stage.
         */
        @Override
        public void act(float delta) {
            super.act(delta);
            game.updateOnThread(delta);
        }

        /**
         * Passes the actor colour to the game, so the tint and alpha set in MenuBackground.draw
         * reach the level's rendering.
         */
        @Override
        public void draw(Batch batch, float parentAlpha) {
            game.setColor(this.getColor());
            game.draw(batch, parentAlpha);
        }
    }

    /**
     * Targets are set by the menu-state methods; the mCamera values below are eased toward them in
     * act and fed to every item.
     */
    private float mCameraTargetX;
    private float mCameraTargetY;
    private float mCameraTargetZ;
    private float mCameraX;
    private float mCameraY;
    private float mCameraZ;
    /**
     * Stage that hosts this actor via show.
     */
    private Stage mBackgroundStage;
    /**
     * Hosts the scroll pane, back button and score label.
     */
    private Stage mUiStage;
    /**
     * Holds the WorldItems and is acted from act, while draw renders its items directly.
     */
    private Stage mWorldStage;
    GameState mGameState;
    private GameLoader mGameLoader;
    private GameAssetManager mAssetManager;
    private ShaderManager mShaderManager;
    private SocialManager mSocialManager;
    private GameSkin mSkin;
    Button mBackButton;
    ScoreLabel mScoreLabel;
    private Listener mListener;
    
    /**
     * Items in load order, which follows gameState.worlds but skips worlds without an island
     * level.
     */
    private ArrayList<WorldItem> mWorldItems = new ArrayList<>();
    /**
     * Queue consumed from the front by loadNextLevel.
     */
    private ArrayList<World.Level> mLevelsToLoad = new ArrayList<>();
    private int mCurrentIndex = 0;
    /**
     * Neighbour item blended in while scrolling, or -1 for none.
     */
    private int mCurrentOtherIndex = -1;
    Table mWorldTable;
    InputListener mInputListener;
    WorldChooserListener mWorldListener;
    ScrollPane mScrollPane;
    /**
     * A value of -1 means no animated scroll is in progress.
     */
    private float mScrollTargetX = -1;
    Preferences mPrefs = App.getPreferences();
    float mDisplayDensity = Gdx.graphics.getDensity();
    /**
     * Blend weight from 0 to 1 for the current island, computed in act from how centred its cell
     * is.
     */
    private float mCurrentOpacity;
    /**
     * Added to the camera X for all items; while the chooser is open act multiplies it by 0.9
     * every frame.
     */
    private float mOffsetX;

    /**
     * Loading begins immediately, but the item list fills only as each island finishes, so
     * index-based calls need the ready callback first.
     */
    public MenuBackground(GameLoader gameLoader, GameState gameState,
            Stage backgroundStage, Stage uiStage,
            GameAssetManager assetManager, ShaderManager shaderManager,
            SocialManager socialManager, GameSkin skin, Listener listener) {
        mGameLoader = gameLoader;
        mListener = listener;
        mAssetManager = assetManager;
        mShaderManager = shaderManager;
        mSocialManager = socialManager;
        mUiStage = uiStage;
        mBackgroundStage = backgroundStage;
        // Shares the background viewport so the islands are projected like the rest of the
        // background.
        mWorldStage = new Stage(mBackgroundStage.getViewport());
        mSkin = skin;
        mGameState = gameState;
        startLoading(gameState);

    }

    /**
     * Builds the world chooser on the UI stage and needs loaded items, since each cell is made
     * from mWorldItems. The scroll then jumps to the current world without animation.
     */
    public void chooseWorld(GameState.Character character,
            final WorldChooserListener listener) {
        mWorldListener = listener;

        mWorldTable = new Table();
        mScrollPane = new ScrollPane(mWorldTable);
        mScrollPane.setFillParent(true);
        mUiStage.addActor(mScrollPane);

        mInputListener = new InputListener() {
            @Override
            public boolean keyDown(InputEvent event, int keycode) {
                if (keycode == Input.Keys.ESCAPE
                        || keycode == Input.Keys.BACK) {

                    // Copied first because finishChoosingWorld clears mWorldListener.
                    WorldChooserListener listenerTemp = mWorldListener;
                    // Snaps the scroll and camera target to the current world before the pane
                    // fades out.
                    scrollToCurrentWorldImmediately();
                    finishChoosingWorld();
                    if (listenerTemp != null) {
                        listenerTemp.canceled();
                    }
                    return true;
                }
                return false;
            }
        };
        mUiStage.addListener(mInputListener);

        createScrollableWorlds(character);

        // Acts only while a session is active; after a cancel the listener is null, so a second
        // press does nothing.
        mBackButton = mSkin.createBackButton(new Runnable() {
            @Override
            public void run() {
                WorldChooserListener listenerTemp = mWorldListener;
                if (listenerTemp != null) {
                    finishChoosingWorld();
                    listenerTemp.canceled();
                }
            }
        });
        mUiStage.addActor(mBackButton);
        mCameraTargetY = 0;
        mCameraTargetZ = 0;
        scrollToCurrentWorldImmediately();
        showScore(null);
    }

    /**
     * Creates the label once; later calls reuse it, bring it to the front and switch its world.
     */
    public void showScore(World currentWorld) {
        if (mScoreLabel == null) {
            mScoreLabel = new ScoreLabel(mUiStage, mSkin, mGameState,
                    mAssetManager, mSocialManager, currentWorld);
        } else {
            mScoreLabel.bringToFront();
            mScoreLabel.setCurrentWorld(currentWorld);
        }
    }

    /**
     * Closes the label and drops it, so the next showScore builds a fresh one.
     */
    public void hideScore() {
        if(mScoreLabel!=null) {
            mScoreLabel.close();
            mScoreLabel = null;
        }
    }

    public void enterMainMenu() {
        // Aims 150 units left of the current island with Z = 5; for item 2 at x = 36 the target is
        // -114. The submenu uses Z = -5 and level selection Z = -13.
        this.mCameraTargetX = mWorldItems.get(mCurrentIndex).getX() - (1050 - 900);
        this.mCameraTargetY = 0;
        this.mCameraTargetZ = 5;
        hideScore();
    }

    public void enterSubMenu() {
        this.mCameraTargetX = mWorldItems.get(mCurrentIndex).getX() - (1050 - 900);
        this.mCameraTargetY = 0;
        this.mCameraTargetZ = -5;
        hideScore();
    }

    /**
     * Aims at the first GOAL item. The -190 and -567 here cancel the +190 and +563 in
     * updateCamera, so the freeze position becomes goal.x, goal.y - 4. With no goal, X stays as it
     * was and Y is -10.
     */
    public void enterLevelSelection() {
        WorldItem currentItem = mWorldItems.get(mCurrentIndex);
        
        this.mCameraTargetY = -10;
        this.mCameraTargetZ = -13;
        for(Level.Item i : currentItem.level.items) {
            if(i.type==Level.ItemType.GOAL) {
                this.mCameraTargetX = (i.x- 190.0f)+currentItem.getX();
                this.mCameraTargetY = (i.y- 567.0f)+currentItem.getY();
                break;
            }
        }
        showScore(currentItem.level.worldLevel.world);
    }

    public void startLoadingLevel() {
        mSkin.fader().addAction(Actions.fadeIn(.15f));
        hideScore();
    }

    public void cancelLoadingLevel() {
        mSkin.fader().addAction(Actions.fadeOut(.15f));
    }

    /**
     * Slides the button 64 density-scaled pixels left while fading over 0.15 s, then detaches it;
     * the field keeps its reference.
     */
    private void removeBackButton() {
        if (mBackButton != null) {
            mBackButton.addAction(Actions.sequence(
                    Actions.parallel(
                            Actions.fadeOut(.15f),
                            Actions.moveBy(-64 * mDisplayDensity, 0, .15f)),
                    Actions.removeActor()));
        }
    }

    /**
     * Cell 0 is the leading spacer, so cell 1 gives the width of one world cell. Width 400 and
     * index 2 give a target of 800, which act then eases toward.
     */
    public void scrollToCurrentWorld() {
        if(mScrollPane==null) {
            return;
        }
        
        Array<Cell> cells = mWorldTable.getCells();

        if (this.mCurrentIndex >= 0 && cells.size > 1) {
            float buttonWidth = cells.get(1).getMinWidth();
            mScrollTargetX = this.mCurrentIndex * buttonWidth;
        }
    }

    /**
     * Same offset as scrollToCurrentWorld, but applied at once. layout runs first so the pane has
     * sizes, and updateVisualScroll skips the pane's own smoothing.
     */
    private void scrollToCurrentWorldImmediately() {
        if(mScrollPane==null) {
            return;
        }
        
        Array<Cell> cells = mWorldTable.getCells();

        if (this.mCurrentIndex >= 0 && cells.size > 1) {
            float buttonWidth = cells.get(1).getMinWidth();
            mScrollPane.layout();
            mScrollPane.setScrollX(buttonWidth * this.mCurrentIndex);
            mScrollPane.updateVisualScroll();
            mCameraTargetX = mWorldItems.get(mCurrentIndex).getX();
        }
    }

    /**
     * Ends a chooser session. The listener is cleared first and every cell loses its listeners, so
     * no further click or focus event can change the selection or report twice.
     */
    private void finishChoosingWorld() {

        this.mWorldListener = null;

        for (Actor childActor : mWorldTable.getChildren()) {
            childActor.clearListeners();
        }

        mUiStage.removeListener(mInputListener);

        if(mScrollPane!=null) {
            mScrollPane.addAction(Actions.sequence(Actions.fadeOut(.15f),
                Actions.removeActor()));
            // Nulling makes act fall back to full opacity and no neighbour while the pane fades
            // out.
            mScrollPane = null;
        }
        
        removeBackButton();
    }

    /**
     * hasSeenFuture stays true while every earlier world with levels is completed or
     * unlockEverything is set. Once it turns false, cells keep being added up to index size-2 and
     * then the loop stops, so the last world gets no cell. With 4 worlds and world 1 unfinished,
     * worlds 0 to 2 are listed. Only worlds with levels get a cell.
     */
    private void createScrollableWorlds(final GameState.Character character) {
        TextButton button;
        Label label;
        boolean hasSeenFuture = true;
        
        // Leading spacer that lets the first world cell be centred.
        mWorldTable.add().width(
                (mUiStage.getWidth() / 2)
                - (mUiStage.getWidth() * BUTTON_WIDTH_RATIO / 2));

        for(int i = 0; i < mWorldItems.size(); ++i) {

            WorldItem item = mWorldItems.get(i);
            
            final World world = item.level.worldLevel.world;
            final int worldIndex = i;
            final boolean enabled = hasSeenFuture ||
                    (!hasSeenFuture && i < (mWorldItems.size() - 1));

            // Worlds that are not enabled show a fixed glyph string instead of their name.
            button = new TextButton(enabled ? world.name : "\uE00B", mSkin);
            final TextButton container = new TextButton("", mSkin);

            if (enabled) {
                container.addListener(new ClickListener() {

                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        // Ignores every touch pointer but the first.
                        if (event.getPointer() > 0) {
                            return;
                        }

                        // A click on another world only selects it and scrolls there; a click on
                        // the selected world chooses it.
                        if (mCurrentIndex != worldIndex) {
                            mCurrentIndex = worldIndex;
                            scrollToCurrentWorld();
                        } else {
                            container.clearListeners();
                            WorldChooserListener listenerTemp = mWorldListener;
                            finishChoosingWorld();
                            listenerTemp.worldChosen(world);
                        }
                    }
                });
                // Moving keyboard focus to a cell selects that world as a click would.
                container.addListener(new FocusListener() {

                    @Override
                    public void keyboardFocusChanged(FocusEvent event,
                            Actor actor, boolean focused) {
                        super
                                .keyboardFocusChanged(event, actor, focused);
                        if (focused) {
                            if (mCurrentIndex != worldIndex) {
                                mCurrentIndex = worldIndex;
                                scrollToCurrentWorld();
                            }
                        }

                    }
                });
            }
            
            // The empty text cell takes three quarters of the UI height, which pushes the name and
            // percentage toward the bottom.
            container.getLabelCell().height(
                    mUiStage.getHeight() * 3.0f / 4.0f);
            container.row();
            container.add(button);
            button.addAction(Actions.sequence(Actions.alpha(0),
                    Actions.fadeIn(.6f)));
            mSkin.decorateButton(button);
            button.setSize(button.getPrefWidth(),
                    button.getPrefHeight());

            if (!world.levels.isEmpty()) {

                hasSeenFuture = hasSeenFuture
                        && (world.hasBeenCompleted()
                        || mPrefs
                                .getBoolean(
                                        "unlockEverything",
                                        false));
                // Percentage of achievements collected by the character, rounded; 3 of 12 gives 25
                // %. The leading glyph depends on whether the character is ROOSTER.
                label = new Label("" + (character == GameState.Character.ROOSTER ? '\uE005'
                        : '\uE006')
                        + Math.round((world
                                        .getCollectedAchievementsForCharacter(character) / (float)world.
                                        getAvailableAchievementAmountForCharacter(
                                                character)
                                        * 100)) + " %",
                        mSkin);
                label.setFontScale(mSkin.getFontScale()
                        * 0.7f);
                label.addAction(Actions.sequence(
                        Actions.alpha(0),
                        Actions.fadeIn(.6f)));

                container.row();
                container.add(label);

                mWorldTable.add(container).width(
                        mUiStage.getWidth() * BUTTON_WIDTH_RATIO);

                if(i==mCurrentIndex) {
                    mUiStage.setKeyboardFocus(button);
                }
                
                // Past an uncompleted world, only one locked world is listed
                if (!hasSeenFuture && i == mWorldItems.size() - 2) {
                    break;
                }
            }
        }

        // Trailing spacer of 3W/8, for example 300 when W = 800.
        mWorldTable.add().width(
                (mUiStage.getWidth() / 2)
                - (mUiStage.getWidth() / 8));

    }

    /**
     * Queues the island level of each world and skips worlds without one.
     */
    private void startLoading(GameState gameState) {
        for (World w : gameState.worlds) {
            if (w.islandLevel == null) {
                continue;
            }
            mLevelsToLoad.add(w.islandLevel);
        }
        
        Gdx.app.debug("MenuBackground", "Loading levels: "+mLevelsToLoad.size());

        loadNextLevel();
    }

    /**
     * Loads one level at a time: each gameLoaded callback calls this again, and an empty queue
     * posts ready for a later frame. canceled does nothing, so a cancelled load stops the chain
     * and ready is never posted.
     */
    private void loadNextLevel() {

        if (mLevelsToLoad.isEmpty()) {
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    mListener.ready();
                }
            });
            return;
        }

        World.Level level = mLevelsToLoad.remove(0);
        LevelLoader.Config config = new LevelLoader.Config();
        config.gameType = GameState.GameType.ATTRACT_MODE;
        // Falls back to FOX when no character is set yet.
        config.character = mGameState.character!=null ?
                mGameState.character : GameState.Character.FOX;
        config.level = level;
        config.backgroundStage = mWorldStage;

        mGameLoader.startLoading(config, false, new GameLoader.Listener() {
            @Override
            public void gameLoaded(GameLoader.PendingGame gameToStart) {
                
                Gdx.app.debug("MenuBackground", "World level loaded");
                
                WorldItem worldItem = new WorldItem(gameToStart);
                // The nth loaded island sits at n * 18: 0, 18, 36 and so on.
                worldItem.setPosition(mWorldItems.size()*ITEM_DISTANCE, 0);
                // Sets the camera at once so the item is framed before its first act.
                worldItem.updateCamera(mCameraX, mCameraY, mCameraZ);
                mWorldItems.add(worldItem);
                mWorldStage.addActor(worldItem);
                
                loadNextLevel();
            }

            @Override
            public void canceled() {
                
            }
        });

    }

    /**
     * Finds the item by island level path; a world with no island or no loaded item is ignored.
     */
    public void enterWorld(World world) {
        if(world.islandLevel==null) {
            return;
        }
        
        int worldIndex = -1;
        
        for(int i = 0; i<mWorldItems.size(); ++i) {
            if(mWorldItems.get(i).level.worldLevel.path.
                    equals(world.islandLevel.path)) {
                worldIndex = i;
                break;
            }
        }
        
        if(worldIndex>=0) {
            enterWorldByIndex(worldIndex);
        }
        
    }

    public World currentWorld() {
        if(mCurrentIndex>=0 && mCurrentIndex<mWorldItems.size()) {
            return mWorldItems.get(mCurrentIndex).level.worldLevel.world;
        }
        else {
            return null;
        }
    }
    
    public Level currentIsland() {
        if(mCurrentIndex>=0 && mCurrentIndex<mWorldItems.size()) {
            return mWorldItems.get(mCurrentIndex).level;
        }
        else {
            return null;
        }
    }

    /**
     * Skips the easing; call it right after setting targets to cut straight to the new view.
     */
    public void warpCamera() {
        this.mCameraX = this.mCameraTargetX;
        this.mCameraY = this.mCameraTargetY;
        this.mCameraZ = this.mCameraTargetZ;
    }

    /**
     * Out-of-range indexes are ignored; only the camera X target moves, while Y and Z keep their
     * values.
     */
    private void enterWorldByIndex(int index) {
        if(index<0 || index>=mWorldItems.size()) {
            return;
        }
        mCurrentIndex = index;
        mCameraTargetX = mWorldItems.get(index).getX();

    }
    
    /**
     * Closes the score label and detaches this actor; show re-attaches it only if it has no stage.
     */
    public void hide() {
        hideScore();
        this.remove();
    }
    
    public void show() {
        if(this.getStage()==null) {
            mBackgroundStage.addActor(this);
        }
    }
    
    public void setHorizontalOffset(float offset) {
        mOffsetX = offset;
    }
    
    public boolean goToPreviousWorld() {
        
        if(mCurrentIndex==0) {
            return false;
        }
        
        enterWorldByIndex(mCurrentIndex-1);
        
        return true;
    }
    
    /**
     * Refuses to step onto the last item while the current world is unfinished and
     * unlockEverything is off, in line with the chooser listing.
     */
    public boolean goToNextWorld() {
        
        if(mCurrentIndex==mWorldItems.size()-1) {
            return false;
        }
        
        if(!currentWorld().hasBeenCompleted() &&
                mCurrentIndex==mWorldItems.size()-2 && 
                !mPrefs.getBoolean(
                        "unlockEverything", false)) {
            return false;
        }
        
        enterWorldByIndex(mCurrentIndex+1);
        
        return true;
    }
    
    @Override
    public void act(float delta) {
        super.act(delta);
        
        // Scales the easing to 60 fps: delta = 1/30 gives 2, so one step covers what two 60 fps
        // frames would.
        float timeFactor = delta / (1/60f);
        
        if(mScrollPane!=null && mWorldTable!=null) {
            if (mScrollTargetX != -1) {
                // Moves 6% of the remaining distance per 60 fps frame and stops within 10 units.
                // From 0 toward 800 the first step reaches 48.
                float difference = mScrollPane.getVisualScrollX()
                        - mScrollTargetX;
                mScrollPane.setScrollX(mScrollPane.getVisualScrollX()
                        - difference * 0.06f * timeFactor);
                mScrollPane.updateVisualScroll();
                if (Math.abs(difference) <= 10) {
                    mScrollTargetX = -1;
                }
            }
            
            // Starts at the on-screen left edge of cell 0 and walks right, looking for the cell
            // whose centre is nearest the stage centre. With W = 800, cells of 200, 400, 400, 400
            // and scroll 800, cell 3 is centred, so world 2 at position 0. Spacer cells take part;
            // cell 0 leaves the index unchanged.
            float scrollPosition = -mScrollPane.getVisualScrollX();
            Array<Cell> cells = mWorldTable.getCells();
            float closestDistance = Float.MAX_VALUE;
            int closestIndex = -1;
            float closestPosition = 0;
            for (int i = 0; i < cells.size; ++i) {
                float buttonWidth = cells.get(i).getMinWidth();
                float buttonCenterDistance = scrollPosition + buttonWidth / 2 - mUiStage.getWidth() / 2;

                if (Math.abs(buttonCenterDistance) < closestDistance) {
                    closestDistance = Math.abs(buttonCenterDistance);
                    closestIndex = i;
                    // Signed distance from centre as a fraction of cell width; it is negative when
                    // the cell centre lies right of the screen centre.
                    closestPosition = -buttonCenterDistance / buttonWidth;
                }

                scrollPosition += cells.get(i).getMinWidth();
            }

            if (closestIndex >= 1) {
                enterWorldByIndex(closestIndex - 1);
            }
            // With index 2 and position -0.25 the target is 31.5, so the islands track the scroll
            // continuously.
            mCameraTargetX = (this.mCurrentIndex + closestPosition) * ITEM_DISTANCE;

            // While the user drives the pane, the camera follows without lag and any animated
            // scroll is dropped.
            if(mScrollPane.isDragging() || mScrollPane.isPanning() ||
                    mScrollPane.isFlinging()) {
                mCameraX = mCameraTargetX;
                mScrollTargetX = -1;
            }
            
            // The neighbour is the other cell overlapping the centre: the previous one when the
            // position is negative, else the next one. An out-of-range neighbour leaves the stored
            // value as it was.
            int otherIndex = closestPosition<0 ? this.mCurrentIndex-1 :
                this.mCurrentIndex+1;
            if(otherIndex>=0 && otherIndex<mWorldItems.size()) {
                if(otherIndex!=mCurrentOtherIndex) {
                    mCurrentOtherIndex = otherIndex;
                }
            }

            // The input is 1 when the cell is centred and 0.5 when it is half a cell away.
            mCurrentOpacity = Utils.smoothstep(0.3f, 0.7f, 1-Math.abs(closestPosition) * 1);
            
            mOffsetX *= 0.9f;
        }
        else {
            mCurrentOpacity = 1;
            mCurrentOtherIndex = -1;
        }

        float targetX = mCameraTargetX;
        float x = mCameraX;
        float targetY = mCameraTargetY;
        float y = mCameraY;
        float targetZ = mCameraTargetZ;
        float z = mCameraZ;

        // Exponential easing; Z moves at half the rate of X and Y. From 0 toward 36 at 60 fps, X
        // reaches 2.16 after one frame.
        x = x + (targetX - x) * (0.06f * timeFactor);
        y = y + (targetY - y) * (0.06f * timeFactor);
        z = z + (targetZ - z) * (0.03f * timeFactor);

        mCameraX = x;
        mCameraY = y;
        mCameraZ = z;

        for(int i = 0; i<mWorldItems.size(); ++i) {
            WorldItem item = mWorldItems.get(i);
            // Only the current and neighbour games keep running; all others are paused.
            item.updateCamera(mCameraX + mOffsetX, mCameraY, mCameraZ);
            item.game.
                    setPaused(i!=mCurrentIndex && i!=mCurrentOtherIndex);
        }
        
        
        // Acts the items after their cameras are set, so they update with this frame's view.
        mWorldStage.act(delta);
    }

    /**
     * Draws in three passes: the neighbour's background layers fully opaque, then the current
     * background at mCurrentOpacity, then foreground layers for items within one index of the
     * current one. Other items are drawn only while a chooser session is active.
     */
    @Override
    public void draw(Batch game, float delta) {

        
        if(mCurrentOtherIndex>=0) {
            WorldItem item = mWorldItems.get(mCurrentOtherIndex);
            item.hideAllLayers();
            item.showBackgroundLayers();
            item.setColor(1, 1, 1, 1);
            item.draw(game, delta);
        }
        
        // Depth writes must be enabled for glClear to reset depth, so the neighbour's depth values
        // cannot hide the current island.
        Gdx.gl20.glDepthMask(true);
        Gdx.gl20.glClear(GL20.GL_DEPTH_BUFFER_BIT);

        if (mCurrentIndex >= 0 && mCurrentIndex < mWorldItems.size()) {
            WorldItem item = mWorldItems.get(mCurrentIndex);
            item.hideAllLayers();
            item.showBackgroundLayers();
            item.setColor(1, 1, 1, mCurrentOpacity);
            item.draw(game, delta);
        }
        
        for(int i = 0; i<mWorldItems.size(); ++i) {
            if(Math.abs(i-mCurrentIndex)<=1) {
                WorldItem item = mWorldItems.get(i);
                item.showAllLayers();
                item.hideBackgroundLayers();
                if(i==mCurrentIndex) {
                    // The current island brightens and solidifies as it nears the centre, while
                    // the neighbour takes the inverse weights; other items are black at half
                    // alpha.
                    item.setColor(mCurrentOpacity, mCurrentOpacity, mCurrentOpacity,
                            MathUtils.lerp(.5f, 1f, mCurrentOpacity));
                }
                else if(i==mCurrentOtherIndex) {
                    item.setColor(1-mCurrentOpacity, 1-mCurrentOpacity, 1-mCurrentOpacity,
                            MathUtils.lerp(.5f, 1f, 1-mCurrentOpacity));
                }
                else {
                    item.setColor(0, 0, 0, .5f);
                }
                if(i==mCurrentIndex || mWorldListener!=null) {
                    item.draw(game, delta);
                }
            }
        }
    }
}
