/*
 * Loads one attract-mode preview screen for each world, one after another, and then shows them as
 * a horizontally scrolling level picker whose scroll position drives a shared preview camera. The
 * constructor queues each world's secondary entry, and loadNextLevel loads them in order through
 * screenManager, placing each LevelPreview 18 units further along x. Once the queue is empty it
 * passes a runnable that calls doneCallback to N.i_2.a.n. show() builds a ScrollPane of level
 * buttons on stage and adds the key and back-button listeners. Each act() turns the visual scroll
 * into selectedIndex plus a fractional offset, then eases the current camera values toward their
 * targets for every preview. draw() renders the hover and selected previews in two layer passes,
 * and closeMenu, focusOnGoal and the slide methods change what the camera aims at.
 */
package app.ui;

import app.assets.GameAssetManager;
import app.assets.LevelLoader;
import app.graphics.shader.EffectInstance;
import app.graphics.shader.GlSupport;
import app.graphics.shader.ShaderLibrary;
import com.badlogic.gdx.graphics.g2d.Batch;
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
import game.GameApp;
import game.Level;
import game.LevelData;
import game.PlayScreen;
import game.SaveData;
import game.ScreenManager;
import game.SocialManager;

import java.util.ArrayList;

public class LevelCarousel extends Actor
{
    /**
     * Null whenever the menu is not shown; act, scrollToSelected and scrollToSelectedCell all
     * check it before touching the pane or the cells.
     */
    ScrollPane scrollPane;
    Table cellTable;
    InputListener keyListener;
    Button backButton;
    /**
     * parentStage receives this actor in addToStage; carouselStage shares its viewport and holds
     * the previews, which are acted there but drawn by this actor's draw.
     */
    private Stage parentStage;
    private Stage carouselStage;

    private ShaderLibrary shaders;
    private GameAssetManager assets;
    private DoneCallback doneCallback;
    SaveData saveData;
    private ScreenManager screenManager;
    SelectionListener listener;
    /**
     * Stage that receives the menu UI: the scroll pane, the back button, the key listener and the
     * info panel.
     */
    private Stage stage;
    private SocialManager social;
    /**
     * The target values are set by act, focusOnGoal and the slide methods; the current values ease
     * toward them each frame and feed every preview's placeAt.
     */
    private float targetZoom;
    private float targetY;
    private float targetX;
    private float currentZoom;
    private float currentY;
    private float currentX;
    /**
     * Added to currentX for every preview, and shrunk by a factor of 0.9 per frame while the
     * scroll pane exists.
     */
    private float extraOffset;
    /**
     * Index of the neighbour preview on the side the scroll is leaning toward, or -1 for none; it
     * is drawn and kept unpaused along with the selected one.
     */
    private int hoverIndex = -1;
    private int selectedIndex = 0;
    private ArrayList<Level.LevelEntry> pendingLevels = new ArrayList<>();
    private ArrayList<LevelPreview> levelPreviews = new ArrayList<>();
    private UiSkin skin;
    /**
     * The value -1 means no animated scroll is running; any other value is the scrollX that act
     * eases toward.
     */
    private float pendingScrollX = -1;
    float scale = N.i_2.b.g();
    /**
     * Opacity used to tint the selected preview; it drops as the scroll moves that preview away
     * from the screen centre.
     */
    private float focusAlpha;
    N.q_2 prefs = GameApp.getPrefs();
    ScorePopup infoPanel;

    public LevelCarousel(ScreenManager screenManager, SaveData saveData, Stage parentStage, Stage stage, GameAssetManager assets, ShaderLibrary shaders, SocialManager social, UiSkin skin, DoneCallback doneCallback)
    {
        this.screenManager = screenManager;
        this.doneCallback = doneCallback;
        this.assets = assets;
        this.shaders = shaders;
        this.social = social;
        this.stage = stage;
        this.parentStage = parentStage;
        // Shares the parent viewport so the preview screens use the same projection as the menu.
        this.carouselStage = new Stage(parentStage.getViewport());
        this.skin = skin;
        this.saveData = saveData;
        // Loading starts at construction, so previews may already exist before show() is called.
        queueLevels(saveData);
    }

    private void buildLevelButtons(SaveData.Character character)
    {
        // Leading spacer of W/2 − W/4 = W/4, where W is the stage width. With W = 800 it is 200
        // wide, so the first 400-wide cell has its centre at 400, the screen centre. Being cell 0,
        // it is why act subtracts one from the cell index.
        cellTable.add().width((stage.getWidth() / 2) - (stage.getWidth() * .5f) / 2);
        // Stays true while every level with entries seen so far is completed, or the
        // unlockEverything preference is set. It decides whether the last level gets a name, a
        // click handler and a cell.
        boolean back = true;

        for (int i = 0; i < levelPreviews.size(); i++)
        {
            final Level level = levelPreviews.get(i).level.backdrop.level;
            // Every level but the last counts as unlocked; the last does only if back is still
            // true when it is reached.
            boolean unlocked = back || i < levelPreviews.size() - 1;

            // Locked levels show a single glyph instead of their name.
            TextButton headBtn = new TextButton(unlocked ? level.name : "" + (char) 0xE00B, skin);
            final TextButton cBtn = new TextButton("", skin);
            final int levelIndex = i;
            if (unlocked)
            {
                cBtn.addListener(new ClickListener()
                {
                    @Override
                    public void clicked(InputEvent inputevent, float x, float y)
                    {
                        // Only the first pointer can select, so extra fingers in a multi-touch
                        // gesture are ignored.
                        if (inputevent.getPointer() > 0)
                        {
                            return;
                        }
                        // The first tap on another cell only scrolls to it; a tap on the cell that
                        // is already selected chooses the level.
                        if (selectedIndex != levelIndex)
                        {
                            selectedIndex = levelIndex;
                            scrollToSelectedCell();
                            return;
                        }
                        // Listeners are cleared and the listener is copied before closeMenu,
                        // because closeMenu nulls the field and a second tap must not choose the
                        // level twice.
                        cBtn.clearListeners();
                        SelectionListener listener = LevelCarousel.this.listener;
                        closeMenu();
                        listener.onLevelChosen(level);
                    }
                });
                cBtn.addListener(new FocusListener()
                {
                    @Override
                    public void keyboardFocusChanged(FocusListener.FocusEvent event, Actor actor, boolean focused)
                    {
                        super.keyboardFocusChanged(event, actor, focused);
                        // Moving keyboard focus onto a cell selects it and starts the animated
                        // scroll, the same as a first tap.
                        if (focused && selectedIndex != levelIndex)
                        {
                            selectedIndex = levelIndex;
                            scrollToSelectedCell();
                        }
                    }
                });
            }

            // The label cell takes 75% of the stage height, which pushes the name and the
            // percentage to the bottom of the cell.
            cBtn.getLabelCell().height(stage.getHeight() * .75f);
            cBtn.row();
            cBtn.add(headBtn);
            headBtn.addAction(
                    Actions.sequence(
                            Actions.alpha(0),
                            Actions.fadeIn(0.6f)
                    ));
            skin.styleTextButton(headBtn);
            headBtn.setSize(headBtn.getPrefWidth(), headBtn.getPrefHeight());

            // A level with no entries gets no percentage and its button is never added to
            // cellTable, so from then on cell positions and preview indices no longer line up.
            if (level.entries.isEmpty())
            {
                continue;
            }

            if (!level.isLastCompleted() && !prefs.b("unlockEverything", false))
            {
                back = false;
            }
            // Completion is sumScoreFor / maxScore × 100, rounded. For example, 45 of 60 gives 75
            // %. The prefix glyph depends on whether the character is ROOSTER. A maxScore of 0
            // makes the float division NaN or infinite, which Math.round turns into 0 or
            // Integer.MAX_VALUE.
            Label percent = new Label("" + (character == SaveData.Character.ROOSTER ? '\ue005' : '\ue006') + Math.round(((float) level.sumScoreFor(character) / (float) level.maxScore(character)) * 100) + " %", skin);
            percent.setFontScale(skin.getFontScale() * 0.7f);
            percent.addAction(
                    Actions.sequence(
                            Actions.alpha(0),
                            Actions.fadeIn(0.6f)
                    ));
            cBtn.row();
            cBtn.add(percent);

            cellTable.add(cBtn).width(stage.getWidth() * .5f);
            // Focuses the name button of the cell at the current selectedIndex, which is still the
            // default 0 on the first show.
            if (i == selectedIndex)
            {
                stage.setKeyboardFocus(headBtn);
            }

            // Once a level is incomplete, the loop stops after the second-to-last level, so the
            // last level gets no cell. selectNext applies the same rule.
            if (!back && i == levelPreviews.size() - 2)
            {
                break;
            }
        }

        // Trailing spacer of W/2 − W/8; with W = 800 it is 300 wide, so the last cell can still
        // scroll to the centre.
        cellTable.add().width((stage.getWidth() / 2) - (stage.getWidth() / 8));
    }

    /**
     * Out-of-range indices are ignored. While the scroll pane exists, act overwrites targetX on
     * the next frame anyway.
     */
    private void selectLevel(int i)
    {
        if (i >= 0 && i < levelPreviews.size())
        {
            selectedIndex = i;
            targetX = levelPreviews.get(i).getX();
        }
    }

    /**
     * Nulling listener makes draw show only the selected preview and turns the back button into a
     * no-op. A null scrollPane sends act down its menu-closed branch. cellTable itself is kept.
     */
    private void closeMenu()
    {
        listener = null;
        for (Actor actor : cellTable.getChildren())
        {
            actor.clearListeners();
        }

        stage.removeListener(keyListener);
        if (scrollPane != null)
        {
            scrollPane.addAction(Actions.sequence(Actions.fadeOut(0.15f), Actions.removeActor()));
            scrollPane = null;
        }

        hideBackButton();
    }

    /**
     * Loads are chained: each onReady calls this method again, so previews arrive one at a time in
     * queue order.
     */
    private void loadNextLevel()
    {
        if (pendingLevels.isEmpty())
        {
            N.i_2.a.n(new Runnable()
            {
                @Override
                public void run()
                {
                    doneCallback.onComplete();
                }
            });

            return;
        }

        Level.LevelEntry entry = pendingLevels.remove(0);
        LevelLoader.LevelLoadRequest req = new LevelLoader.LevelLoadRequest();
        req.mode = SaveData.GameMode.ATTRACT_MODE;
        // Falls back to FOX when the save has no character yet.
        req.character = saveData.character == null ? SaveData.Character.FOX : saveData.character;
        req.level = entry;
        // The preview screen renders into carouselStage rather than the menu stage.
        req.stage = carouselStage;
        screenManager.createScreen(req, false, new ScreenManager.ScreenListener()
        {
            @Override
            public void onStart()
            {
            }

            @Override
            public void onReady(ScreenManager.ScreenEntry screen)
            {
                N.i_2.a.g("MenuBackground", "World level loaded");

                LevelPreview preview = new LevelPreview(screen);
                // Preview i sits at x = 18·i. The 18 in act uses the same spacing, so currentX =
                // 18·i centres preview i.
                preview.setPosition(levelPreviews.size() * 18f, 0);
                // Places the new preview at the camera values the existing previews already use,
                // so it doesn't jump on its first frame.
                preview.placeAt(currentX, currentY, currentZoom);
                levelPreviews.add(preview);
                carouselStage.addActor(preview);
                loadNextLevel();
            }
        });
    }

    private void hideBackButton()
    {
        // Slides the button 64·scale to the left while fading it out, then removes it from the
        // stage.
        if (backButton != null)
        {
            backButton.addAction(Actions.sequence(
                    Actions.parallel(
                            Actions.fadeOut(0.15f),
                            Actions.moveBy(-64f * scale, 0, 0.15f)
                    ),
                    Actions.removeActor()));
        }
    }

    // simulated instant scroll to currently selected level entry
    private void scrollToSelected()
    {
        // Lays out the pane first so the cell widths and scroll limits are current. Cell 1 is the
        // first real cell, and all real cells share its width. With a 400 cell, index 2 scrolls to
        // 800; the leading W/4 spacer then puts that cell's centre at the screen centre.
        if (scrollPane != null)
        {
            o0.c_2 cells = cellTable.getCells();
            if (selectedIndex >= 0 && cells.e > 1)
            {
                float cellWidth = ((Cell) cells.get(1)).getMinWidth();

                scrollPane.layout();
                scrollPane.setScrollX(selectedIndex * cellWidth);
                scrollPane.updateVisualScroll();
                targetX = levelPreviews.get(selectedIndex).getX();
            }
        }
    }

    private void queueLevels(SaveData saveData)
    {
        // Worlds without a secondary entry are skipped, so a preview index is not always a world
        // index.
        for (Level world : saveData.worlds)
        {
            Level.LevelEntry first = world.secondaryEntry;
            if (first == null)
            {
                continue;
            }

            pendingLevels.add(first);
        }

        N.i_2.a.g("MenuBackground", "Loading levels: " + pendingLevels.size());
        loadNextLevel();
    }

    public void fadeOutHud()
    {
        skin.getBackdrop().addAction(Actions.fadeOut(0.15f));
    }

    @Override
    public void act(float deltaTime)
    {
        super.act(deltaTime);

        // Converts seconds into 60 fps frame units: 1/60 s gives 1 and 1/30 s gives 2. Every
        // easing factor below is then per frame.
        float delta = deltaTime / (1f / 60f);
        if (scrollPane != null && cellTable != null)
        {
            if (pendingScrollX != -1)
            {
                float sx = scrollPane.getVisualScrollX();
                float diff = pendingScrollX - sx;

                // Moves 6% of the remaining distance per frame. A gap of 400 first moves 24, and
                // the animation ends once the gap is within 10 px.
                sx += diff * (0.06f * delta);
                scrollPane.setScrollX(sx);
                scrollPane.updateVisualScroll();

                if (Math.abs(diff) <= 10)
                {
                    pendingScrollX = -1;
                }
            }

            // Walks the cells left to right, keeping each cell's left edge in screen coordinates.
            // dst is the cell's centre minus the screen centre, and closestRatio is the fraction
            // of a cell width the nearest centre lies to the left. For example, dst = −100 with w
            // = 400 gives 0.25.
            float scroll = -scrollPane.getVisualScrollX();
            o0.c_2 cells = cellTable.getCells();
            int closest = -1;
            float closestOffs = Float.MAX_VALUE;
            float closestRatio = 0;
            for (int i = 0; i < cells.e; i++)
            {
                float w = ((Cell) cells.get(i)).getMinWidth();
                float dst = scroll + w / 2f - stage.getWidth() / 2f;
                if (Math.abs(dst) < closestOffs)
                {
                    closestOffs = Math.abs(dst);
                    closest = i;
                    closestRatio = -dst / w;
                }
                scroll += ((Cell) cells.get(i)).getMinWidth();
            }

            // Cell 0 is the leading spacer, so the cell index minus one is the level index. The
            // trailing spacer maps past the end, and selectLevel ignores that.
            if (closest >= 1)
            {
                selectLevel(closest - 1);
            }

            float right = 18;
            // Lets the camera follow the scroll between levels: index 2 with a ratio of 0.25 gives
            // (2.25)·18 = 40.5.
            targetX = (float) (selectedIndex + closestRatio) * right;
            if (scrollPane.isDragging() || scrollPane.isPanning() || scrollPane.isFlinging())
            {
                // While the user drags or flings, the camera snaps to the target with no easing
                // lag, and any animated scroll is cancelled.
                currentX = targetX;
                pendingScrollX = -1;
            }

            // The neighbour on the side the scroll leans toward becomes hoverIndex; it is kept
            // until another valid neighbour replaces it.
            int over = closestRatio < 0f ? selectedIndex - 1 : selectedIndex + 1;
            if (over >= 0 && over < levelPreviews.size() && over != hoverIndex)
            {
                hoverIndex = over;
            }

            // The input is 1 at the centre and 0.5 halfway to a neighbour, so the selected preview
            // fades as it leaves the centre.
            focusAlpha = GlSupport.smoothStep(0.3f, 0.7f, 1.0f - Math.abs(closestRatio) * 1.0f);
            extraOffset *= 0.9f;
        }
        else
        {
            // With the menu closed, the selected preview is drawn at full strength and no
            // neighbour is drawn or kept running.
            focusAlpha = 1.0f;
            hoverIndex = -1;
        }

        // Position eases at 6% per frame and zoom at 3%. For example, a zoom gap of 10 closes by
        // 0.3 on the first frame.
        float factor = (delta * 0.06f);
        currentX = currentX + (targetX - currentX) * factor;
        currentY = currentY + (targetY - currentY) * factor;
        factor = (delta * 0.03f);
        currentZoom = currentZoom + (targetZoom - currentZoom) * factor;

        for (int i = 0; i < levelPreviews.size(); i++)
        {
            LevelPreview preview = levelPreviews.get(i);
            preview.placeAt(currentX + extraOffset, currentY, currentZoom);
            // Only the selected and hover previews keep running; every other preview screen is
            // paused.
            preview.renderer.setPaused(i != selectedIndex && i != hoverIndex);
        }

        // Acting carouselStage calls each LevelPreview.act, which advances its screen.
        carouselStage.act(deltaTime);
    }

    public void show(SaveData.Character character, SelectionListener listener)
    {
        this.listener = listener;
        // A fresh table and pane are built on every show, after the previous pane was faded out
        // and dropped in closeMenu.
        cellTable = new Table();
        scrollPane = new ScrollPane(cellTable);
        scrollPane.setFillParent(true);
        stage.addActor(scrollPane);

        keyListener = new InputListener()
        {
            @Override
            public boolean keyDown(InputEvent event, int keycode)
            {
                // Android back key or escape
                if (keycode == 4 || keycode == 111)
                {
                    // The listener is copied before closeMenu nulls it. The instant scroll first
                    // snaps targetX to the selected preview so the camera settles on it.
                    SelectionListener old = LevelCarousel.this.listener;
                    scrollToSelected();
                    closeMenu();
                    if (old != null)
                    {
                        old.onBack();
                    }

                    return true;
                }

                return false;
            }
        };
        stage.addListener(keyListener);

        buildLevelButtons(character);

        // Does nothing once the listener is null, for example after a level was chosen or back was
        // already handled.
        backButton = skin.createBackButton(new Runnable()
        {
            @Override
            public void run()
            {
                SelectionListener old = LevelCarousel.this.listener;
                if (old != null)
                {
                    closeMenu();
                    old.onBack();
                }
            }
        });
        stage.addActor(backButton);

        // Returns the camera to its default framing: preview y and zoom offsets of 0, before
        // placeAt adds its constants.
        targetY = 0.0f;
        targetZoom = 0.0f;

        scrollToSelected();

        // Creates the info panel with no level, or refreshes an existing one with null.
        showInfoPanel(null);
    }

    /**
     * Returns null while the index is out of range, for example before any preview has loaded.
     */
    public LevelData getSelectedModel()
    {
        if (selectedIndex >= 0 && selectedIndex < levelPreviews.size())
        {
            return levelPreviews.get(selectedIndex).level;
        }

        return null;
    }

    @Override
    public void draw(Batch batch, float parentAlpha)
    {
        // First pass: only layers with scale below −1 are drawn, for the hover preview at full
        // colour and then for the selected one. The depth clear comes between the two. hoverIndex
        // is only ever set to an index that was checked against the list size.
        if (hoverIndex >= 0)
        {
            LevelPreview hover = levelPreviews.get(hoverIndex);
            hover.hideAllParts();
            hover.showFallenParts();
            hover.setColor(1, 1, 1, 1);
            hover.draw(batch, parentAlpha);
        }

        // enable depth writes and clear the depth buffer before the selected level
        N.i_2.h.a0(true);
        N.i_2.h.r0(256);

        if (selectedIndex >= 0 && selectedIndex < levelPreviews.size())
        {
            LevelPreview selected = levelPreviews.get(selectedIndex);
            selected.hideAllParts();
            selected.showFallenParts();
            selected.setColor(1, 1, 1, focusAlpha);
            selected.draw(batch, parentAlpha);
        }

        // Second pass: every other layer is drawn for the selected preview and its direct
        // neighbours.
        for (int i = 0; i < levelPreviews.size(); i++)
        {
            if (Math.abs(i - selectedIndex) > 1)
            {
                continue;
            }

            LevelPreview preview = levelPreviews.get(i);
            preview.showAllParts();
            preview.hideFallenParts();

            if (i == selectedIndex)
            {
                // The selected preview is tinted by focusAlpha and the hover neighbour by its
                // complement, so one brightens as the other fades. Any other neighbour is drawn
                // black at half alpha.
                preview.setColor(focusAlpha, focusAlpha, focusAlpha, k0.h_2.j(0.5f, 1.0f, focusAlpha));
            }
            else if (i == hoverIndex)
            {
                preview.setColor(1.0f - focusAlpha, 1.0f - focusAlpha, 1.0f - focusAlpha, k0.h_2.j(0.5f, 1.0f, 1.0f - focusAlpha));
            }
            else
            {
                preview.setColor(0, 0, 0, 0.5f);
            }

            // Once the menu is closed (listener null), only the selected preview is drawn in this
            // pass.
            if (i == selectedIndex || listener != null)
            {
                preview.draw(batch, parentAlpha);
            }
        }
    }

    public Level getSelectedLevel()
    {
        if (selectedIndex >= 0 && selectedIndex < levelPreviews.size())
        {
            return levelPreviews.get(selectedIndex).level.backdrop.level;
        }

        return null;
    }

    /**
     * targetX set here survives only once the scroll pane is gone, because act recomputes it every
     * frame while the pane exists. With the first GOAL spawn, placeAt gives a camera at x = s.x −
     * 190 + px + 190 − px = s.x, y = s.y − 4 and zoom 7. Without one, y is −10 and zoom is 7.
     */
    public void focusOnGoal()
    {
        LevelPreview p = levelPreviews.get(selectedIndex);
        targetY = -10;
        targetZoom = -13;

        for (LevelData.Spawn s : p.level.spawns)
        {
            if (s.type == LevelData.ItemType.GOAL)
            {
                targetX = s.x - 190 + p.getX();
                targetY = s.y - 567 + p.getY();
                break;
            }
        }

        showInfoPanel(p.level.backdrop.level);
    }

    /**
     * The camera goes to x = 40 in the preview's own frame (−150 + 190) with zoom 25. slideRight
     * uses the same x with zoom 15.
     */
    public void slideLeft()
    {
        LevelPreview p = levelPreviews.get(selectedIndex);
        targetX = p.getX() - 150;
        targetY = 0;
        targetZoom = 5;

        cancelInfoPanel();
    }

    public void slideRight()
    {
        LevelPreview p = levelPreviews.get(selectedIndex);
        targetX = p.getX() - 150;
        targetY = 0;
        targetZoom = -5;

        cancelInfoPanel();
    }

    /**
     * Removes only this actor; the scroll pane, the back button and the preview screens are left
     * as they are.
     */
    public void hide()
    {
        cancelInfoPanel();
        remove();
    }

    public void selectLevelByName(Level level)
    {
        if (level.secondaryEntry == null)
        {
            return;
        }

        int index = -1;
        for (int i = 0; i < levelPreviews.size(); i++)
        {
            // Previews were loaded from each world's secondary entry, so matching its boardId
            // finds that world's preview. Nothing happens if no preview matches.
            if (levelPreviews.get(i).level.backdrop.boardId.equals(level.secondaryEntry.boardId))
            {
                index = i;
                break;
            }
        }

        if (index >= 0)
        {
            selectLevel(index);
        }
    }

    public boolean selectNext()
    {
        if (selectedIndex == levelPreviews.size() - 1)
        {
            return false;
        }

        // Mirrors the lock in buildLevelButtons: the last level can't be reached from the one
        // before it unless that one is completed or unlockEverything is set.
        if (!getSelectedLevel().isLastCompleted() && selectedIndex == levelPreviews.size() - 2 && !prefs.b("unlockEverything", false))
        {
            return false;
        }

        selectLevel(selectedIndex + 1);
        return true;
    }

    public boolean selectPrevious()
    {
        if (selectedIndex == 0)
        {
            return false;
        }

        selectLevel(selectedIndex - 1);
        return true;
    }

    public void cancelInfoPanel()
    {
        if (infoPanel != null)
        {
            infoPanel.hide();
            infoPanel = null;
        }
    }

    /**
     * The animated counterpart of scrollToSelected: it only sets the target scrollX (index × width
     * of cell 1), and act eases the pane toward it.
     */
    public void scrollToSelectedCell()
    {
        if (scrollPane != null)
        {
            o0.c_2 cells = cellTable.getCells();
            if (selectedIndex >= 0 && cells.e > 1)
            {
                float cellWidth = ((Cell) cells.get(1)).getMinWidth();
                pendingScrollX = selectedIndex * cellWidth;
            }
        }
    }

    /**
     * The offset decays by 10% per frame while the menu is shown, for example 100, then 90, then
     * 81.
     */
    public void setExtraOffset(float v)
    {
        extraOffset = v;
    }

    public void addToStage()
    {
        // The check keeps this actor from being added to the parent stage twice.
        if (getStage() == null)
        {
            parentStage.addActor(this);
        }
    }

    public void showInfoPanel(Level level)
    {
        if (infoPanel == null)
        {
            // A new panel is created only when none exists; otherwise the existing one is raised
            // above newer actors and refreshed with the level.
            infoPanel = new ScorePopup(stage, skin, saveData, assets, social, level);
        }
        else
        {
            infoPanel.bringToFront();
            infoPanel.refresh(level);
        }
    }

    public void fadeInHud()
    {
        skin.getBackdrop().addAction(Actions.fadeIn(0.15f));
        cancelInfoPanel();
    }

    /**
     * Jumps the camera straight to its targets, skipping the easing in act.
     */
    public void saveTargets()
    {
        currentY = targetY;
        currentX = targetX;
        currentZoom = targetZoom;
    }

    /**
     * Fired once the queue is empty, after every queued level has been loaded.
     */
    public interface DoneCallback
    {
        void onComplete();
    }

    /**
     * onLevelChosen is called after closeMenu. onBack is called from both the back key and the
     * back button, each time after the menu has been closed.
     */
    public interface SelectionListener
    {
        void onLevelChosen(Level level);

        void onBack();
    }

    /**
     * Wraps one loaded screen and its level model. The layer visibility methods let
     * LevelCarousel.draw split each level into two passes.
     */
    private static class LevelPreview extends Actor
    {
        public PlayScreen renderer;
        public LevelData level;

        public LevelPreview(ScreenManager.ScreenEntry entry)
        {
            // Registers a run listener whose handlers are all empty.
            entry.attachListener(null, null, new PlayScreen.RunListener()
            {
                @Override
                public void onTrackStart(Q.a_2 previousTrack, V.a_2 track)
                {
                }

                @Override
                public void onStart()
                {
                }

                @Override
                public void onReady(PlayScreen screen)
                {

                }

                @Override
                public void onPause()
                {

                }

                @Override
                public void onLevelLoaded(LevelData level)
                {

                }

                @Override
                public void onFinish()
                {

                }

                @Override
                public void onTrackEnd(Q.a_2 previousTrack, V.a_2 track)
                {

                }

                @Override
                public void onTrackChanged(Q.a_2 currentTrack, V.a_2 track, boolean looping)
                {
                }

                @Override
                public void onTrackStop(Q.a_2 currentTrack, V.a_2 track)
                {

                }
            });
            renderer = entry.actor;
            level = entry.model;

            // Every layer starts hidden; draw sets visibility explicitly before each pass.
            hideAllParts();
        }

        public void hideAllParts()
        {
            for (int i = 0; i < level.layers.length; i++)
            {
                level.layers[i].visible = false;
            }
        }

        public void showFallenParts()
        {
            for (int i = 0; i < level.layers.length; i++)
            {
                EffectInstance layer = level.layers[i];
                // Only layers whose scale is below −1 belong to this group; hideFallenParts uses
                // the same test.
                if (layer.scale < -1)
                {
                    layer.visible = true;
                }
            }
        }

        public void hideFallenParts()
        {
            for (int i = 0; i < level.layers.length; i++)
            {
                EffectInstance layer = level.layers[i];
                if (layer.scale < -1)
                {
                    layer.visible = false;
                }
            }
        }

        public void showAllParts()
        {
            for (int i = 0; i < level.layers.length; i++)
            {
                level.layers[i].visible = true;
            }
        }

        /**
         * The camera is relative to the preview's own x. Preview 3 sits at 54, so placeAt(54, 0,
         * 0) gives camera (190, 563, 20), the same framing preview 0 gets at x = 0.
         */
        public void placeAt(float x, float y, float zoom)
        {
            x += 190;
            y += 563;
            zoom += 20;

            x -= getX();
            y -= getY();
            renderer.setCameraPosition(x, y, zoom);
        }

        @Override
        public void act(float delta)
        {
            super.act(delta);
            renderer.act(delta);
        }

        @Override
        public void draw(Batch batch, float parentAlpha)
        {
            // Passes this actor's tint, set by LevelCarousel.draw, to the screen before it draws.
            renderer.setColor(getColor());
            renderer.draw(batch, parentAlpha);
        }
    }
}
