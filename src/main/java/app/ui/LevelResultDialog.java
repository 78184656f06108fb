/*
 * Builds and drives the end-of-level result screen on a scene2d stage. The constructor lays out a
 * table of counters, then queues one long SequenceAction on that table. The sequence counts coins,
 * special coins and time gains, flies point labels into the running total held in the points
 * field, advances the challenge badge and finally starts a LabelAnimator. buildResultLayout,
 * called separately with a screenshot, adds a tilted result card with share buttons, and the
 * resultShown flag lets that card appear whichever of the two finishes last. toggleResultLayout
 * enlarges or shrinks the card, shareResult renders it for sharing, and dismiss tears every actor
 * down once.
 */
package app.ui;

import app.Gdx;
import app.PlatformInfo;
import app.assets.GameAssetManager;
import app.assets.Localizer;
import app.graphics.shader.FilledBox;
import app.graphics.shader.ScreenshotTaker;
import audio.MusicTrack;
import files.FileHandle;
import game.GameApp;
import game.Level;
import game.LevelData;
import game.PlayScreen;
import game.SaveData;
import game.ScoreBoard;
import game.SocialManager;
import graphics.Camera;
import graphics.OrthographicCamera;
import graphics.Texture;
import math.FloatPoint;
import math.Interpolation;
import platform.PlatformServices;
import platform.ShareService;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.BaseDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Result view shown after finishing a level or a race.
 * Reports the player's choice through {@link ResultCallback}.
 */
public class LevelResultDialog {

    public enum ResultMode {
        CHALLENGE,
        RACE
    }

    /**
     * In race mode the counters are plain labels, the point total starts at zero, and every
     * collected coin scores rather than only coins above the previous best.
     */
    private final boolean raceMode;
    private final float halfScale = 0.5f;

    private Stage stage;
    private float scale;
    private UiSkin uiFactory;
    private ResultCallback callback;

    private GameAssetManager assets;
    private SocialManager leaderboards;
    /**
     * Copied from the result. It chooses between rooster and other special-coin counts, glyphs and
     * text keys, and is passed to the leaderboard.
     */
    SaveData.Character characterType;
    private Table contentTable;
    /**
     * Y of the bottom button row, one twenty-fourth of the stage height. Collapsing the result
     * card moves the buttons back to this height.
     */
    float bottomY;
    /**
     * Every button made by addButtonWith. toggleResultLayout moves them together and dismiss
     * removes them.
     */
    ArrayList<TextButton> textButtons = new ArrayList<TextButton>();
    /**
     * The three icon buttons of a non-race result, shrunk away by dismiss. The list stays empty in
     * race mode.
     */
    ArrayList<Button> coinButtons = new ArrayList<Button>();

    /**
     * Entry taken from levelData.backdrop. It supplies the level, board id, label and flags that
     * pick the buttons, the indicator dots and the shared id.
     */
    Level.LevelEntry challengeInfo;

    public interface ResultCallback {
        void exit();
        void retry();
        void next();
        /** Starts the challenge unlocked by this result. */
        void challenge();
    }

    private final ScoreBoard achievements;
    final ScoreBoard progress;
    /**
     * Set when the result card may slide in. That is at once when no challenge badge is shown,
     * otherwise when the sequence hides the badge. It stays false when a challenge is unlocked, so
     * the card never appears in that case.
     */
    private boolean resultShown;

    Label scoreLabel;
    /**
     * Created by a sequence step in NORMAL mode only. dismiss hides it if it exists by then.
     */
    ScorePopup bonusPanel;

    /**
     * Running total shown by the points label. It starts at the previous total outside race mode
     * and grows as each queued flyPointsLabel step runs.
     */
    int points;

    int count = 0;
    /**
     * Share buttons in resultGroup coordinates. buildResultLayout lays them out in a row and
     * toggleResultLayout spreads them under the enlarged card.
     */
    ArrayList<Button> shareButtons = new ArrayList<Button>();

    /**
     * resultImage holds the screenshot and resultGroup the whole card. statsGroup is built along
     * with the card but is attached only while the card is expanded; shareResult draws it directly
     * either way.
     */
    Image resultImage;
    Group resultGroup;
    Group statsGroup;

    /**
     * Sound played when an achievement icon pops back. When the level has no such sound this is
     * null and playback is skipped.
     */
    MusicTrack music;

    Button backButton;
    /**
     * True while the card is enlarged. Share buttons only share in this state; otherwise they just
     * expand the card.
     */
    boolean resultExpanded;

    /**
     * Decided once in the constructor. In wide layout the badge and card sit at top centre; in
     * narrow layout they sit in the left quarter beside the table.
     */
    boolean wideLayout = false;

    private Group indicatorGroup;
    /**
     * Badge showing challenge progress. It is null when no challenge applies and is set back to
     * null by hideChallengeBadge.
     */
    Group challengeGroup;
    private Label challengeCounter;
    Button toggleButton;
    Label shareLabel;

    /**
     * Dark strip one quarter of the image height along the card's bottom edge. It is drawn into
     * shared images too.
     */
    FilledBox shadowActor;
    private Label unlockLabel;

    /**
     * challengeProgress starts at the count before this result and is advanced by
     * advanceChallengeCounter while the sequence is built. challengeCurrent is the count after
     * this result. challengeTotal is the star count needed, or zero when no challenge applies.
     */
    private ResultMode challengeMode;
    private int challengeProgress;
    private int challengeCurrent;
    private int challengeTotal;
    private boolean smallScreen;

    /**
     * Non-null while a share render is pending. shareResult returns early in that case, so
     * repeated taps cannot start a second capture.
     */
    ScreenshotTaker shareCapture;
    /**
     * Last saved share image; dismiss deletes its file.
     */
    FileHandle shareSnapshot;

    /**
     * Builds everything at once and queues the reward animation. All positions are computed here
     * from the stage size, so the stage must already have its final size.
     */
    public LevelResultDialog(Stage stage, UiSkin uiFactory,
                             LevelData levelData,
                             SaveData data, GameAssetManager assets, SocialManager leaderboards,
                             SaveData.GameMode mode, ScoreBoard progress,
                             ScoreBoard.Result result,
                             ScoreBoard achievements, int beforeCount, int afterCount,
                             boolean canRetry, boolean raceMode,
                             ResultCallback callback)
    {
        this.stage = stage;
        this.scale = Gdx.graphics.getDensity();
        this.uiFactory = uiFactory;
        this.callback = callback;

        // challengeInfo, characterType and uiFactory must be set before setupChallenge, because
        // the badge it builds reads them for its size and footer glyph.
        this.challengeInfo = levelData.backdrop;
        this.characterType = result.character;
        this.assets = assets;
        this.leaderboards = leaderboards;
        this.raceMode = raceMode;

        // Runs before the layout code, so either the badge exists or challengeTotal is zero before
        // anything below reads them.
        setupChallenge(challengeInfo, canRetry, beforeCount, afterCount);

        resultShown = challengeTotal == 0;

        this.achievements = achievements;
        this.progress = progress;

        // Race compares this run's score with the best stored run. Other modes compare the
        // character's total score on the board before this result and on the board after it.
        ScoreBoard.Result bestResult = achievements.bestResultFor(characterType);
        int beforeScore = (raceMode) ? achievements.scoreOf(bestResult) : achievements.totalScore(characterType);
        int afterScore = (raceMode) ? progress.scoreOf(result) : progress.totalScore(characterType);

        points = (!raceMode) ? beforeScore : 0;

        // The rooster counts roosterCoins and every other character counts specialCoins.
        // numSpecial is this run's count, beforeSpecial the best run's count and afterSpecial the
        // board total.
        int numSpecial  = (characterType != SaveData.Character.ROOSTER) ? result.specialCoins : result.roosterCoins;
        int beforeSpecial = (characterType != SaveData.Character.ROOSTER) ? bestResult.specialCoins : bestResult.roosterCoins;
        int afterSpecial = (characterType != SaveData.Character.ROOSTER) ? progress.totalSpecialCoins : progress.totalRoosterCoins;

        music = levelData.sounds.get("tum.ogg");

        smallScreen = GameApp.isSmallScreen();

        // Horizontal padding between columns: 24 density units on tablets, halved on phones and
        // halved again on small screens. For example, density 2 gives 48, 24 or 12.
        float space = this.scale * 24;

        contentTable = new Table();

        // Cell padding is 12 density units on tablets, 4 on normal phones and the table default on
        // small screens.
        if(PlatformServices.get().isTablet()) contentTable.defaults().pad(this.scale * 12);
        else if(!smallScreen) contentTable.defaults().pad(this.scale * 4);

        stage.addActor(contentTable);

        final Label coinsLabel;
        final int totalSpecialCopy = afterSpecial;
        final Label specialLabel;

        if(!PlatformServices.get().isTablet())
        {
            space = space / 2;

            if(smallScreen) space = space / 2;
        }

        contentTable.row().padTop(this.scale * 24);

        // The top label is added to the stage rather than to the table, so it stays in place when
        // the table slides away, and addIndicators positions the dots from it.
        scoreLabel = this.uiFactory.createTopLabel();
        scoreLabel.setText(levelData.backdrop.label);

        stage.addActor(scoreLabel);

        final Button coinButton, specialButton, timeButton;

        if(!raceMode)
        {
            contentTable.row();

            coinButton = this.uiFactory.createIconButton(UiSkin.CrystalType.COIN_CRYSTAL, this.scale * 90);

            coinButtons.add(coinButton);

            // Each icon starts at half alpha when the previous best had not yet earned it: fewer
            // coins than the total, fewer special coins than the total, or a time above the
            // target.
            if(bestResult.coins < progress.totalCoins)
            {
                coinButton.setColor(1, 1, 1, 0.5f);
            }

            contentTable.add(coinButton).align(1).padLeft(space).padRight(space);

            if(result.character != SaveData.Character.ROOSTER)
            {
                specialButton = this.uiFactory.createIconButton(UiSkin.CrystalType.SPECIAL_COIN_CRYSTAL, this.scale * 90);
            }
            else
            {
                specialButton = this.uiFactory.createIconButton(UiSkin.CrystalType.ROOSTER_COIN_CRYSTAL, this.scale * 90);
            }

            coinButtons.add(specialButton);

            if(beforeSpecial < afterSpecial)
            {
                specialButton.setColor(1, 1, 1, 0.5f);
            }

            contentTable.add(specialButton).align(1).padLeft(space).padRight(space);

            timeButton = this.uiFactory.createIconButton(UiSkin.CrystalType.TIME_CRYSTAL, this.scale * 90);

            coinButtons.add(timeButton);

            if(bestResult.elapsedTime > progress.targetTime)
            {
                timeButton.setColor(1, 1, 1, 0.5f);
            }

            contentTable.add(timeButton).align(1).padLeft(space).padRight(space);
        }
        else
        {
            // Race mode has no icons. Every later block that uses these buttons runs only when not
            // in race mode.
            coinButton = null;
            specialButton = null;
            timeButton = null;
        }

        if(PlatformServices.get().isTablet())
        {
            contentTable.row().pad(this.scale * 12).padBottom(0);
        }
        else
        {
            contentTable.row().pad(0);
        }

        // The counters first show the final values. The sequence then rewrites them, counting up
        // from 1.
        coinsLabel = new Label(("\ue007 "+result.coins+" / "+progress.totalCoins), uiFactory);

        if(result.character != SaveData.Character.ROOSTER)
        {
            specialLabel = new Label(("\ue009 "+result.specialCoins+" / "+progress.totalSpecialCoins), uiFactory);
        }
        else
        {
            specialLabel = new Label(("\ue008 "+result.roosterCoins+" / "+progress.totalRoosterCoins), uiFactory);
        }

        final Label timeLabel = new Label(PlayScreen.formatTime(result.elapsedTime), uiFactory);

        // Race labels take the icons' 90-unit width and padding. Otherwise the icon row above
        // already sets the column widths, so the labels use no padding.
        if(raceMode)
        {
            coinsLabel.setWidth(this.scale * 90);
            contentTable.add(coinsLabel).align(1).padLeft(space).padRight(space);
            specialLabel.setWidth(this.scale * 90);
            contentTable.add(specialLabel).align(1).padLeft(space).padRight(space);
            timeLabel.setWidth(this.scale * 90);
            contentTable.add(timeLabel).align(1).padLeft(space).padRight(space);
        }
        else
        {
            contentTable.add(coinsLabel).align(1).pad(0);
            contentTable.add(specialLabel).align(1).pad(0);
            contentTable.add(timeLabel).align(1).pad(0);
        }

        if(PlatformServices.get().isTablet())
        {
            contentTable.row().padBottom(this.scale * 12);
        }
        else
        {
            contentTable.row().pad(0);
        }

        // The label starts at the points field, which is the previous total or zero.
        // flyPointsLabel steps raise it later.
        final Label pointsLabel = new Label(Localizer.translateFormat("points", points), uiFactory);
        pointsLabel.setAlignment(1);
        contentTable.add(pointsLabel).align(1).colspan(3);
        contentTable.row().padBottom(space / 2);

        // The detail label spans all three columns at half the font scale. Reward steps and then
        // the LabelAnimator keep rewriting it.
        final Label detailLabel = new Label("", uiFactory);
        detailLabel.setFontScale(this.uiFactory.getFontScale() * halfScale);
        detailLabel.setAlignment(2, 2);
        contentTable.add(detailLabel).align(3).colspan(3);

        contentTable.addAction(
                Actions.sequence(
                        Actions.alpha(0),
                        Actions.fadeIn(0.6f)
                )
        );

        // Alpha is also set to zero directly so the table is invisible from the first frame,
        // before the fade-in action has run.
        contentTable.setColor(1, 1, 1, 0);

        // The first layout computes the preferred size so the table can be sized and placed.
        contentTable.layout();

        contentTable.setWidth(contentTable.getPrefWidth());
        contentTable.setHeight(contentTable.getPrefHeight());

        // The layout is wide when the table minus both paddings exceeds 60% of the stage. For
        // example, stage 1000, table 700 and space 24 give 652 > 600, so the table is centred and
        // the card goes above it.
        if( (contentTable.getWidth() - space * 2) > (stage.getWidth() * 0.6f) )
        {
            contentTable.setX(stage.getWidth()/2 - contentTable.getWidth()/2);
            wideLayout = true;

            // buildChallengeBadge ran from setupChallenge before wideLayout was decided, so the
            // badge is moved to the top-centre position here.
            if(challengeGroup != null)
                challengeGroup.setPosition(stage.getWidth()/2 - challengeGroup.getWidth()/2, stage.getHeight() - challengeGroup.getHeight()- 16f * this.scale);
        }
        else
        {
            // In narrow layout the table is centred at 70% of the stage width, leaving the left
            // side for the badge and the card.
            contentTable.setX(stage.getWidth() * 0.70f - contentTable.getWidth()/2);
        }

        contentTable.setY(stage.getHeight()/2 - contentTable.getHeight()/2);

        bottomY = stage.getHeight() / 24;

        // This second layout, at the final size, fixes cell positions before flyPointsLabel and
        // animateCoinCollect read widget coordinates while building the sequence.
        contentTable.layout();

        List<ScoreBoard.Reward> rewards = achievements.rewardsFor(result);

        // Every step below is appended to this single sequence, which is added to contentTable
        // near the end. dismiss clears contentTable's actions, which drops any steps that have not
        // run yet.
        SequenceAction seq = new SequenceAction();

        // data.startTimer() is called at most once, and only when an achievement component reward
        // is present.
        for (int i = 0; i < rewards.size(); i++)
        {
            if(rewards.get(i).type == ScoreBoard.RewardType.COIN_ACHIEVEMENT_COMPONENT ||
                    rewards.get(i).type == ScoreBoard.RewardType.SPECIAL_COIN_ACHIEVEMENT_COMPONENT ||
                    rewards.get(i).type == ScoreBoard.RewardType.TIME_ACHIEVEMENT_COMPONENT )
            {
                data.startTimer();
                break;
            }
        }

        int index;

        // index of the coin reward; 0 when no coin reward is found
        findCoinReward:
        {
            // Coins score only in race mode or when this run beat the best coin count. Otherwise
            // no coin reward is searched for.
            if(raceMode || bestResult.coins < result.coins)
            {
                for (index = 0; index < rewards.size(); index++)
                {
                    if(rewards.get(index).type == ScoreBoard.RewardType.COIN_COMPONENT)
                    {
                        if(!raceMode)
                        {
                            final int amount = rewards.get(index).amount;

                            // For example, best 3 and now 5 with a reward amount of 10 shows +2
                            // coins and +20 points.
                            final int numCoins = result.coins - bestResult.coins;

                            seq.addAction(Actions.run(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    int p = amount * numCoins;
                                    detailLabel.setText("+" + Localizer.translateFormat("coins", numCoins) + " +" + Localizer.translateFormat("points", p));
                                }
                            }));
                        }

                        // Leaving the labelled block skips the reset below, so index keeps
                        // pointing at the coin reward for the coin loop.
                        break findCoinReward;
                    }
                }
            }

            index = 0;
        }

        // One step per collected coin counts the label up from 1. Only coins above the previous
        // best, or every coin in race mode, fly their reward into the total. For example, best 3
        // and now 5 means coins 4 and 5 each add rewards.get(index).amount.
        for (int i = 0; i < result.coins; i++)
        {
            final int value = i + 1;

            seq.addAction(Actions.run(new Runnable()
            {
                @Override
                public void run()
                {
                    coinsLabel.setText("\ue007 " + value + " / " + progress.totalCoins);
                }
            }));

            if(value > bestResult.coins || raceMode)
            {
                int amount = rewards.get(index).amount;
                // Per-coin time shrinks as the coin count grows but never drops below 0.25s: 2
                // coins give 0.5s and 8 give 0.25s. The pause after each coin is 30% of that time.
                float duration = Math.max(0.25f, 1.0f / result.coins);
                flyPointsLabel(amount, coinsLabel, seq, pointsLabel, duration,60);
            }

            float start = Math.max(0.25f, 1.0f / result.coins);
            seq.addAction(Actions.delay(start * 0.3f));
        }

        if(!raceMode)
        {
            //coin bonus
            for (int i = 0; i < rewards.size(); i++)
            {
                if(rewards.get(i).type == ScoreBoard.RewardType.COIN_ACHIEVEMENT_COMPONENT)
                {
                    // Dimmed immediately, at build time. The animateCoinCollect pop brings it back
                    // to full alpha when its step runs.
                    coinButton.setColor(1,1,1,0.5f);

                    final int amount = rewards.get(i).amount;

                    seq.addAction(Actions.run(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            detailLabel.setText(Localizer.translate("allCoins")+" +" + Localizer.translateFormat("points", amount));
                        }
                    }));

                    animateCoinCollect(coinButton, seq);

                    // Bonus points rise in place (distance 0). Of the 3s duration, the pop and
                    // move use 15%, which is 0.45s.
                    flyPointsLabel(amount, coinButton, seq, pointsLabel, 3f,0);

                    // In CHALLENGE mode each earned achievement moves the badge counter up by one.
                    if(challengeTotal > 0 && challengeMode == ResultMode.CHALLENGE)
                    {
                        advanceChallengeCounter(seq);
                    }
                    seq.addAction(Actions.delay(0.6f));
                    // Only the first matching reward is animated.
                    break;
                }
            }
        }

        // Special coins score only in race mode or when this run beat the best special count.
        if(raceMode || beforeSpecial < numSpecial)
        {
            for (int i = 0; i < rewards.size(); i++)
            {
                if(rewards.get(i).type == ScoreBoard.RewardType.SPECIAL_COIN_COMPONENT)
                {
                    // index now points at the special-coin reward, so the loop below flies its
                    // amount. When no such reward is found, index keeps its value from the coin
                    // step.
                    index = i;

                    if(!raceMode)
                    {
                        final int amount = rewards.get(i).amount;

                        // For example, best 1 and now 3 gives 2 coins and 2 times the reward
                        // amount in points.
                        final int numSpecialCoins = numSpecial - beforeSpecial;

                        seq.addAction(Actions.run(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                int p = amount * numSpecialCoins;
                                String special = (result.character != SaveData.Character.ROOSTER) ? "emeralds" : "rubies";
                                detailLabel.setText("+" + Localizer.translateFormat(special, numSpecialCoins) + " +" + Localizer.translateFormat("points", p));
                            }
                        }));

                        seq.addAction(Actions.delay(0.15f));
                    }
                    break;
                }
            }
        }

        // Same pattern as the coin loop: count up from 1, fly points for each coin above the
        // previous best (or every coin in race mode), and use the same minimum per-coin time.
        for (int i = 0; i < numSpecial; i++)
        {
            final int value = i + 1;

            seq.addAction(Actions.run(new Runnable()
            {
                @Override
                public void run()
                {
                    specialLabel.setText(""+((result.character != SaveData.Character.ROOSTER) ? '\ue009' : '\ue008')+" " + value + " / " + totalSpecialCopy);
                }
            }));

            if(value > beforeSpecial || raceMode)
            {
                flyPointsLabel(rewards.get(index).amount, specialLabel, seq, pointsLabel, Math.max(0.25f, 1.0f / numSpecial),60);
            }

            seq.addAction(Actions.delay(Math.max(0.25f, 1.0f / numSpecial) * 0.3f));
        }

        if(!raceMode)
        {
            //special coin bonus
            for (int i = 0; i < rewards.size(); i++)
            {
                if (rewards.get(i).type == ScoreBoard.RewardType.SPECIAL_COIN_ACHIEVEMENT_COMPONENT)
                {
                    // Dimmed now. The pop animation restores full alpha when it runs.
                    specialButton.setColor(1, 1, 1, 0.5f);

                    seq.addAction(Actions.delay(0.15f));

                    final int amount = rewards.get(i).amount;

                    seq.addAction(Actions.run(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            String special = (result.character != SaveData.Character.ROOSTER) ? "allEmeralds" : "allRubies";
                            detailLabel.setText(Localizer.translate(special) + " +" + Localizer.translateFormat("points", amount));
                        }
                    }));

                    animateCoinCollect(specialButton, seq);

                    flyPointsLabel(amount, specialButton, seq, pointsLabel, 3f, 0);

                    if (challengeTotal > 0 && challengeMode == ResultMode.CHALLENGE)
                    {
                        advanceChallengeCounter(seq);
                    }
                    seq.addAction(Actions.delay(0.6f));
                    break;
                }
            }
        }

        // Only the first time reward is animated. Its gain is measured against the better of the
        // previous best time and the target.
        for (int i = 0; i < rewards.size(); i++)
        {
            if(rewards.get(i).type == ScoreBoard.RewardType.TIME_COMPONENT)
            {
                // Race has no stored best, so Long.MAX_VALUE makes the target time the reference.
                final long beforeTime = (raceMode) ? Long.MAX_VALUE : bestResult.elapsedTime;

                // For example, best 52000, target 50000 and elapsed 47000 give min(52000, 50000) -
                // 47000 = 3000.
                final long amount = Math.min(beforeTime, progress.targetTime) - result.elapsedTime;

                // This local shadows the points field: it is the reward amount, not the running
                // total.
                final int points = rewards.get(i).amount;

                seq.addAction(Actions.run(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // formatTime adds a + sign to non-negative values, so a gain reads as
                        // +3000 formatted.
                        String amountString = formatTime(amount);
                        detailLabel.setText(Localizer.translateFormat("timeImprovedBy", amountString)+" +" + Localizer.translateFormat("points", points));
                    }
                }));

                // About ten ticks count the gain up. A gain of 3000 steps by 300 through 0 to
                // 2700; a gain below 10 steps by 1; a gain of zero or less adds no ticks.
                long numTicks = amount / 10;

                for (long j = 0; j < amount; j += Math.max(1, numTicks))
                {
                    final long value = j;

                    seq.addAction(Actions.run(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            timeLabel.setText("-" + PlayScreen.formatTime(value));
                        }
                    }));

                    // Each tick waits 0.03s, so ten ticks take about 0.3s.
                    seq.addAction(Actions.delay(0.030000001f));
                }

                seq.addAction(Actions.run(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The value is negated so formatTime prints a minus sign followed by the
                        // formatted gain.
                        timeLabel.setText(formatTime(-amount));
                    }
                }));

                // The time reward flies over a 4s duration, so its pop and move take 0.6s.
                flyPointsLabel(rewards.get(i).amount, timeLabel, seq, pointsLabel, 4f,60);

                seq.addAction(Actions.delay(1.5f));
                break;
            }
        }

        if(!raceMode)
        {
            for (int i = 0; i < rewards.size(); i++)
            {
                if(rewards.get(i).type == ScoreBoard.RewardType.TIME_ACHIEVEMENT_COMPONENT)
                {
                    // Dimmed now. The pop animation restores full alpha when it runs.
                    timeButton.setColor(1, 1, 1, 0.5f);

                    seq.addAction(Actions.delay(0.15f));

                    final long amount = rewards.get(i).amount;

                    seq.addAction(Actions.run(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            detailLabel.setText(Localizer.translate("underTargetTime")+" +" + Localizer.translateFormat("points", amount));
                        }
                    }));

                    animateCoinCollect(timeButton, seq);

                    flyPointsLabel(rewards.get(i).amount, timeButton, seq, pointsLabel, 4f,0);

                    if(challengeTotal > 0 && challengeMode == ResultMode.CHALLENGE)
                    {
                        advanceChallengeCounter(seq);
                    }
                    seq.addAction(Actions.delay(0.6f));
                    break;
                }
            }
        }

        // With a badge shown, the sequence ends either with the unlock presentation or by hiding
        // the badge and revealing the result card.
        if(challengeTotal > 0 )
        {
            // In RACE mode the counter advances once here instead of once per achievement.
            if(challengeMode == ResultMode.RACE)
            {
                advanceChallengeCounter(seq);
            }

            // The threshold was reached, so the unlock message is shown instead of the result
            // card.
            if(challengeCurrent >= challengeTotal)
            {
                unlockLabel = new Label(Localizer.translate("challengeUnlocked"), this.uiFactory);
                unlockLabel.setSize(unlockLabel.getPrefWidth(), unlockLabel.getPrefHeight());
                unlockLabel.setColor(1,1,1,0);
                // challengeGroup is non-null here, because a positive challengeTotal is only set
                // together with buildChallengeBadge.
                unlockLabel.setPosition(stage.getWidth()/2 - unlockLabel.getWidth()/2, stage.getHeight()/2 - challengeGroup.getHeight());
                stage.addActor(unlockLabel);

                seq.addAction(Actions.sequence(Actions.delay(0.3f),
                    Actions.run(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Returns without moving anything once dismiss has run, since dismiss
                            // nulls contentTable.
                            if (contentTable == null || unlockLabel == null)
                                return;

                            // The table leaves downward in wide layout or to the right in narrow
                            // layout. The badge moves to the centre, raised by half the label
                            // height so the label sits beneath it, and the label fades in once the
                            // 0.6s move ends.
                            if (wideLayout)
                                contentTable.addAction(Actions.moveTo(contentTable.getX(), -contentTable.getHeight(), 0.6f, Interpolation.smooth));
                            else
                                contentTable.addAction(Actions.moveTo(stage.getWidth(), contentTable.getY(), 0.6f, Interpolation.smooth));


                            challengeGroup.addAction(Actions.moveTo(stage.getWidth() / 2 - challengeGroup.getWidth() / 2, stage.getHeight() / 2 - challengeGroup.getHeight() / 2 + unlockLabel.getHeight() / 2, 0.6f, Interpolation.smooth));
                            unlockLabel.addAction(Actions.sequence(Actions.delay(0.6f), Actions.fadeIn(0.15f)));
                        }
                    })
                ));
            }
            else
            {
                // The badge fades over 0.15s and the 0.6s wait lets it clear before the card
                // slides in. Setting resultShown first lets buildResultLayout show the card itself
                // if it runs later.
                seq.addAction(Actions.sequence(
                        Actions.delay(0.3f),
                        Actions.run(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                hideChallengeBadge();
                            }
                        }),
                        Actions.delay(0.6f),
                        Actions.sequence(
                            Actions.run(new Runnable() {
                                @Override
                                public void run() {

                                    resultShown = true;

                                    showResultCard();
                                }
                            })
                        )
                    )
                );
            }
        }


        String recordString;

        // Race reports the signed score change against the best run, or nothing when there was no
        // earlier score.
        if(raceMode)
        {
            if(beforeScore == 0)
            {
                recordString = "";
            }
            else
            {
                recordString = "";

                int delta = afterScore - beforeScore;

                // For example, before 120 and after 150 gives a + sign and 30 points.
                if (delta > 0) recordString += "+";
                else recordString += "-";

                recordString += Localizer.translateFormat("points", Math.abs(delta));
            }
        }
        else
        {
            // A faster run reports the new record; otherwise the stored best time is shown.
            if (result.elapsedTime < bestResult.elapsedTime)
            {
                recordString = Localizer.translateFormat("newRecordTime", PlayScreen.formatTime(result.elapsedTime));
            }
            else
            {
                recordString = Localizer.translateFormat("bestTime", PlayScreen.formatTime(bestResult.elapsedTime));
            }
        }

        // The beat-target hint cycles only while the character has not yet earned the target-time
        // achievement.
        boolean showBeatText = !progress.hasAchievement(result.character, ScoreBoard.Achievement.BEAT_TARGET_TIME);

        // This step is queued after all reward steps, so the detail label's cycle starts only when
        // the counting is done.
        seq.addAction(Actions.run(new LabelAnimator(this, showBeatText, detailLabel, recordString, timeLabel, result)));

        if(mode == SaveData.GameMode.NORMAL)
        {
            seq.addAction(Actions.run(new Runnable()
            {
                @Override
                public void run()
                {
                    // Built when this step runs, so the popup appears only after the reward
                    // animation has finished.
                    bonusPanel = new ScorePopup(LevelResultDialog.this.stage, LevelResultDialog.this.uiFactory, data, assets, leaderboards, null);
                }
            }));
        }

        // When the score improved, the total pulses forever, dipping to 75% alpha and back, with
        // one cycle every 0.75s. Otherwise it stays dimmed to 40%.
        if(beforeScore < afterScore)
        {
            pointsLabel.setColor(1,1,1,1);
            seq.addAction(Actions.run(new Runnable()
            {
                @Override
                public void run()
                {
                    Action a = Actions.forever(
                            Actions.sequence(
                                    Actions.alpha(0.75f, 0.075f),
                                    Actions.delay(0.3f),
                                    Actions.fadeIn(0.075f),
                                    Actions.delay(0.3f)
                            ));

                    pointsLabel.addAction(a);

                }
            }));
        }
        else
        {
            pointsLabel.setColor(1,1,1,0.4f);
        }


        contentTable.addAction(seq);

        // Font scale for the bottom buttons. It shrinks to 70% when the retry button would be
        // wider than a third of the stage, and that smaller value then applies to the other
        // buttons too. This local shadows the density field scale.
        float scale = this.uiFactory.getFontScale() * 1f;

        // Retry is omitted only when the entry is the final-run entry and canRetry is true.
        if( !(challengeInfo.isFinalRunEntry() && canRetry) )
        {
            TextButton retryButton = addButton(Localizer.translate("retry"), new Runnable() {
                @Override
                public void run()
                {
                    LevelResultDialog.this.callback.retry();
                }
            });

            retryButton.setSize(retryButton.getPrefWidth(), retryButton.getPrefHeight());

            if(retryButton.getWidth() > stage.getWidth() / 3)
            {
                scale = this.uiFactory.getFontScale() * 0.7f;
                retryButton.getLabel().setFontScale(scale);
                retryButton.setSize(retryButton.getPrefWidth(), retryButton.getPrefHeight());
            }

            // Retry is centred at one quarter of the stage width.
            retryButton.setPosition(stage.getWidth()/4 - retryButton.getPrefWidth()/2, bottomY );
        }

        TextButton nextButton;

        // Race: exit centred, with an optional leaderboard button at three quarters. Past
        // tutorial: exit at three quarters. Last in level: continue at three quarters. Otherwise:
        // exit centred and next level at three quarters.
        if(raceMode)
        {
            if(this.leaderboards != null)
            {
                // Passing false keeps the dialog up while the leaderboard shows. When not signed
                // in, it signs in first and opens the board only on success.
                TextButton leaderboardButton = addButtonWith(Localizer.translate("leaderboard"), new Runnable() {
                    @Override
                    public void run() {
                        if(LevelResultDialog.this.leaderboards.isSignedIn())
                        {
                            LevelResultDialog.this.leaderboards.showLeaderboard(challengeInfo.level, characterType);
                        }
                        else
                        {
                            LevelResultDialog.this.leaderboards.signIn(new SocialManager.SignInCallback() {
                                @Override
                                public void onResult(boolean success)
                                {
                                    if(success) LevelResultDialog.this.leaderboards.showLeaderboard(challengeInfo.level, characterType);
                                }
                            });
                        }
                    }
                }, false);

                ((CrystalDrawable) leaderboardButton.getStyle().up).hoverHighlight = true;

                leaderboardButton.getLabel().setFontScale(scale);
                leaderboardButton.setSize(leaderboardButton.getPrefWidth(), leaderboardButton.getPrefHeight());
                leaderboardButton.setPosition(stage.getWidth()*3/4 - leaderboardButton.getPrefWidth()/2, bottomY );
            }

            nextButton = addButton(Localizer.translate("exit"), new Runnable() {
                @Override
                public void run() {
                    LevelResultDialog.this.callback.exit();
                }
            });

            nextButton.getLabel().setFontScale(scale);
            nextButton.setSize(nextButton.getPrefWidth(), nextButton.getPrefHeight());
            nextButton.setPosition(stage.getWidth()/2 - nextButton.getPrefWidth()/2, bottomY );
        }
        else if(challengeInfo.isPastTutorial())
        {
            nextButton = addButton(Localizer.translate("exit"), new Runnable() {
                @Override
                public void run() {
                    LevelResultDialog.this.callback.exit();
                }
            });

            nextButton.getLabel().setFontScale(scale);
            nextButton.setSize(nextButton.getPrefWidth(), nextButton.getPrefHeight());
            nextButton.setPosition(stage.getWidth()*3/4 - nextButton.getPrefWidth()/2, bottomY );
        }
        else if(challengeInfo.isLastInLevel())
        {
            nextButton = addButton(Localizer.translate("continue"), new Runnable() {
                @Override
                public void run() {
                    LevelResultDialog.this.callback.next();
                }
            });

            nextButton.getLabel().setFontScale(scale);
            nextButton.setSize(nextButton.getPrefWidth(), nextButton.getPrefHeight());
            nextButton.setPosition(stage.getWidth()*3/4 - nextButton.getPrefWidth()/2, bottomY );
        }
        else
        {
            TextButton exitButton = addButton(Localizer.translate("exit"), new Runnable() {
                @Override
                public void run() {
                    LevelResultDialog.this.callback.exit();
                }
            });

            exitButton.getLabel().setFontScale(scale);
            exitButton.setSize(exitButton.getPrefWidth(), exitButton.getPrefHeight());
            exitButton.setPosition(stage.getWidth()/2 - exitButton.getPrefWidth()/2, bottomY );

            nextButton = addButton(Localizer.translate("nextLevel"), new Runnable() {
                @Override
                public void run() {
                    LevelResultDialog.this.callback.next();
                }
            });

            nextButton.getLabel().setFontScale(scale);
            nextButton.setSize(nextButton.getPrefWidth(), nextButton.getPrefHeight());
            nextButton.setPosition(stage.getWidth()*3/4 - nextButton.getPrefWidth()/2, bottomY );
        }

        stage.setKeyboardFocus(nextButton);

        keyListener = new InputListener()
        {
            @Override
            public boolean keyDown(InputEvent event, int keycode) {

                // 4 = back key, 111 = escape
                if(keycode != 4 && keycode != 111)
                    return false;

                // dismiss runs first, then exit is called once. Clearing callback stops a second
                // key press, or a later badge tap, from calling it again.
                dismiss(null);

                if(LevelResultDialog.this.callback != null)
                {
                    LevelResultDialog.this.callback.exit();

                    LevelResultDialog.this.callback = null;
                }

                return true;
            }
        };

        // Race results have no indicator dots.
        if(!raceMode) addIndicators(scoreLabel);

        stage.addListener(keyListener);

        // The backdrop dims to 80% alpha over 0.15s. dismiss fades it out again.
        this.uiFactory.getBackdrop().addAction(Actions.alpha(0.8f, 0.15f));
    }

    /**
     * Assigned in the constructor and removed from the stage by dismiss.
     */
    InputListener keyListener;

    /**
     * Adds one dot per entry of the level, marked completed or not, fading in, with the current
     * entry pulsing. It returns with an empty, unattached group when the entry has no level, so
     * dismiss still finds a group.
     */
    private void addIndicators(Label scoreLabel)
    {
        indicatorGroup = new Group();

        Level level = challengeInfo.level;

        if(level == null) return;

        int numEntries = level.entries.size();

        // Dots are drawn at one fifth of the screen density.
        float s = scale / 5;

        float padding = 24;

        for (int i = 0; i < numEntries; i++)
        {
            Level.LevelEntry entry = level.entries.get(i);

            // ensureScoreboard runs before the null check, so an entry counts as completed only
            // when a scoreboard exists after that call.
            entry.ensureScoreboard();

            Image indicator;

            if(entry.scoreboard != null)
            {
                indicator = uiFactory.createImage("indicator_completed");
            }
            else
            {
                indicator = uiFactory.createImage("indicator_notcompleted");
            }

            // Cell width uses the image's width before it is resized below, plus 24 padding, all
            // multiplied by s.
            final float cellWidth = (indicator.getWidth() + padding) * s;

            float offsetX;
            float offsetY;

            indicator.setWidth(s * indicator.getDrawable().getMinWidth());
            indicator.setHeight(s * indicator.getDrawable().getMinHeight());

            indicator.setOrigin(indicator.getWidth()/2, indicator.getHeight()/2);

            // Dots go under the top label when it reaches past a quarter of the stage; otherwise
            // they go to its right after a 24-density gap. Dot i sits i cell widths along in
            // either case.
            if(scoreLabel.getX() + scoreLabel.getPrefWidth() > stage.getWidth() / 4)
            {
                offsetX = scoreLabel.getX() + (i * cellWidth) + (padding/2*s);
                offsetY = scoreLabel.getY() - scoreLabel.getPrefHeight()/3;
            }
            else
            {
                offsetX = scoreLabel.getX() + scoreLabel.getPrefWidth() + 24 * scale + (i * cellWidth) + (padding/2*s);
                offsetY = scoreLabel.getY() + scoreLabel.getPrefHeight()/2;
            }

            // Intermediate entries get a fixed tint, late-game entries black and all others white.
            // Alpha starts at 0 for the fade-in.
            if(entry.isIntermediate())
            {
                indicator.setColor(0.9137255f, 0.7882353f, 0.29803923f, 0);
            }
            else if(entry.isLateGame())
            {
                indicator.setColor(0, 0, 0, 0);
            }
            else
            {
                indicator.setColor(1, 1, 1, 0);
            }

            indicator.setPosition(offsetX - indicator.getHeight()/2, offsetY - indicator.getHeight()/2);
            indicator.addAction(Actions.sequence(Actions.alpha(0), Actions.fadeIn(0.15f)));

            // The current entry pulses between 1.1 and 1.3 scale around the centre origin set
            // above.
            if(entry.boardId.equals(challengeInfo.boardId))
            {
                indicator.addAction(Actions.forever(
                        Actions.sequence(
                                Actions.scaleTo(1.1f, 1.1f, 0.15f),
                                Actions.delay(0.15f),
                                Actions.scaleTo(1.3f, 1.3f, 0.15f),
                                Actions.delay(0.15f)
                        )
                    )
                );
            }

            indicatorGroup.addActor(indicator);
        }

        stage.addActor(indicatorGroup);
    }

    /**
     * Places an invisible +points label on the stage now and appends one step. That step adds
     * points to the running total, pops the total label, and flies the label up by distance
     * density units before removing it.
     */
    private void flyPointsLabel(final int points, final Actor pointsWidget, SequenceAction seq, final Label pointsLabel, final float duration, final float distance)
    {
        final Label flyLabel = new Label("+"+points, this.uiFactory);

        // Widget coordinates are read at build time, so the label appears where the widget was
        // then, even if the widget later moves.
        FloatPoint stageOffset = pointsWidget.localToStageCoordinates(new FloatPoint());

        flyLabel.setAlignment(1, 1);
        // Jitter is up to one sixth of the widget width horizontally and one sixteenth of it
        // vertically, so repeated labels do not stack exactly.
        flyLabel.setPosition(stageOffset.x + (pointsWidget.getWidth() / 2 - flyLabel.getPrefWidth()/2) + (random.nextFloat() - 0.5f) * (pointsWidget.getWidth()/3),
                stageOffset.y + (pointsWidget.getHeight() / 2 - flyLabel.getPrefHeight()/2) + (random.nextFloat() - 0.5f) * (pointsWidget.getWidth()/8));
        flyLabel.setColor(1,1,1,0);

        seq.addAction(Actions.run(new Runnable()
        {
            @Override
            public void run()
            {
                // The total is updated only when the step runs, keeping the displayed number in
                // step with the animation.
                LevelResultDialog.this.points += points;

                pointsLabel.setText(Localizer.translateFormat("points", LevelResultDialog.this.points));

                pointsLabel.setOrigin(pointsLabel.getWidth()/2, pointsLabel.getHeight()/2);

                float scale = 1.2f;

                // The pop and the move each last 15% of duration; for example, a duration of 4
                // gives 0.6s.
                pointsLabel.addAction(Actions.sequence(Actions.scaleTo(scale, scale), Actions.scaleTo(1,1,duration * 0.15f)));
                flyLabel.addAction(
                        Actions.sequence(
                                Actions.alpha(1),
                                Actions.moveBy(0, distance*LevelResultDialog.this.scale, duration * 0.15f, Interpolation.bounce),
                                Actions.delay(0.075f),
                                Actions.fadeOut(0.075f),
                                Actions.removeActor()
                        )
                );
            }
        }));

        // Tracked so dismiss can remove labels whose steps never ran.
        flyingLabels.add(flyLabel);

        stage.addActor(flyLabel);
    }

    /**
     * Adds a + sign to zero and positive values and a - sign to negative ones, formatting the
     * absolute value.
     */
    private String formatTime(long elapsedTime)
    {
        String string;

        if(elapsedTime < 0)
        {
            string = "-" + PlayScreen.formatTime(Math.abs(elapsedTime));
        }
        else
        {
            string = "+" + PlayScreen.formatTime(elapsedTime);
        }

        return string;
    }

    /**
     * Nulls the field at once, so repeated calls do nothing and later code sees no badge. The fade
     * runs on the detached reference.
     */
    private void hideChallengeBadge()
    {
        if (challengeGroup!=null)
        {
            challengeGroup.addAction(Actions.sequence(Actions.fadeOut(0.15f),Actions.removeActor()));
            challengeGroup = null;
        }
    }

    private ArrayList<Actor> flyingLabels = new ArrayList<Actor>();

    /**
     * A challenge applies when this result crosses the star count, or raises the count while it is
     * still below it. With 3 stars: before 2 and after 3 builds a startable badge; before 1 and
     * after 2 builds a badge that cannot be started; before 3 and after 4 builds none.
     */
    private void setupChallenge(Level.LevelEntry challenge, boolean canRetry, int beforeCount, int afterCount)
    {
        int numRuns = challenge.level.getStarCount();

        if((beforeCount < numRuns && afterCount >= numRuns) || (beforeCount < afterCount && beforeCount < numRuns))
        {
            challengeMode = ResultMode.CHALLENGE;
            challengeTotal = numRuns;
            challengeProgress = beforeCount;
            challengeCurrent = afterCount;

            buildChallengeBadge(afterCount >= numRuns);
        }
        else
        {
            challengeTotal = 0;
        }
    }

    /**
     * Source of the jitter in flyPointsLabel.
     */
    Random random = new Random();

    /**
     * Renders the result card into an offscreen capture at the screenshot's native size, saves it
     * asynchronously, hands the file and share text to the platform share service, and then
     * toggles the card layout.
     */
    private void shareResult(final ShareService.SharePlatform targetPlatform)
    {
        if (shareCapture != null) return;

        // The capture uses the screenshot's native size, not the card's smaller on-screen size.
        int w = (int) resultImage.getDrawable().getMinWidth();

        int h = (int) resultImage.getDrawable().getMinHeight();

        shareCapture = new ScreenshotTaker(assets, w, h);

        try
        {
            // Drawing must happen between capture and endCapture. The finally block ends the
            // capture even if drawing throws.
            shareCapture.capture();

            Camera cam = new OrthographicCamera(w, h);

            // Centring the camera on half the size maps 0..w and 0..h onto the whole capture.
            cam.position.set(w / 2, h / 2, 0);
            cam.update();

            Batch batch = stage.getBatch();
            // The stage batch's transform is reset and then scaled by the ratio of native width to
            // displayed width, for example 1200 / 300 = 4, so actors sized for the screen fill the
            // capture.
            batch.getTransformMatrix().idt();

            float s = w / resultImage.getWidth();

            batch.getTransformMatrix().scale(s, s, 1);
            batch.setProjectionMatrix(cam.combined);
            batch.begin();
            resultImage.draw(batch, 1);
            // The image, the shadow and each stats child are drawn directly, so the stats appear
            // in the shared image whether or not statsGroup is attached.
            shadowActor.draw(batch, 1);

            for (Iterator<Actor> it = statsGroup.getChildren().iterator(); it.hasNext(); )
            {
                Actor child = it.next();
                child.draw(batch, 1);
            }
            batch.end();
        }
        finally
        {
            shareCapture.endCapture();
        }

        shareCapture.saveAsync(new ScreenshotTaker.ScreenshotCallback()
        {
            @Override
            public void onSaved(FileHandle file)
            {
                ShareService service = PlatformServices.get().shareService();
                // Without a share service nothing is shared, but the file is kept for dismiss()
                // and the capture released, so a later tap can share again.
                if (service == null)
                {
                    shareSnapshot = file;

                    if (shareCapture != null)
                    {
                        shareCapture.dispose();
                        shareCapture = null;
                    }

                    toggleResultLayout();
                    return;
                }

                String filePath = file.path();

                String placeId = challengeInfo.boardId;

                if (raceMode)
                {
                    // Race shares the id of the level's first run instead of the board id.
                    placeId = challengeInfo.level.getStats().runs.get(0).id;
                }

                // serverUid is the text before the first underscore. placeUid is the text after
                // the first slash, up to the next underscore; for example a_b/c_d gives a and c.
                // The id must contain a slash, or index 1 throws.
                String serverUid = placeId.split("[_]", 2)[0];
                String placeUid = placeId.split("[/]", 2)[1].split("[_]", 2)[0];
                String url;

                if (raceMode)
                {
                    url = "http://share.example/race/" + serverUid + "/" + placeUid;
                }
                else
                {
                    url = "http://share.example/play/" + serverUid + "/" + placeUid;
                }

                // A null target opens the generic share with a title; otherwise the share goes
                // straight to that platform.
                if (targetPlatform == null)
                {
                    service.share(Localizer.translateFormat("shareText", url), Localizer.translate("shareResult"), filePath);
                }
                else
                {
                    service.shareTo(targetPlatform, Localizer.translateFormat("shareText", url), filePath);
                }

                // The file is kept so dismiss can delete it, and the capture is freed so another
                // share can start.
                shareSnapshot = file;

                if (shareCapture != null)
                {
                    shareCapture.dispose();
                    shareCapture = null;
                }

                // Toggles the layout. shareResult is only invoked from share buttons while the
                // card is expanded.
                toggleResultLayout();
            }
        });
    }

    /**
     * Builds the badge once: a rotated crystal table holding a progress counter and a footer
     * glyph. It can be clicked to leave the dialog only when canStart is true or the
     * unlockEverything preference is set.
     */
    private void buildChallengeBadge(boolean canStart)
    {
        if(challengeGroup == null)
        {
            challengeCounter = new Label("", uiFactory);

            challengeCounter.setText(""+challengeProgress + "/" + challengeTotal);

            challengeCounter.setOrigin(challengeCounter.getPrefHeight()/2, challengeCounter.getPrefWidth()/2);
            challengeCounter.setSize(challengeCounter.getPrefWidth(), challengeCounter.getPrefHeight());

            challengeGroup = new Group();

            Table table = new Table(uiFactory);

            final CrystalDrawable crystal = uiFactory.styleTable(table);

            // Base size 82 times 1.2 on tablets (98.4) or 0.96 elsewhere (78.72), multiplied by
            // density and never smaller than the table's preferred size.
            float size = ((PlatformServices.get().isTablet()) ? 1.2f : 0.96000004f) * 82;

            table.setSize(Math.max(scale * size, table.getPrefWidth()), Math.max(size * scale, table.getPrefHeight()));
            table.setTransform(true);
            table.setOrigin(table.getWidth()/2, table.getHeight()/2);
            challengeGroup.addActor(table);

            challengeCounter.setPosition(table.getWidth()/2 - challengeCounter.getPrefWidth()/2, table.getHeight()/2 - challengeCounter.getPrefHeight()/2);
            challengeGroup.addActor(challengeCounter);

            Label footer;

            if(challengeMode == ResultMode.RACE)
            {
                footer = new Label("\ue00e", uiFactory);
            }
            else
            {
                if(characterType == SaveData.Character.ROOSTER)
                    footer = new Label("\ue005", uiFactory);
                else
                    footer = new Label("\ue006", uiFactory);
            }

            footer.setFontScale(uiFactory.getFontScale() * 0.7f);
            footer.setSize(footer.getPrefWidth(), footer.getPrefHeight());
            footer.setOrigin(footer.getPrefWidth()/2, footer.getPrefHeight()/2);
            footer.setAlignment(1);
            // The footer glyph sits just above the counter, 80% of the counter's height above its
            // bottom.
            footer.setPosition(table.getWidth()/2 - footer.getPrefWidth()/2, challengeCounter.getY() + challengeCounter.getHeight() * 0.8f);
            challengeGroup.addActor(footer);

            table.setRotation(45);

            if(canStart || GameApp.getPrefs().getBoolean("unlockEverything"))
            {
                ClickListener listener = new ClickListener()
                {
                    @Override
                    public void clicked(InputEvent event, float x, float y)
                    {
                        // Ignores touches from any pointer other than the first.
                        if(event.getPointer() > 0) return;

                        // Listeners are cleared so a second tap cannot fire. dismiss runs before
                        // the callback, which starts the challenge in CHALLENGE mode and exits
                        // otherwise.
                        challengeGroup.clearListeners();
                        crystal.setHighlight(x, y);

                        dismiss(null);

                        if(callback != null)
                        {
                            if(challengeMode == ResultMode.CHALLENGE)
                            {
                                callback.challenge();
                            }
                            else
                            {
                                callback.exit();
                            }
                        }
                    }
                };

                challengeGroup.setTouchable(Touchable.enabled);
                challengeGroup.addListener(listener);

                crystal.setClickListener(listener);
            }

            challengeGroup.setSize(table.getWidth(), table.getHeight());
            challengeGroup.setOrigin(challengeGroup.getWidth()/2, challengeGroup.getHeight()/2);

            if(wideLayout)
            {
                challengeGroup.setPosition(stage.getWidth()/2 - challengeGroup.getWidth()/2, stage.getHeight() - challengeGroup.getHeight()- 16f * scale);
            }
            else
            {
                challengeGroup.setPosition(stage.getWidth()/4 - challengeGroup.getWidth() / 2, stage.getHeight()/2  - challengeGroup.getHeight()/2);
            }

            stage.addActor(challengeGroup);
        }
    }

    /**
     * Slides the card in only once buildResultLayout has made resultGroup and resultShown is set,
     * so either caller may come last. moveBy has no duration, so the card jumps from two stage
     * widths to the left into place and then fades in from the zero alpha set when it was created.
     */
    private void showResultCard()
    {
        if(resultGroup != null && resultShown)
        {
            resultGroup.addAction(
                Actions.sequence(
                    Actions.moveBy(stage.getWidth() * 2, 0),
                    Actions.fadeIn(0.15f, Interpolation.smooth)
                )
            );
        }
    }

    /**
     * Switches between an enlarged, centred, unrotated card with stats and a back button, and the
     * small tilted card. The table, the buttons and the share row move out of the way or come
     * back.
     */
    private void toggleResultLayout()
    {
        if(resultExpanded == false)
        {
            float s;

            // Wide layout scales the image to half the stage height; for example, stage 720 and
            // image 120 give 3. Narrow layout always uses 1.5.
            if(wideLayout) s = stage.getHeight()/2 / resultImage.getHeight();
            else s = 1.5f;

            resultGroup.addAction(
                Actions.parallel(
                    Actions.moveTo(stage.getWidth()/2 - resultImage.getWidth() * s / 2, stage.getHeight()/2 - resultImage.getHeight() * s / 2, 0.3f, Interpolation.smooth ),
                    Actions.rotateTo(0, 0.3f, Interpolation.smooth ),
                    Actions.scaleTo(s,s, 0.3f, Interpolation.smooth )
                )
            );

            if(wideLayout)
            {
                // The table leaves downward in wide layout or to the right in narrow layout,
                // matching the unlock animation.
                contentTable.addAction(Actions.moveTo(contentTable.getX(), -contentTable.getHeight(), 0.3f, Interpolation.smooth));
            }
            else
            {
                contentTable.addAction(Actions.moveTo(stage.getWidth(), contentTable.getY(), 0.3f, Interpolation.smooth));
            }

            for (Iterator<TextButton> it = textButtons.iterator(); it.hasNext(); )
            {
                TextButton textButton = it.next();
                textButton.addAction(Actions.parallel(Actions.moveTo(textButton.getX(), -stage.getHeight()/4, 0.3f, Interpolation.smooth)));
            }

            float pos = 0;

            // The share buttons are spread evenly under the unscaled image width; for example,
            // width 300 with 4 buttons gives slot centres at 37.5, 112.5, 187.5 and 262.5. With no
            // buttons, d is infinite but the loop does not run.
            float d = resultImage.getWidth() / shareButtons.size();

            for (Iterator<Button> it = shareButtons.iterator(); it.hasNext(); )
            {
                Button shareButton = it.next();

                float x = pos + d/2 - shareButton.getWidth() / 2;
                // Buttons sit just below the image, lower and larger in narrow layout. They are
                // children of resultGroup, so its scale also applies to them.
                float y = (-shareButton.getHeight() * ((wideLayout) ? (1) : (1.3f))) - scale * 4;

                shareButton.addAction(Actions.parallel(Actions.moveTo(x, y, 0.3f, Interpolation.smooth), Actions.scaleTo((wideLayout)?(1):(1.3f), (wideLayout)?(1):(1.3f), 0.3f, Interpolation.smooth)));

                pos += d;
            }

            shareLabel.addAction(Actions.fadeOut(0.15f));

            // statsGroup is attached only while expanded; it fades in from zero alpha.
            resultGroup.addActor(statsGroup);

            statsGroup.setColor(1,1,1,0);
            statsGroup.addAction(Actions.fadeIn(0.3f));

            // The back button made here collapses the card again and is removed on collapse or by
            // dismiss.
            toggleButton = uiFactory.createBackButton(new Runnable() {
                @Override
                public void run() {
                    toggleResultLayout();
                }
            });

            toggleButton.setPosition((UiSkin.sideMargin - 32) * scale, (UiSkin.sideMargin - 32) * scale);
            stage.addActor(toggleButton);

            resultExpanded = true;
        }
        else
        {
            final float x, y;

            if(wideLayout)
            {
                // These targets equal where buildResultLayout and showResultCard first put the
                // group, so collapsing restores the original card.
                x = stage.getWidth() / 2 - resultImage.getWidth() / 2;
                y = stage.getHeight() - resultImage.getHeight() - 16f * scale;
            }
            else
            {
                x = stage.getWidth() / 4 - resultImage.getWidth() / 2;
                y = stage.getHeight() / 2 - resultImage.getHeight() / 2;
            }

            resultGroup.addAction(
                Actions.parallel(
                    Actions.moveTo(x, y, 0.3f, Interpolation.smooth ),
                    Actions.rotateTo((wideLayout)?(5):(11), 0.3f, Interpolation.smooth ),
                    Actions.scaleTo(1,1, 0.3f, Interpolation.smooth )
                )
            );

            contentTable.addAction(Actions.moveTo((wideLayout)?(stage.getWidth() * 0.5f - contentTable.getWidth() / 2):(stage.getWidth() * 0.7f - contentTable.getWidth() / 2), stage.getHeight() / 2 - contentTable.getHeight() / 2, 0.3f, Interpolation.smooth));

            for (Iterator<TextButton> it = textButtons.iterator(); it.hasNext(); )
            {
                TextButton textButton = it.next();
                // Buttons return to bottomY, the row height used when they were first placed.
                textButton.addAction(Actions.moveTo(textButton.getX(), bottomY, 0.3f, Interpolation.smooth));
            }

            float pos = 0;

            for (Iterator<Button> it = shareButtons.iterator(); it.hasNext(); )
            {
                Button shareButton = it.next();

                // This restores the row that buildResultLayout built, with each button overlapping
                // the previous one by one pixel.
                shareButton.addAction(Actions.parallel(Actions.moveTo(pos, 0, 0.3f, Interpolation.smooth), Actions.scaleTo(1,1, 0.3f, Interpolation.smooth)));

                pos += shareButton.getWidth() - 1;
            }

            shareLabel.addAction(Actions.fadeIn(0.3f));

            // removeActor detaches statsGroup but keeps it for the next expand.
            statsGroup.addAction(
                Actions.sequence(
                    Actions.fadeOut(0.15f),
                    Actions.removeActor()
                )
            );

            if(toggleButton != null)
            {
                toggleButton.addAction(
                    Actions.sequence(
                        Actions.parallel(
                            Actions.fadeOut(0.15f),
                            Actions.moveBy(-64 * scale, 0, 0.15f)
                        ),
                        Actions.removeActor()
                    )
                );

                toggleButton = null;
            }

            resultExpanded = false;
        }
    }

    /**
     * Advances challengeProgress now, while the sequence is being built, and queues a step that
     * shows the new count capped at challengeTotal. For example, total 3 and progress 2 with two
     * calls show 3/3 both times.
     */
    private void advanceChallengeCounter(SequenceAction seq)
    {
        challengeProgress++;

        final int completed = Math.min(challengeTotal, challengeProgress);

        seq.addAction(
            Actions.run(new Runnable() {
                @Override
                public void run() {
                        challengeCounter.setText(""+completed + "/" + challengeTotal);
                        challengeCounter.setAlignment(1, 1);
                        challengeCounter.setOrigin(challengeCounter.getPrefHeight()/2, challengeCounter.getPrefWidth()/2);
                }
            })
        );
    }

    /**
     * Queues a pop for an icon: it collapses to a point, plays the sound, marks the glyph
     * shadowed, then grows back to full size and alpha, followed by a 0.3s pause.
     */
    private void animateCoinCollect(final Button coinButton, SequenceAction seq)
    {
        final GlyphDrawable glyph = uiFactory.getButtonDrawable(coinButton);

        // The icon's position in its parent is read at build time and reused as the return point
        // for the grow-back.
        FloatPoint origin = coinButton.localToParentCoordinates(new FloatPoint());

        seq.addAction(Actions.run(new Runnable() {
            @Override
            public void run() {

                // Scaling to near zero and moving by half the glyph size happen instantly, so the
                // icon seems to collapse towards its centre before growing back.
                coinButton.addAction(
                        Actions.sequence(
                                Actions.parallel(
                                        Actions.scaleTo(0.001f, 0.001f),
                                        Actions.moveTo(origin.x + glyph.getMinWidth()/2, origin.y + glyph.getMinHeight()/2)
                                ),
                                Actions.run(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // Volume is the stored percentage times 0.7: 100 gives 0.7
                                        // and 50 gives 0.35. A stored 0 plays nothing.
                                        int sndv = GameApp.getPrefs().getInt("soundVolume", 100);

                                        if(music != null && sndv > 0)
                                        {
                                            long id = music.play();

                                            music.setVolume(id,((float)sndv / 100.0f) * 0.7f);
                                        }

                                        glyph.shadow = true;
                                    }
                                }),
                                Actions.sequence(
                                        Actions.parallel(
                                                Actions.alpha(1, 0.075f),
                                                Actions.scaleTo(1, 1, 0.15f, Interpolation.pow2Out),
                                                Actions.moveTo(origin.x, origin.y, 0.15f, Interpolation.pow2Out)
                                        )
                                )
                        )
                );
            }
        }));

        seq.addAction(Actions.delay(0.3f));
    }

    /**
     * Adds a button that dismisses the dialog before running its action.
     */
    private TextButton addButton(String text, final Runnable action)
    {
        return addButtonWith(text, action, true);
    }

    /**
     * Creates a stage-level button that slides up into place, is tracked in textButtons, and on a
     * first-pointer click optionally dismisses the dialog before running action.
     */
    private TextButton addButtonWith(String text, final Runnable action, final boolean dismiss)
    {
        final TextButton button = new TextButton(text, uiFactory);
        button.addListener(new ClickListener()
        {
            @Override
            public void clicked(InputEvent event, float x, float y)
            {
                if(event.getPointer() > 0) return;

                if(dismiss)
                {
                    // Clearing listeners blocks a second click. dismiss(button) leaves this button
                    // in place while the others slide down.
                    button.clearListeners();
                    dismiss(button);
                }

                action.run();
            }
        });

        // Actions run on the next stage update, after the caller's setPosition, so the 64-unit
        // drop and rise are relative to the final position.
        button.addAction(
                Actions.sequence(
                        Actions.alpha(0),
                        Actions.moveBy(0, -64 * scale),
                        Actions.parallel(
                                Actions.fadeIn(0.15f),
                                Actions.moveBy(0, 64 * scale, 0.15f)
                        )
                )
        );

        textButtons.add(button);

        stage.addActor(button);

        uiFactory.styleTextButton(button);

        return button;
    }

    /**
     * Tears down every part of the dialog with short fades. contentTable doubles as a flag, so a
     * second call returns at once. The argument is the button that fades in place while the others
     * slide down.
     */
    private void dismiss(TextButton nextButton)
    {
        if(contentTable == null)return;

        // Clearing actions drops the reward sequence's pending steps before the fade-out is added.
        contentTable.clearActions();
        contentTable.addAction(
                Actions.sequence(
                        Actions.fadeOut(0.15f),
                        Actions.removeActor()
                )
        );
        contentTable = null;

        if(unlockLabel != null)
        {
            unlockLabel.addAction(
                    Actions.sequence(
                            Actions.fadeOut(0.15f),
                            Actions.removeActor()
                    )
            );
        }

        if(indicatorGroup != null)
        {
            indicatorGroup.addAction(
                    Actions.sequence(
                            Actions.fadeOut(0.15f),
                            Actions.removeActor()
                    )
            );
        }

        // Flying labels are removed at once rather than faded.
        for (Iterator<Actor> it = flyingLabels.iterator(); it.hasNext(); )
        {
            Actor actor = it.next();
            actor.remove();
        }

        // Each icon shrinks towards its centre over 0.15s and is then removed.
        for (Iterator<Button> it = coinButtons.iterator(); it.hasNext(); )
        {
            final Button coinButton = it.next();

            final BaseDrawable glyph = uiFactory.getButtonDrawable(coinButton);

            FloatPoint origin = coinButton.localToParentCoordinates(new FloatPoint());


            coinButton.addAction(
                    Actions.sequence(
                            Actions.parallel(
                                    Actions.scaleTo(0.001f, 0.001f, 0.15f),
                                    Actions.moveTo(origin.x + glyph.getMinWidth()/2, origin.y + glyph.getMinHeight()/2, 0.15f)
                            ),
                            Actions.removeActor()
                    )
            );
        }

        for (Iterator<TextButton> it = textButtons.iterator(); it.hasNext(); )
        {
            TextButton textButton = it.next();
            textButton.addAction(
                    Actions.sequence(
                            Actions.parallel(
                                    Actions.fadeOut(0.15f),
                                    Actions.moveBy(0, (textButton == nextButton) ? 0 : -64 * scale, 0.15f)
                            ),
                            Actions.removeActor()
                    )
            );
        }

        if(backButton != null)
        {
            backButton.addAction(
                    Actions.sequence(
                            Actions.parallel(
                                    Actions.fadeOut(0.15f),
                                    Actions.moveBy(-64 * scale, 0, 0.15f)
                            ),
                            Actions.removeActor()
                    )
            );
        }

        if(toggleButton != null)
        {
            toggleButton.addAction(
                    Actions.sequence(
                            Actions.parallel(
                                    Actions.fadeOut(0.15f),
                                    Actions.moveBy(-64 * scale, 0, 0.15f)
                            ),
                            Actions.removeActor()
                    )
            );

            toggleButton = null;
        }

        if(bonusPanel != null) bonusPanel.hide();

        uiFactory.getBackdrop().addAction(Actions.fadeOut(0.15f));

        if(scoreLabel != null)
        {
            scoreLabel.addAction(
                    Actions.sequence(
                            Actions.parallel(
                                    Actions.fadeOut(0.15f),
                                    Actions.moveBy(0, 64 * scale, 0.15f)
                            ),
                            Actions.removeActor()
                    )
            );
        }

        if(resultGroup != null)
        {
            if(wideLayout)
            {
                resultGroup.addAction(Actions.sequence(Actions.parallel(Actions.fadeOut(0.15f), Actions.moveBy(0, resultImage.getHeight(), 0.15f, Interpolation.smooth)), Actions.removeActor()));
            }
            else
            {
                resultGroup.addAction(Actions.sequence(Actions.parallel(Actions.fadeOut(0.15f), Actions.moveBy(-resultImage.getWidth(), 0, 0.15f, Interpolation.smooth)), Actions.removeActor()));
            }
        }

        // The pending capture is released and the saved share file is deleted from storage.
        if(shareCapture != null)
        {
            shareCapture.dispose();
            shareCapture = null;
        }

        if(shareSnapshot != null)
        {
            shareSnapshot.delete();
            shareSnapshot = null;
        }

        hideChallengeBadge();

        // Removing the key listener stops back or escape from reaching this dialog again.
        stage.removeListener(keyListener);
    }

    /**
     * Builds the result card once from a captured screenshot. It sizes the image, adds the shadow,
     * the share buttons, the share label and the detached stats group, and shows the card at once
     * if resultShown is already set.
     */
    public void buildResultLayout(ScreenshotTaker capture)
    {
        if(resultGroup == null)
        {
            resultGroup = new Group();
            resultGroup.setColor(1,1,1,0);
            stage.addActor(resultGroup);

            Texture texture = capture.getTexture();

            resultImage = new Image(texture);

            float x, y, yOffset;

            float w;

            if(wideLayout)
            {
                // Wide layout makes the image one sixth of the stage height with its width from
                // the aspect ratio; for example, stage 720 gives a height of 120.
                float h = stage.getHeight() / 6;
                w = h / (resultImage.getHeight() / resultImage.getWidth());

                resultImage.setHeight(h);
                resultImage.setWidth(w);

                x = stage.getWidth()/2 - resultImage.getWidth() / 2;
                y = stage.getHeight() - resultImage.getHeight();
                yOffset = 16f * scale;
            }
            else
            {
                // Narrow layout makes the image a quarter of the stage width with its height from
                // the aspect ratio.
                w = stage.getWidth()/4;

                resultImage.setHeight(resultImage.getHeight() / resultImage.getWidth() * w);
                resultImage.setWidth(w);

                x = stage.getWidth()/4 - resultImage.getWidth() / 2;
                y = stage.getHeight()/2;
                yOffset = (resultImage.getHeight()/2);
            }

            // s maps native screenshot units to displayed ones; for example, 1200 native and 300
            // displayed give 0.25. It sizes the stats text, padding and logo.
            float s = w / resultImage.getDrawable().getMinWidth();

            resultImage.setScaleY(-1);

            resultImage.setOrigin(resultImage.getWidth()/2, resultImage.getHeight()/2);

            resultGroup.addActor(resultImage);

            // The card starts two stage widths to the left, invisible and tilted 5 or 11 degrees.
            // showResultCard brings it in.
            resultGroup.setPosition(x - stage.getWidth() * 2, y - yOffset);
            resultGroup.setRotation((wideLayout)?(5):(11));

            shadowActor = new FilledBox();
            shadowActor.setSize(resultImage.getWidth(), resultImage.getHeight() / 4);
            shadowActor.setColor(0,0,0,1);


            resultGroup.addActor(shadowActor);

            ShareService shareService = PlatformServices.get().shareService();

            Map<ShareService.SharePlatform, String> buttons = new HashMap<ShareService.SharePlatform, String>();

            buttons.put(ShareService.SharePlatform.FACEBOOK, "fb_logo");
            buttons.put(ShareService.SharePlatform.WHATSAPP, "whatsapp_logo");
            buttons.put(ShareService.SharePlatform.TWITTER, "twitter_logo");

            if(Gdx.logger.getType() == PlatformInfo.PlatformType.iOS)
            {
                buttons.put(null, "share_ios");
            }
            else
            {
                buttons.put(null, "share_android");
            }

            float xpos = 0;

            ShareService.SharePlatform[] platformList;

            platformList = new ShareService.SharePlatform[]{
                    ShareService.SharePlatform.FACEBOOK,
                    ShareService.SharePlatform.WHATSAPP,
                    ShareService.SharePlatform.TWITTER,
                    null
            };

            for(int i = 0; i < platformList.length; i++)
            {
                final ShareService.SharePlatform platform = platformList[i];

                // No share button is made unless sharing is available at all. Platform buttons
                // also need a service that can share to them, while the generic null entry needs
                // only availability.
                if(!PlatformServices.get().isShareAvailable()) continue;

                if (platform != null)
                {
                    if (shareService == null || !shareService.canShare(platform))
                        continue;
                }

                // A tap on a collapsed card only expands it; sharing happens on a tap while
                // expanded.
                final Button shareButton = this.uiFactory.createShareButton(buttons.get(platform), false, 0, new Runnable() {
                    @Override
                    public void run() {
                        if(!resultExpanded)
                        {
                            toggleResultLayout();
                            return;
                        }

                        shareResult(platform);
                    }
                }, scale / ((wideLayout)?(8):(6)));

                // Buttons are placed left to right, each overlapping the previous one by one
                // pixel.
                shareButton.setX(xpos);

                xpos += shareButton.getWidth() - 1;

                resultGroup.addActor(shareButton);
                shareButtons.add(shareButton);
            }

            shareLabel = new Label(Localizer.translate("shareResult"), this.uiFactory);

            if(!PlatformServices.get().isShareAvailable())
            {
                shareLabel.setVisible(false);
            }

            shareLabel.setFontScale(this.uiFactory.getFontScale() * halfScale);
            // The share label sits 32 density units below the card at half font scale and ignores
            // touches, so taps fall through to the buttons.
            shareLabel.setPosition(0, -16f * 2 * scale);
            shareLabel.setWidth(resultImage.getWidth());
            shareLabel.setAlignment(1);
            shareLabel.setRotation(resultImage.getRotation());
            shareLabel.setTouchable(Touchable.disabled);
            resultGroup.addActor(shareLabel);

            statsGroup = new Group();

            float pad = 16 * s;

            Label infoLabel = new Label(this.raceMode?("\ue00f "+challengeInfo.level.name):challengeInfo.label, this.uiFactory);

            float voffset = 24 * s;

            // The font scale is chosen so the font's x-height equals voffset. The info line then
            // uses 70% of it.
            float infoScale = voffset / infoLabel.getStyle().font.getXHeight();

            infoLabel.setFontScale(infoScale * 0.7f);
            infoLabel.setPosition(pad, resultImage.getHeight() - voffset - infoLabel.getHeight()/2);

            statsGroup.addActor(infoLabel);

            final ScoreBoard.Result fastestResult = progress.fastestResult(characterType);

            // Race shows the fastest run's score; other modes show the character's total.
            int points = (raceMode)?progress.scoreOf(fastestResult):progress.totalScore(characterType);

            String statusText = "";

            // One status glyph is added for each achievement held; none are added in race mode.
            if(!raceMode)
            {
                if(progress.hasAchievement(characterType, ScoreBoard.Achievement.COLLECTED_ALL_COINS))
                    statusText += "" + '\ue000';

                if(progress.hasAchievement(characterType, ScoreBoard.Achievement.COLLECTED_ALL_SPECIAL_COINS))
                    statusText += "" + ((characterType != SaveData.Character.ROOSTER) ? '\ue002' : '\ue001');

                if(progress.hasAchievement(characterType, ScoreBoard.Achievement.BEAT_TARGET_TIME))
                    statusText += "\ue003";
            }

            Label pointsLabel = new Label(Localizer.translateFormat("points", points), this.uiFactory);

            // The fastest time is appended only when a fastest result exists.
            if(fastestResult != null)  pointsLabel.setText(pointsLabel.getText() + ", "+ PlayScreen.formatTime(fastestResult.elapsedTime)+" s");

            pointsLabel.setWidth(resultImage.getWidth());
            pointsLabel.setAlignment(1);
            pointsLabel.setFontScale(infoScale);
            pointsLabel.setPosition(pad, 36 * s - pointsLabel.getHeight() / 2);

            pointsLabel.setTouchable(Touchable.disabled);
            statsGroup.addActor(pointsLabel);


            Label statusLabel = new Label(statusText, this.uiFactory);

            statusLabel.setWidth(resultImage.getWidth());
            statusLabel.setAlignment(1);
            statusLabel.setFontScale(infoScale);
            statusLabel.setPosition(pad, 96 * s - statusLabel.getHeight() / 2);

            statusLabel.setTouchable(Touchable.disabled);

            statsGroup.addActor(statusLabel);

            TextureAtlas.AtlasRegion logoTexture = uiFactory.getAtlas().findRegion("menu_logo");

            Image logoImage = new Image(logoTexture);

            float logoWidth = resultImage.getWidth() / 3;

            logoImage.setHeight(logoImage.getHeight() * logoWidth / logoImage.getWidth());
            logoImage.setWidth(logoWidth);
            // The logo is a third of the image width, in the top-right corner inside the padding.
            logoImage.setPosition(resultImage.getWidth() - logoImage.getWidth() - pad, resultImage.getHeight() - logoImage.getHeight() - pad);

            statsGroup.addActor(logoImage);

            resultImage.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y)
                {
                    if(event.getPointer() > 0) return;

                    toggleResultLayout();
                }
            });

            // When the sequence has already set resultShown, the card appears now; otherwise the
            // sequence's own step shows it later.
            if(resultShown)
            {
                showResultCard();
            }
        }
    }

    /**
     * Public way to run dismiss; repeated calls return at once.
     */
    public void close()
    {
        dismiss(null);
    }
}
