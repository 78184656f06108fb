/*
 * Builds and animates the post-level results overlay on a scene2d Stage. It shows three stat
 * columns (coins, special coins, time) with crystal buttons outside races, a running point total,
 * a description line, navigation buttons, and optionally an unlock badge, a row of level progress
 * dots and a tilted screenshot card with share buttons. The constructor lays everything out, then
 * queues the whole count-up as one SequenceAction on the results table; the helpers append
 * Runnables and delays to that same sequence, so their call order is the playback order. Fields
 * set during construction, such as mCurrentScore, mResultsInMiddle and mUnlockTarget, are read
 * later by addScreenshot, toggleSharingScreen and close. close fades and removes the actors,
 * cancels pending steps and removes the key listener, and Listener receives the player's choice.
 */
package com.zallalia.fastlikeafox.ui;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Vector2;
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
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.zallalia.fastlikeafox.App;
import com.zallalia.fastlikeafox.Game;
import com.zallalia.fastlikeafox.GameState;
import com.zallalia.fastlikeafox.Level;
import com.zallalia.fastlikeafox.ScoreBoard;
import com.zallalia.fastlikeafox.SocialManager;
import com.zallalia.fastlikeafox.World;
import com.zallalia.fastlikeafox.platform.PlatformUtil;
import com.zallalia.fastlikeafox.platform.ShareSupport;
import com.zallalia.fastlikeafox.rendering.GradientActor;
import com.zallalia.fastlikeafox.rendering.Screenshot;
import com.zallalia.fastlikeafox.resources.GameAssetManager;
import com.zallalia.fastlikeafox.resources.I18N;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Has no update loop of its own: all motion comes from scene2d actions attached to actors on the
 * supplied stage, so the stage must keep acting for the animation to advance.
 */
public class ResultsScreen
{
    /**
     * Alpha for a dim crystal. A crystal whose achievement was not already held before this run
     * starts at this alpha. A newly earned crystal is reset to it just before activateCrystal
     * queues its fade back to full alpha.
     */
    private final static float crystalAlpha = 0.5f;
        
    /**
     * Set from App.isTinyScreen(); on tiny screens the table gets no default cell padding and the
     * crystal spacing is quartered instead of halved.
     */
    private boolean mIsTinyScreen;
    /**
     * Gdx density factor; every size in dp below is multiplied by it, so layout keeps its
     * proportions across screens.
     */
    private float mDisplayDensity;
    World.Level mLevel;
    
    private Stage mStage;
    private GameSkin mSkin;
    
    private Listener mListener;
    
    /**
     * Race results show plain labels without crystals, start the count-up at zero, use the world
     * name on the share card and pick the race share path.
     */
    private final boolean mWasRace;
    
    /**
     * Looked up by file name in the level's sound map; it may be null, and activateCrystal checks
     * for that before playing it.
     */
    Sound mBoomSound;
    
    GameState.Character mCharacter;
    
    private GameAssetManager mAssetManager;
    private SocialManager mSocialManager;
    
    private final ScoreBoard mNewScoreBoard;
    private final ScoreBoard mPreviousScoreBoard;
    
    /**
     * Running total shown by the score label. It starts at the previous total (zero in a race),
     * and each score bubble's queued step adds its own amount when it fires, so the order of the
     * bubbles is the order of the count-up.
     */
    int mCurrentScore;
    
    Label mShareLabel;
    Button mShareButton;
    /**
     * Number of corner icon buttons placed by addShareButton; each one shifts the next 64 dp to
     * the right.
     */
    int mExtraButtonCount;
    
    private Table mResultsTable;
    /**
     * The three crystal buttons, filled only outside races; close shrinks each to its centre and
     * removes it.
     */
    ArrayList<Button> mCrystals = new ArrayList< Button >();
    Label mLevelNameLabel;
    Image mScreenshotImage;
    GradientActor mScreenshotGradient;
    /**
     * Offscreen render of the share card. It is non-null only while a share is being built or
     * saved, which makes shareScreenshot ignore further taps until it is disposed.
     */
    Screenshot mCompositeScreenshot;
    /**
     * Saved share image; close deletes it from storage.
     */
    FileHandle mCompositeScreenshotFile;
    Button mBackButton;
    Group mScreenshotOverlayGroup;
    /**
     * Baseline y for the navigation buttons. The sharing view slides the buttons below the screen
     * and slides them back to this y.
     */
    float mButtonY;
    
    /**
     * The screenshot card may slide in only when no unlock badge is shown, or after the badge has
     * been hidden at the end of the animation.
     */
    private boolean mShouldShowScreenshot;
    
    Group mScreenshotGroup;
    Random mRandom = new Random();

    /**
     * Which progress the unlock badge counts. It chooses the glyph on the badge and what a tap on
     * the badge does.
     */
    public static enum UnlockBadgeType
    {
        CHALLENGE,
        RACE
    }
    
    /**
     * Type of the badge currently shown; it is set only together with a positive mUnlockTarget.
     */
    private UnlockBadgeType mUnlockCounterType;
    /**
     * Badge value as displayed. updateCounter raises it by one per call when the call is queued,
     * and the display is clamped to mUnlockTarget.
     */
    private int mUnlockCurrent;
    /**
     * Unlock count after this run; the badge shows "challenge unlocked" only when this reaches
     * mUnlockTarget.
     */
    private int mUnlockTotal;
    /**
     * Zero means no badge is shown. Otherwise it is the world's challenge unlock limit, e.g. 5,
     * shown as the denominator in "3/5".
     */
    private int mUnlockTarget;
    Group mCounterBadgeGroup;
    private Label mUnlockCounterLabel;
    private Group mProgressIndicator;
    private Label mUnlockedLabel;
    
    /**
     * True when the results table is too wide to leave room for a screenshot on the left. It then
     * controls where the badge and the screenshot card go and which way things slide out.
     */
    boolean mResultsInMiddle = false;
    
    /**
     * Floating "+N" labels. Each one removes itself after its animation, and close removes any
     * still on the stage right away.
     */
    private ArrayList< Actor > mScoreBubbles = new ArrayList< Actor >();
    /**
     * Created by the last step of the animation, and only for the NORMAL game type; it stays null
     * otherwise, and close checks for that.
     */
    ScoreLabel mScoreLabel;
    /**
     * False shows the small tilted card; true shows the enlarged, centred share view with the
     * overlay and back button.
     */
    boolean mShowingSharingScreen;
    
    ArrayList< TextButton > mButtons = new ArrayList< TextButton >();
    ArrayList< Button > mShareButtons = new ArrayList< Button >();
    /**
     * Handles back and escape; it is added to the stage at the end of the constructor and removed
     * in close.
     */
    InputListener mInputListener; 

    /**
     * Runs in two phases. First it lays out the table, title and buttons immediately. Then it
     * fills one SequenceAction in a fixed order: coin count, coin crystal, special coin count,
     * special crystal, time, time crystal, unlock badge, the rotating description, the score
     * ScoreLabel and the score pulse. previousScoreBoard, newScoreBoard and newResult are
     * dereferenced without checks and must not be null.
     */
    public ResultsScreen( 		final Stage stage,
    							final GameSkin skin,
								final Level level,
								final GameState gameState,
								final GameAssetManager assetManager,
								final SocialManager socialManager,
								final GameState.GameType gameType,
								final ScoreBoard newScoreBoard,
								final ScoreBoard.Result newResult,
								final ScoreBoard previousScoreBoard,
								final int unlockCurrent,
								final int unlockTotal,
								final boolean allowChallenge,
								final boolean wasRace,
								final Listener listener )
    {
        mStage = stage;
        mDisplayDensity = Gdx.graphics.getDensity();
        
        mSkin = skin;
        mListener = listener;
        
        // Only the world level is kept; level itself is used just here, for its sounds and title.
        mLevel = level.worldLevel;
        
        mCharacter = newResult.character;
        
        mAssetManager = assetManager;
        mSocialManager = socialManager;

        mWasRace = wasRace;
        
        // Set score boards
        mPreviousScoreBoard = previousScoreBoard;
        // The old board supplies the baselines (best result, old total), and the new board
        // supplies the maxima and target time for labels and crystals.
        mNewScoreBoard = newScoreBoard;
        
        // The character's previous best decides which crystals start dim and which coins count as
        // new, e.g. a best of 5 coins means only the 6th coin onward gets a bubble.
        final ScoreBoard.Result previousBestResult = previousScoreBoard.computeBestResult(mCharacter);
        
        // Previous and new total scores
        int previousScore = wasRace ? previousScoreBoard.totalScoreForResult(previousBestResult) : previousScoreBoard.computeTotalScoreForCharacter(mCharacter);
        // In a race both totals come from single results; otherwise they are the character's
        // totals across the board, so newScore minus previousScore is what the bubbles add up to.
        int newScore = wasRace ? newScoreBoard.totalScoreForResult(newResult) : newScoreBoard.computeTotalScoreForCharacter(mCharacter);

        // Starting a race at zero makes the animated total end at that race's own score. Outside
        // races it starts at the old total, and only improvements are added on top.
        mCurrentScore = wasRace ? 0 : previousScore;
        
        // Get special coins scores for character
        final int newSpecialCoins = ( mCharacter != GameState.Character.ROOSTER ) ? newResult.specialCoins : newResult.roosterCoins; 
        final int previousSpecialCoins = ( mCharacter != GameState.Character.ROOSTER ) ? previousBestResult.specialCoins : previousBestResult.roosterCoins;
        final int totalSpecialCoins = ( mCharacter != GameState.Character.ROOSTER ) ? newScoreBoard.totalSpecialCoins : newScoreBoard.totalRoosterCoins;

        mBoomSound = level.sounds.get("tum.ogg");
        mIsTinyScreen = App.isTinyScreen();
                
        final Label pointDescriptionLabel;
        final Button coinCrystal;
        final Button specialCoinCrystal;
        final Button timeCrystal;
        
        final Label coinCountLabel;
        final Label specialCoinLabel;
        final Label elapsedTimeLabel;
        final Label scoreLabel;
        
		// Base gap between columns: 24 dp on tablets, halved on phones and halved again on tiny
		// screens. At density 2 that gives 48, 24 or 12 pixels.
		float crystalSpacing = mDisplayDensity * 24.0f;
        
        pointDescriptionLabel = new Label( "", skin );
        
        mResultsTable = new Table();

        // Tablets get 12 dp cell padding and ordinary phones 4 dp; tiny screens keep the table
        // default.
        if( PlatformUtil.getInstance().isTabletDevice() )
        {
            mResultsTable.defaults().pad(mDisplayDensity * 12.0f);
        }
        else if( !mIsTinyScreen )
        {
            mResultsTable.defaults().pad(mDisplayDensity * 4.0f);
        }

    	stage.addActor( mResultsTable );
    	
    	if( !PlatformUtil.getInstance().isTabletDevice() )
    	{
    		crystalSpacing /= 2.0f;
    		
    		if( mIsTinyScreen )
    		{
    			crystalSpacing /= 2.0f;
    		}
    	}
    	
    	// The first row gets extra top padding so the columns sit below the title.
    	mResultsTable.row().padTop(mDisplayDensity * 24.0f);
    	
        // Set level name as heading
        mLevelNameLabel = mSkin.createTitleLabel();
        // The title label is added to the stage directly rather than to the table, so it keeps its
        // own position and slides up on its own in close.
        mLevelNameLabel.setText( level.worldLevel.name );
        stage.addActor( mLevelNameLabel );
    	
        // Race layout: a single row of text labels and no crystals. The labels start at their
        // final values, and the queued steps later rewrite them counting up from 1.
        if( wasRace )
        {
            coinCountLabel = new Label( "\uE007 " + newResult.coins + " / " + newScoreBoard.totalCoins, skin );
            if( newResult.character != GameState.Character.ROOSTER )
            {
                specialCoinLabel = new Label( "\uE009 " + newResult.specialCoins + " / " + newScoreBoard.totalSpecialCoins, skin );
            }
            else
            {
                specialCoinLabel = new Label( "\uE008 " + newResult.roosterCoins + " / " + newScoreBoard.totalRoosterCoins, skin );
            }
            
            elapsedTimeLabel = new Label( Game.timeToString( newResult.elapsedTime ), skin );

            if( PlatformUtil.getInstance().isTabletDevice() )
            {
                mResultsTable.row().pad(mDisplayDensity * 12.0f).padBottom(0.0f);
            }
            else
            {
                mResultsTable.row().pad(0.0f);
            }
            
            // The crystals stay null in a race; every later use of them is inside a !wasRace
            // block.
            coinCrystal = null;
            specialCoinCrystal = null;
            timeCrystal = null;
            
            coinCountLabel.setWidth(mDisplayDensity * 90.0f);
            mResultsTable.add(coinCountLabel).align(Align.center).padLeft(crystalSpacing).padRight(crystalSpacing);
            
            specialCoinLabel.setWidth(mDisplayDensity * 90.0f);
            mResultsTable.add(specialCoinLabel).align(Align.center).padLeft(crystalSpacing).padRight(crystalSpacing);
            
            elapsedTimeLabel.setWidth(mDisplayDensity * 90.0f);
            mResultsTable.add(elapsedTimeLabel).align(Align.center).padLeft(crystalSpacing).padRight(crystalSpacing);
        }
        else
        {
    		// Non-race layout: the first row holds the three crystals at 90 dp, and the second row
    		// holds their count and time labels.
    		mResultsTable.row();
    		
	        // Add crystals
	    	coinCrystal = skin.createLevelButton( GameSkin.LevelDrawableId.COIN_CRYSTAL, ( 90.0f ) * mDisplayDensity );
	    	mCrystals.add(coinCrystal);
	
	    	// The coin crystal is dim unless the previous best already collected every coin on the
	    	// board.
	    	if( previousBestResult.coins < newScoreBoard.totalCoins )
	    	{
	    		coinCrystal.setColor( 1.0f, 1.0f, 1.0f, crystalAlpha );
	    	}
	
	    	mResultsTable.add( coinCrystal ).align(Align.center).padLeft(crystalSpacing).padRight(crystalSpacing);
	    	
	    	if( newResult.character != GameState.Character.ROOSTER )
	        {
	            specialCoinCrystal = skin.createLevelButton( GameSkin.LevelDrawableId.SPECIAL_COIN_CRYSTAL, ( 90.0f ) * mDisplayDensity );
	        }
	        else
	        {
	            specialCoinCrystal = skin.createLevelButton( GameSkin.LevelDrawableId.ROOSTER_COIN_CRYSTAL, ( 90.0f ) * mDisplayDensity );
	        }
	    	
	    	mCrystals.add(specialCoinCrystal);
	    	
	    	// The special crystal is dim unless the previous best already collected all special
	    	// coins of the character's kind.
	    	if( previousSpecialCoins < totalSpecialCoins )
	    	{
	    		specialCoinCrystal.setColor( 1.0f, 1.0f, 1.0f, crystalAlpha );
	    	}
	
	    	mResultsTable.add( specialCoinCrystal ).align(Align.center).padLeft(crystalSpacing).padRight(crystalSpacing);
	    	
	    	timeCrystal = skin.createLevelButton( GameSkin.LevelDrawableId.TIME_CRYSTAL, ( 90.0f ) * mDisplayDensity );
	    	mCrystals.add(timeCrystal);
	    	
	    	// The time crystal is dim when the previous best was slower than the target; a time
	    	// equal to the target counts as earned.
	    	if( previousBestResult.elapsedTime > newScoreBoard.targetTimeNs )
	    	{
	    		timeCrystal.setColor( 1.0f, 1.0f, 1.0f, crystalAlpha );
	    	}
	
	    	mResultsTable.add( timeCrystal ).align(Align.center).padLeft(crystalSpacing).padRight(crystalSpacing);
	    	
	    	// Add coin counts and time on the row below the crystals
	    	if( PlatformUtil.getInstance().isTabletDevice() )
	        {
	    		mResultsTable.row().pad(mDisplayDensity * 12.0f).padBottom(0.0f);
	        }
	    	else
	    	{
	    		mResultsTable.row().pad(0.0f);
	    	}
	
	    	// These labels also start with the final values, and the count-up steps overwrite them
	    	// from 1.
	    	coinCountLabel = new Label( "\uE007 " + newResult.coins + " / " + newScoreBoard.totalCoins, skin );
	    	
	    	if( newResult.character != GameState.Character.ROOSTER )
	        {
	            specialCoinLabel = new Label( "\uE009 " + newResult.specialCoins + " / " + newScoreBoard.totalSpecialCoins, skin );
	        }
	        else
	        {
	            specialCoinLabel = new Label( "\uE008 " + newResult.roosterCoins + " / " + newScoreBoard.totalRoosterCoins, skin );
	        }
	    	
	    	elapsedTimeLabel = new Label( Game.timeToString(newResult.elapsedTime), skin );
	    	
	    	mResultsTable.add( coinCountLabel ).align(Align.center).pad(0.0f);
	    	mResultsTable.add( specialCoinLabel ).align(Align.center).pad(0.0f);
	    	mResultsTable.add( elapsedTimeLabel ).align(Align.center).pad(0.0f);	
        }
    	
        // Add total score on the next row
        if( PlatformUtil.getInstance().isTabletDevice() )
        {
    		mResultsTable.row().padBottom(mDisplayDensity * 12.0f);
        }
    	else
    	{
    		mResultsTable.row().pad(0.0f);
    	}
        
    	// Shows the starting value of mCurrentScore. The bubble steps rewrite it each time a point
    	// amount is added.
    	scoreLabel = new Label( I18N.__("points", mCurrentScore), skin );
    	scoreLabel.setAlignment(Align.center);
    	mResultsTable.add( scoreLabel ).align(Align.center).colspan(3);
    	
        // Add point description on the last row
    	mResultsTable.row().padBottom(crystalSpacing / 2.0f);
    	
    	// The description line uses half the skin's font scale and spans all three columns, so
    	// long texts don't widen any single column.
    	pointDescriptionLabel.setFontScale( mSkin.getFontScale() * 0.5f );
    	pointDescriptionLabel.setAlignment( Align.top, Align.top );
        mResultsTable.add( pointDescriptionLabel ).align(Align.center | Align.top).colspan( 3 );
        
        // Fade in the results
        mResultsTable.addAction( Actions.sequence( Actions.alpha(0.0f), Actions.fadeIn( 0.6f ) ) );
        
        // Set initial opacity
        mResultsTable.setColor(1.0f, 1.0f, 1.0f, 0.0f);
        
        // Get size of results UI
        mResultsTable.layout();
        // The table is sized to its preferred size so its width can be measured before choosing a
        // position.
        mResultsTable.setWidth(mResultsTable.getPrefWidth());
        mResultsTable.setHeight(mResultsTable.getPrefHeight());
        
        // Example: stage 1000 wide, table 700 wide with 24 px spacing: 700 - 48 = 652 > 600, so
        // the table is centred. A 500-wide table would instead be centred at x = 700, leaving the
        // left side for the screenshot.
        if( ( mResultsTable.getWidth() - ( crystalSpacing * 2.0f ) ) > stage.getWidth() * 0.6f )
        {
            // Place results in the middle with no room for a screenshot
            mResultsTable.setX( stage.getWidth() / 2.0f - mResultsTable.getWidth() / 2.0f );
            // Read later by the unlock badge, screenshot placement, slide-out directions and the
            // sharing view.
            mResultsInMiddle = true;
        }
        else
        {
            // Place results with room for a screenshot on the left
            mResultsTable.setX( stage.getWidth() * 0.7f - mResultsTable.getWidth() / 2.0f );
        }
        
        // Vertically centred in both layouts.
        mResultsTable.setY( stage.getHeight() / 2.0f - mResultsTable.getHeight() / 2.0f );
        
        // Set unlock counter details. Must come after mResultsInMiddle is set, since the badge
        // placement depends on it.
        initializeUnlockCounter( mLevel, allowChallenge, unlockCurrent, unlockTotal );

        // Without a badge the screenshot may appear as soon as addScreenshot supplies it. With a
        // badge it waits until the badge has been hidden.
        mShouldShowScreenshot = mUnlockTarget == 0;
        
        // Estimate button placement
        mButtonY = stage.getHeight() / 24;
        
        // Laid out again so cell positions are final before createScoreBubble and activateCrystal
        // read actor coordinates for the bubbles.
        mResultsTable.layout();
        
        // The improvements decide which steps get queued. Each component below is found by a
        // linear scan, and only its first match is used.
        List< ScoreBoard.ScoreImprovement > improvements = previousScoreBoard.computeScoreImprovements(newResult);

        final SequenceAction action = new SequenceAction();
        
        // Check if there is any "achievement" score (coins, special coins, time)
        for( int i = 0; i < improvements.size(); ++ i )
        {
            // One matching achievement component is enough; break stops the loop so gameState is
            // told only once.
            if( ( improvements.get(i).component == ScoreBoard.ScoreComponent.COIN_ACHIEVEMENT_COMPONENT ) ||
                ( improvements.get(i).component == ScoreBoard.ScoreComponent.SPECIAL_COIN_ACHIEVEMENT_COMPONENT ) ||
                ( improvements.get(i).component == ScoreBoard.ScoreComponent.TIME_ACHIEVEMENT_COMPONENT ) )
            {
                gameState.didGetAchievement();
                break;
            }
        }
    	
        // Animated coin collection
        int coinIndex = 0;
        
        // In a race every coin scores; otherwise the description step is queued only if more coins
        // were collected than before.
        if( wasRace || ( previousBestResult.coins < newResult.coins ) )
        {
            for( int i = 0; i < improvements.size(); ++ i )
            {
                if( improvements.get(i).component == ScoreBoard.ScoreComponent.COIN_COMPONENT )
                {
                	// Queues "+N coins +M points" with M as the per-coin amount times the coin
                	// gain, e.g. 3 extra coins at 10 points show "+30 points".
                	if(!wasRace)
                	{
                		final int pointValue = improvements.get(i).scoreAmount;
                		final int coinCountDiff = newResult.coins - previousBestResult.coins;
                		
                		action.addAction(
                	    		Actions.run( 
                	        		new Runnable()
                	        		{
                	        			@Override
                	        			public void run()
                	        			{
                	        				pointDescriptionLabel.setText( "+" + I18N.__("coins", coinCountDiff) + " +" + I18N.__("points", pointValue * coinCountDiff) );
                	        			}
                	    			}
                	    		)
                	    	);
                	}
                    // Index of the improvement whose scoreAmount each coin bubble shows. The
                    // special coin search below reassigns it.
                    coinIndex = i;
                    break;
                }
            }
        }
    	
        // Counts the coin label up from 1 to the final value. Each step waits max(0.25, 1/coins) *
        // 0.3 s: for 2 coins 0.15 s per coin, for 20 coins the floor gives 0.075 s.
        for( int i = 0; i < newResult.coins; ++ i )
        {
            // A fresh final copy for each iteration, so every queued Runnable shows its own count
            // and not the loop's last value.
            final int coins = i + 1;
            final Label coinLabel = coinCountLabel;
            
            action.addAction(
        		Actions.run( 
            		new Runnable()
            		{
            			@Override
            			public void run()
            			{
            				coinLabel.setText( "\uE007 " + coins + " / " + mNewScoreBoard.totalCoins );
            			}
        			}
        		)
        	);
            
            // Example: previous best 5, new result 8, so coins 6, 7 and 8 each add a bubble and
            // points. In a race every coin does.
            if( ( coins > previousBestResult.coins ) || wasRace )
            {
                createScoreBubble(improvements.get(coinIndex).scoreAmount, coinCountLabel, action, scoreLabel, Math.max(0.25f, 1.0f / newResult.coins), 60.0f);
            }
            
            action.addAction( Actions.delay( Math.max(0.25f, 1.0f / newResult.coins) * 0.30f ) );
        }
        
        // An all-coins achievement resets the crystal to dim, shows the bonus text, then pops the
        // crystal and adds a slow bubble (speed 3, no lift) on it.
        if(!wasRace)
        {
        	for( int i = 0; i < improvements.size(); ++ i )
        	{
            	if( improvements.get(i).component == ScoreBoard.ScoreComponent.COIN_ACHIEVEMENT_COMPONENT )
            	{
            		coinCrystal.setColor( 1.0f, 1.0f, 1.0f, crystalAlpha );
            		
            		final int pointValue = improvements.get(i).scoreAmount;
            		action.addAction(
            				Actions.run( 
                        		new Runnable()
                        		{
                        			@Override
                        			public void run()
                        			{
                        				pointDescriptionLabel.setText( I18N.__("allCoins") + " +" + I18N.__("points", pointValue) );
                        			}
                    			}
                    		)

            		);
            		activateCrystal(coinCrystal, action);
            		createScoreBubble( pointValue, coinCrystal, action, scoreLabel, 3.0f, 0.0f );
                
            		// Each achievement earned counts one step toward a challenge unlock badge.
            		if( ( mUnlockTarget > 0 ) && mUnlockCounterType == UnlockBadgeType.CHALLENGE )
            		{
                		updateCounter(action);
            		}

            		// Pause after the crystal pop before the special coin count begins.
            		action.addAction( Actions.delay( 0.60f ) );

            		break;
            	}
        	}
        }
    	
        // Animated special coin collection
        if( wasRace || ( previousSpecialCoins < newSpecialCoins ) )
        {
            for( int i = 0; i < improvements.size(); ++ i )
            {
                if( improvements.get(i).component == ScoreBoard.ScoreComponent.SPECIAL_COIN_COMPONENT )
                {
                    if(!wasRace)
                    {
                    	final int pointValue = improvements.get(i).scoreAmount;
                    	// Only the gain over the previous best is shown, e.g. best 1 of 3, now 3,
                    	// gives "+2" and 2 times the per-coin amount.
                    	final int coinCountDiff = newSpecialCoins - previousSpecialCoins;
                    	
                    	action.addAction(
        		    		Actions.run( 
        	        		new Runnable()
        	        		{
        	        			@Override
        	        			public void run()
        	        			{
        	        				pointDescriptionLabel.setText( "+" + I18N.__( newResult.character != GameState.Character.ROOSTER ? "emeralds" : "rubies", coinCountDiff ) + " +" + I18N.__("points", pointValue * coinCountDiff) );
        	        			}
        	    			}
        		    		)
        		    	);
                    	// Short gap so the description appears before the label starts counting.
                    	action.addAction( Actions.delay( 0.15f ) );
                    }
                    
                    coinIndex = i;
                    break;
                }
            }
        }
        
        // Same count-up as for coins, with the same per-step delay rule, using the character's
        // special coin kind and total.
        for( int i = 0; i < newSpecialCoins; ++ i )
        {
            final int coins = i + 1;
            
            final Label specialCoinLabel2 = specialCoinLabel;
            
            action.addAction(
            		Actions.run( 
                		new Runnable()
                		{
                			@Override
                			public void run()
                			{
                				specialCoinLabel2.setText( "" + ( ( newResult.character != GameState.Character.ROOSTER ) ? '\uE009' : '\uE008' ) + " " + coins + " / " + totalSpecialCoins );
                			}
            			}
            		)
            	);
            
            // Only special coins beyond the previous best add points, or every one in a race.
            if( ( coins > previousSpecialCoins ) || wasRace )
            {
            	createScoreBubble(improvements.get(coinIndex).scoreAmount, specialCoinLabel, action, scoreLabel, Math.max(0.25f, 1.0f / newSpecialCoins), 60.0f);
            }
            
            action.addAction( Actions.delay( Math.max(0.25f, 1.0f / newSpecialCoins) * 0.30f ) );
        }
    	
        // Same crystal sequence as for coins, with a 0.15 s lead-in delay and the character's own
        // "all" text.
        if(!wasRace)
        {
	        for( int i = 0; i < improvements.size(); ++ i )
	        {
	            if( improvements.get(i).component == ScoreBoard.ScoreComponent.SPECIAL_COIN_ACHIEVEMENT_COMPONENT )
	            {
	            	specialCoinCrystal.setColor( 1.0f, 1.0f, 1.0f, crystalAlpha );
	            	
	            	// Lead-in pause before the special crystal bonus text.
	            	action.addAction( Actions.delay( 0.15f ) );
	            	
	            	final int pointValue = improvements.get(i).scoreAmount;
	            	
	            	action.addAction(
	            			Actions.run( 
	                    		new Runnable()
	                    		{
	                    			@Override
	                    			public void run()
	                    			{
	                    				final String special = I18N.__( newResult.character != GameState.Character.ROOSTER ? "allEmeralds" : "allRubies" );
	                    				pointDescriptionLabel.setText( special + " +" + I18N.__("points", pointValue) );
	                    			}
	                			}
	                		)
	            	);
	            	activateCrystal(specialCoinCrystal, action);
	            	createScoreBubble( pointValue, specialCoinCrystal, action, scoreLabel, 3.0f, 0.0f );
	                
	            	// Each achievement earned counts one step toward a challenge unlock badge.
	            	if( ( mUnlockTarget > 0 ) && mUnlockCounterType == UnlockBadgeType.CHALLENGE )
	            	{
	            		updateCounter(action);
	            	}
	
	                action.addAction( Actions.delay( 0.6f ) );
	            	
	                break;
	            }
	        }
        }
    	
        // Animated time improvement
        for( int i = 0; i < improvements.size(); ++ i )
        {
            // Time improvement is measured from the faster of the previous best and the target. In
            // a race Long.MAX_VALUE makes the target the baseline. Example: previous 50 s, target
            // 45 s, new 40 s gives 5 s.
            if( improvements.get(i).component == ScoreBoard.ScoreComponent.TIME_COMPONENT )
            {
            	final long lastTime = wasRace ? Long.MAX_VALUE : previousBestResult.elapsedTime;
                final long improvementNs = Math.min(lastTime, mNewScoreBoard.targetTimeNs) - newResult.elapsedTime;
                final int pointValue = improvements.get(i).scoreAmount;

                action.addAction(
                		Actions.run( 
                    		new Runnable()
                    		{
                    			@Override
                    			public void run()
                    			{
                    				String improvedBy = getDiffForTimeLabel(improvementNs);
                    				pointDescriptionLabel.setText( I18N.__("timeImprovedBy", improvedBy ) + " +" + I18N.__("points", pointValue) );
                    			}
                			}
                		)
                	);
                
            	// About ten label steps of 0.03 s each, with a step of at least 1 ns so the loop
            	// always ends. For 5 s the label shows -0, -0.5 … -4.5 s. If the improvement is
            	// zero or negative, no steps are queued.
            	long increment = Math.max( 1, improvementNs / 10 );
            	
            	for( long b = 0; b < improvementNs; b += increment )
                {
                	final long a = b;
                	final Label timeLabel = elapsedTimeLabel;
                	
                	action.addAction(
                		Actions.run( 
                    		new Runnable()
                    		{
                    			@Override
                    			public void run()
                    			{
                    				timeLabel.setText( "-" + Game.timeToString(a) );
                    			}
                			}
                		)
                	);
                	
                	action.addAction( Actions.delay( (float)0.03f ) );
                }
                
                final Label timeLabel = elapsedTimeLabel;
            	
                action.addAction(
            		Actions.run( 
                		new Runnable()
                		{
                			@Override
                			public void run()
                			{
                				// A positive improvement becomes a negative argument here, so the
                				// label ends on "-" plus the time gained.
                				timeLabel.setText( getDiffForTimeLabel(-improvementNs) );
                			}
            			}
            		)
            	);

                // A time bubble uses speed 4 with a 60 dp lift, so it rises slower than the coin
                // bubbles.
                createScoreBubble(improvements.get(i).scoreAmount, elapsedTimeLabel, action, scoreLabel, 4.0f, 60.0f);
                
                // Long pause so the time result can be read before the crystal or badge steps
                // continue.
                action.addAction( Actions.delay( 1.5f ) );
                break;
            }
        }
    	
        // Animated time crystal
        if(!wasRace)
        {
	        // Same crystal sequence as for coins, for beating the target time.
	        for( int i = 0; i < improvements.size(); ++ i )
	        {
	            if( improvements.get(i).component == ScoreBoard.ScoreComponent.TIME_ACHIEVEMENT_COMPONENT )
	            {
	            	timeCrystal.setColor( 1.0f, 1.0f, 1.0f, crystalAlpha );
	            	
	            	action.addAction( Actions.delay( 0.15f ) );
	            	
	            	final long timeBonus = improvements.get(i).scoreAmount;
	
	            	action.addAction(
	            			Actions.run( 
	                    		new Runnable()
	                    		{
	                    			@Override
	                    			public void run()
	                    			{
	                    				pointDescriptionLabel.setText( I18N.__("underTargetTime") + " +" + I18N.__("points", timeBonus) );
	                    			}
	                			}
	                		)
	            		);
	            	activateCrystal(timeCrystal, action);
	            	createScoreBubble( improvements.get(i).scoreAmount, timeCrystal, action, scoreLabel, 4.0f, 0.0f );
	                
	            	if( ( mUnlockTarget > 0 ) && mUnlockCounterType == UnlockBadgeType.CHALLENGE )
	            	{
	            		updateCounter(action);
	            	}
	            	
	                action.addAction( Actions.delay( 0.6f ) );
	            	
	                break;
	            }
	        }
        }
    	
        // A positive mUnlockTarget means showCounter already created mCounterBadgeGroup, which the
        // steps below dereference.
        if( mUnlockTarget > 0 )
        {
            // Update the counter for a race completion if that's the current unlock counter type
            if( mUnlockCounterType == UnlockBadgeType.RACE )
            {
                // A race-type badge ticks once per completion, after any achievement ticks.
                updateCounter(action);
            }
            
            // Check if the unlock target has now been reached
            if( mUnlockTotal >= mUnlockTarget )
            {
            	// The "unlocked" label is added hidden now and positioned just below stage centre.
            	// The queued step slides the results away, centres the badge above the label, and
            	// fades the label in after the 0.6 s slide.
            	mUnlockedLabel = new Label( I18N.__("challengeUnlocked"), skin );
            	mUnlockedLabel.setSize(mUnlockedLabel.getPrefWidth(), mUnlockedLabel.getPrefHeight());
            	mUnlockedLabel.setColor( 1.0f, 1.0f, 1.0f, 0.0f );
            	mUnlockedLabel.setPosition(stage.getWidth() / 2.0f - mUnlockedLabel.getWidth() / 2.0f, stage.getHeight() / 2.0f - mCounterBadgeGroup.getHeight());
            	stage.addActor(mUnlockedLabel);
            	
                action.addAction(
                	Actions.sequence(
                    	Actions.delay( 0.3f ),
                    	Actions.run(
                    		new Runnable()
                    		{
								@Override
								public void run()
								{
								    // close nulls mResultsTable, so this guard skips the slide
								    // once the screen is closing.
								    if( ( mResultsTable != null ) && ( mUnlockedLabel != null ) )
								    {
										if( mResultsInMiddle )
										{
											// Slide off the results to the bottom
											mResultsTable.addAction(Actions.moveTo( mResultsTable.getX(), -mResultsTable.getHeight(), 0.6f, Interpolation.pow2 ) );
										}
										else
										{
											// Slide off the results to the right
											mResultsTable.addAction(Actions.moveTo( stage.getWidth(), mResultsTable.getY(), 0.6f, Interpolation.pow2 ) );
										}
										
										// Final position of the counter badge above "Challenge unlocked"
									    mCounterBadgeGroup.addAction(Actions.moveTo( stage.getWidth() / 2.0f - mCounterBadgeGroup.getWidth() / 2.0f, stage.getHeight() / 2.0f - mCounterBadgeGroup.getHeight() / 2.0f + mUnlockedLabel.getHeight() / 2.0f, 0.6f, Interpolation.pow2 ) );
										
									    mUnlockedLabel.addAction(Actions.sequence(
									    		Actions.delay(0.6f),
									    		Actions.fadeIn(0.15f)
									    		));
								    }
								}
                    		}
                    	)
                	)
                );
            }
            else
            {
                // Target not reached: hide the badge after 0.3 s, then 0.6 s later lift the
                // screenshot block. If addScreenshot has not run yet, it sees the flag and shows
                // the card itself.
                action.addAction(
                        	Actions.sequence(
                            	Actions.delay( 0.3f ),
                            	Actions.run(
                            		new Runnable()
                            		{
    									@Override
    									public void run()
    									{
    										hideCounter();
    									}
                            		}
                            	),
                            	Actions.delay( 0.6f ),
                    			Actions.sequence(
                                		Actions.run(
                                    		new Runnable()
                                    		{
                    							@Override
                    							public void run()
                    							{
                    								mShouldShowScreenshot = true;
                    								showScreenshot();
                    							}
                                    		}
                                		)
                    			)
                        	)
                );
            }
        }

        // The "beat the target time" hint keeps cycling until this character holds that
        // achievement on the new board.
        final boolean showTimeToBeat = !newScoreBoard.hasAchievement( newResult.character, ScoreBoard.Achievement.BEAT_TARGET_TIME );
        
        String timeDesc;
        final String finalDescription;
        
        // A race describes the point change against the previous race score, with a sign in front;
        // it is empty when there was no previous score.
        if( wasRace )
        {
        	if( previousScore == 0 )
        	{
        		timeDesc = "";
        	}
        	else
        	{
        		timeDesc = new StringBuilder()
        				.append( ((newScore - previousScore) > 0) ? "+" : "-" )
        				.append( I18N.__("points", Math.abs( newScore - previousScore ) ) )
        				.toString();
        	}
        }
        else
        {
        	// Outside races it shows either the new record time or the unchanged best time.
        	timeDesc = newResult.elapsedTime < previousBestResult.elapsedTime ?
                	    I18N.__("newRecordTime", Game.timeToString(newResult.elapsedTime)) :
                	    I18N.__("bestTime", Game.timeToString(previousBestResult.elapsedTime));
        }

        finalDescription = timeDesc;
        
        final Label elapsedTimeLabel2 = elapsedTimeLabel;
        
        // Last description step. With the hint it loops forever: 2 s, fade, hint for 7 s, fade,
        // final text for 3 s. Without it the final text is shown once. Either way the time label
        // drops the "-diff" after 5 s and shows the run's time again.
        action.addAction(
    		Actions.run( 
        		new Runnable()
        		{
        			@Override
        			public void run()
        			{
        				if( showTimeToBeat )
        				{
	        		    	pointDescriptionLabel.addAction(
	        	                Actions.forever(
	        	                		Actions.sequence(
	        	                			Actions.delay( 2.0f ),
	        	                			Actions.fadeOut( 0.15f ),
	        	                			Actions.run( 
			        	                	  	new Runnable()
			        	                	    {
	        	                		        	@Override
	        	                		        	public void run()
	        	                		        	{
	        	                		        		pointDescriptionLabel.setText( I18N.__("beatTimeForPoints", Game.timeToString(mNewScoreBoard.targetTimeNs)) );
	        	                		        	}
	        	                		    	}
	        	                		    ),
	        	                			Actions.fadeIn( 0.15f ),
	        	                			Actions.delay( 7.0f ),
	        	                			Actions.fadeOut( 0.15f ),
	        	                			Actions.run( 
		        	                		  	new Runnable()
	        	                		        {
	        	                		        	@Override
	        	                		        	public void run()
	        	                		        	{
	        	                		        		pointDescriptionLabel.setText( finalDescription );
	        	                		        	}
	        	                		    	}
	        	                		    ),
	        	                			Actions.fadeIn( 0.15f ),
	        	                			Actions.delay( 3.0f ) 
	        	                		)
	        	                	)
	        	                );
        				}
        				else
        				{
        					pointDescriptionLabel.addAction(
    	                		Actions.run( 
        	                		new Runnable()
        	                		{
        	                			@Override
        	                			public void run()
        	                			{
        	                				pointDescriptionLabel.setText( finalDescription );
        	                			}
        	                		}
        	                	)
    	                	);
        				}
        				
                		elapsedTimeLabel2.addAction(
                				Actions.sequence(
                					Actions.delay( 5.0f ),
                					Actions.fadeOut( 0.15f ),
                					Actions.run( 
	        	                		new Runnable()
	        	                		{
	        	                			@Override
	        	                			public void run()
	        	                			{	
	        	                				elapsedTimeLabel2.setText( Game.timeToString(newResult.elapsedTime) );
	        	                			}
	        	                		}
	        	                	),
                					Actions.fadeIn( 0.15f )
        		    	        )
        		        );
        			}
            	}
    		)
    	);
        
        final GameState gameState2 = gameState;
        final GameAssetManager assetManager2 = assetManager;
        final SocialManager socialManager2 = socialManager;
        
        // The ScoreLabel is built only for the normal game type, and only once the animation
        // reaches this point.
        if( gameType == GameState.GameType.NORMAL )
        {        			
            action.addAction(
                    Actions.run( 
                		new Runnable() {
                			@Override
                			public void run()
                			{
                				mScoreLabel = new ScoreLabel( stage, skin, gameState2, assetManager2, socialManager2, null );
                			}
                		}
                	)
                );
        }

    	// A higher total makes the score label pulse forever between 0.75 and full alpha once the
    	// sequence finishes; an equal or lower total leaves it dimmed at 0.4.
    	if( previousScore < newScore )
        {
        	scoreLabel.setColor(1.0f, 1.0f, 1.0f, 1.0f);
        	
        	action.addAction(
            		Actions.run( 
              		new Runnable()
	              		{
	              			@Override
	              			public void run()
	              			{
            	        		scoreLabel.addAction(
            	        				Actions.forever(
        	        						Actions.sequence(
        	        							Actions.alpha( 0.75f, 0.075f ),
        	        							Actions.delay( 0.3f ),
        	        							Actions.fadeIn( 0.075f ),
        	        							Actions.delay( 0.3f )
            	                	        )
            	                	    )
        	                	    );
	              			}
	              		}
	              	)
	            );
        }
        else
        {
        	scoreLabel.setColor(1.0f, 1.0f, 1.0f, 0.4f);
        }
        
        // The whole animation lives on the results table, so clearing that table's actions in
        // close cancels every pending step.
        mResultsTable.addAction( action );
        
		// Shared by all buttons created after the retry button. If retry is wider than a third of
		// the stage (e.g. over 300 of 900), every button drops to 0.7 of the skin's font scale.
		float buttonFontScale = 1.0f * skin.getFontScale();
        
		TextButton keyboardFocusButton;
        
        // Retry is offered unless this is the game's final level and a challenge is allowed.
        if( ( !mLevel.isFinalLevelInGame() || !allowChallenge ) )
        {
            final TextButton retryButton = addButton( I18N.__("retry"), new Runnable()
            	{
					@Override
					public void run()
					{
						mListener.retry();
					}
            	}
            );
            
            retryButton.setSize(retryButton.getPrefWidth(), retryButton.getPrefHeight());
            if(retryButton.getWidth() > (stage.getWidth() / 3.0f))
            {
                buttonFontScale = 0.70f * skin.getFontScale();
                retryButton.getLabel().setFontScale(buttonFontScale);
            	retryButton.setSize(retryButton.getPrefWidth(), retryButton.getPrefHeight());
            }
            // Buttons are centred on fixed fractions of the stage width: retry at 1/4, exit at
            // 1/2, and the forward or leaderboard button at 3/4.
            retryButton.setPosition(stage.getWidth() / 4.0f - retryButton.getPrefWidth() / 2.0f, mButtonY);
        }
        
        if(wasRace)
        {
        	if( mSocialManager != null )
        	{
        		// Passing false keeps the screen open when opening the leaderboard. The player is
        		// signed in first if needed, and the leaderboard opens only if sign-in succeeds.
        		final TextButton leaderboardButton = addButton( I18N.__("leaderboard"), new Runnable()
    	    		{
	    				@Override
	    				public void run()
	    				{
	    					if( mSocialManager.isSignedIn() == false )
	    	                {
	    	                    mSocialManager.signIn( new SocialManager.SignInListener()
	    	                        {
										@Override
										public void signInCompleted( boolean success )
										{
						                    if( success == true )
						                    {
						                    	mSocialManager.showRaceLeaderboard( mLevel.world, mCharacter );
						                    }
										}
	    	                        }
	    	                    );
	    	                }
	    	                else
	    	                {
		    					mSocialManager.showRaceLeaderboard( mLevel.world, mCharacter );
	    	                }
	    				}
    	    		},
        			false
	        	);
        		(((ExtendedCrystalDrawable)leaderboardButton.getStyle().up)).continuingHighlightAnimation = true;
        		
                leaderboardButton.getLabel().setFontScale(buttonFontScale);
        	    leaderboardButton.setSize(leaderboardButton.getPrefWidth(), leaderboardButton.getPrefHeight());
        	    leaderboardButton.setPosition(stage.getWidth() * 3.0f / 4.0f - leaderboardButton.getPrefWidth() / 2.0f, mButtonY);
        	}
        	
       		final TextButton exitRaceButton = addButton( I18N.__("exit"), new Runnable()
	    		{
					@Override
					public void run()
					{
    					mListener.canceled();
					}
	    		}
       		);
       		
       		exitRaceButton.getLabel().setFontScale(buttonFontScale);
       		exitRaceButton.setSize(exitRaceButton.getPrefWidth(), exitRaceButton.getPrefHeight());
       		exitRaceButton.setPosition(stage.getWidth() / 2.0f - exitRaceButton.getPrefWidth() / 2.0f, mButtonY);
       		
        	// Keyboard focus goes to the exit button in races.
        	keyboardFocusButton = exitRaceButton;
        }
        else
        {
        	// Special levels offer only a single exit at 3/4 width.
        	if( mLevel.isSpecialLevel() )
        	{
        		final TextButton finishButton = addButton( I18N.__("exit"), new Runnable()
	    			{
						@Override
						public void run()
						{
							mListener.canceled();
						}
	    			}
        		);
        		
        		finishButton.getLabel().setFontScale(buttonFontScale);
        	    finishButton.setSize(finishButton.getPrefWidth(), finishButton.getPrefHeight());
        	    finishButton.setPosition(stage.getWidth() * 3.0f / 4.0f - finishButton.getPrefWidth() / 2.0f, mButtonY);
            
        	    keyboardFocusButton = finishButton;
            }
        	else
        	{
        		// Check if player has completed the last level in the world
        		if( mLevel.isFinalLevelInWorld() )
        		{
            		// The final level in a world offers only Continue, which uses the same
            		// next-level callback.
            		final TextButton continueButton = addButton( I18N.__("continue"), new Runnable()
        	    		{
    						@Override
    						public void run()
    						{
        						mListener.goToNextLevel();
    						}
        	    		}
            		);
            		
            	    continueButton.getLabel().setFontScale(buttonFontScale);
            		continueButton.setSize(continueButton.getPrefWidth(), continueButton.getPrefHeight());
            		continueButton.setPosition(stage.getWidth() * 3.0f / 4.0f - continueButton.getPrefWidth() / 2.0f, mButtonY);
            		
            		keyboardFocusButton = continueButton;
        		}
        		else
        		{
            		final TextButton exitButton = addButton( I18N.__("exit"), new Runnable()
	        	    	{
    						@Override
    						public void run()
    						{
    							mListener.canceled();
    						}
	        	    	}
            		);
            		
            		exitButton.getLabel().setFontScale(buttonFontScale);
                    exitButton.setSize(exitButton.getPrefWidth(), exitButton.getPrefHeight());
                    exitButton.setPosition(stage.getWidth() / 2.0f - exitButton.getPrefWidth() / 2.0f, mButtonY);
                        
                    final TextButton nextLevelButton = addButton( I18N.__("nextLevel"), new Runnable()
    	    			{
    						@Override
    						public void run()
    						{
        						mListener.goToNextLevel();
    						}
    	    			}
                	);
                	
            	    nextLevelButton.getLabel().setFontScale(buttonFontScale);
                	nextLevelButton.setSize(nextLevelButton.getPrefWidth(), nextLevelButton.getPrefHeight());
                	nextLevelButton.setPosition(stage.getWidth() * 3.0f / 4.0f - nextLevelButton.getPrefWidth() / 2.0f, mButtonY);
                	
            		keyboardFocusButton = nextLevelButton;
        		}
        	}
        }
        
        // Gives stage keyboard focus to the chosen button, which is always assigned by one of the
        // branches above.
        stage.setKeyboardFocus( keyboardFocusButton );
        
        mInputListener = new InputListener()
		{
			@Override
			public boolean keyDown(InputEvent event, int keycode)
			{
				// Back or escape closes the screen and reports cancel. mListener is nulled so a
				// repeated key press cannot report it twice.
				if( (keycode == Input.Keys.BACK) || (keycode == Input.Keys.ESCAPE) )
				{
					close();
					
		    		if( mListener != null )
		    		{
		    			mListener.canceled();
		    			mListener = null;
		    		}
			    		
					return true;
				}
				
				return false;
			}
		};
        
        // Progress dots appear only outside races, next to or below the title.
        if(wasRace == false)
        {
            createProgressIndicator(mLevelNameLabel);
        }
        
        mStage.addListener(mInputListener);
        
        // Dims the background to 0.8 alpha over 0.15 s; close fades it out again.
        mSkin.fader().addAction( Actions.alpha( 0.8f, 0.15f ) );
    }
    
    /**
     * Formats the magnitude and adds its sign: -5 s gives "-" followed by the 5 s string, and zero
     * or positive values get "+".
     */
    private String getDiffForTimeLabel(long time)
    {
    	return (time < 0) ? "-" + Game.timeToString(Math.abs(time)) : "+" + Game.timeToString(time);
    }
    
    /**
     * Creates the "+N" label now, hidden and jittered around the target's centre, but queues the
     * score increment and its rise for later. Example: for a 90-wide target the x offset stays
     * within ±15 and the y offset within ±5.6. The position is read now, so the target must
     * already be laid out.
     */
    private void createScoreBubble(final int pointValue, Actor coinCountLabel2, SequenceAction action, final Label scoreLabel2, final float speed, final float lift)
    {
        final Label bubbleLabel = new Label("+" + pointValue, mSkin);

        Vector2 labelPos = coinCountLabel2.localToStageCoordinates(new Vector2());

        bubbleLabel.setAlignment(Align.center, Align.center);
        bubbleLabel.setPosition( labelPos.x + coinCountLabel2.getWidth() / 2.0f - bubbleLabel.getPrefWidth() / 2.0f + ( mRandom.nextFloat() - 0.5f ) * ( coinCountLabel2.getWidth() / 3.0f ),
                labelPos.y + coinCountLabel2.getHeight() / 2.0f - bubbleLabel.getPrefHeight() / 2.0f + ( mRandom.nextFloat() - 0.5f ) * ( coinCountLabel2.getWidth() / 8.0f ) );
        bubbleLabel.setColor( 1.0f, 1.0f, 1.0f, 0.0f );
        
        action.addAction(Actions.run( 
        		new Runnable()
        		{
        			@Override
        			public void run()
        			{
        				// The total grows only when this step fires, so the label always matches
        				// the bubbles shown so far.
        				mCurrentScore += pointValue;
        				
        				scoreLabel2.setText(I18N.__("points", mCurrentScore));
        				
        				// The origin is centred so the 1.2 pop scales about the middle; it settles
        				// over 0.15 * speed seconds, e.g. 0.45 s at speed 3.
        				scoreLabel2.setOrigin( scoreLabel2.getWidth() / 2.0f, scoreLabel2.getHeight() / 2.0f );
            	        scoreLabel2.addAction( Actions.sequence( 
            	                Actions.scaleTo( 1.2f, 1.2f ),
            	                Actions.scaleTo( 1.0f, 1.0f, 0.15f * speed )
            	            ) );
            	        // The bubble becomes visible, rises lift dp over the same duration, then
            	        // fades and removes itself.
            	        bubbleLabel.addAction(
            	                Actions.sequence(
            	                    Actions.alpha( 1.0f ),
            	                    Actions.moveBy( 0.0f, lift * mDisplayDensity, 0.15f * speed, Interpolation.pow2Out ),
            	                    Actions.delay( 0.075f ),
            	                    Actions.fadeOut( 0.075f ),
            	                    Actions.removeActor() 
            	                )
            	            );
        			}
        		}
        	)
        );
        
        // Kept in the list so close can remove bubbles that are still on stage.
        mScoreBubbles.add(bubbleLabel);
        mStage.addActor(bubbleLabel);
    }
    
    /**
     * Adds one dot per level of the world, loading each level's scoreboard to decide between the
     * completed and not-completed image. If the level has no world, the group is created but never
     * added to the stage.
     */
    private void createProgressIndicator(Label titleLabel)
    {
    	mProgressIndicator = new Group();
    	
    	World world = mLevel.world;
        
    	if( world == null )
    		return;
    	
        final float dotPaddingSrc = 24.0f;
        int levelCount = world.levels.size();
        
        // Dots are drawn at a fifth of the display density.
        float scale = mDisplayDensity / 5.0f;
        
        for( int i = 0; i < levelCount; ++ i )
        {
        	World.Level level = world.levels.get(i);
        	
        	level.loadScoreboard();
        	
        	Image indicatorImage;
        	
        	if( level.scoreBoard != null )
        	{
        		indicatorImage = mSkin.createImage( "indicator_completed" );
        	}
        	else
        	{
        		indicatorImage = mSkin.createImage( "indicator_notcompleted" );
        	}
        	
        	// Spacing uses the image's natural width before it is resized below. Example: width 40
        	// at density 2 gives (40 + 24) * 0.4 = 25.6.
        	float dotPadding = ( indicatorImage.getWidth() + dotPaddingSrc ) * scale;
        	
        	indicatorImage.setWidth( indicatorImage.getDrawable().getMinWidth() * scale );
        	indicatorImage.setHeight( indicatorImage.getDrawable().getMinHeight() * scale );
        	
        	indicatorImage.setOrigin( indicatorImage.getWidth() / 2.0f, indicatorImage.getHeight() / 2.0f );
        	
        	final float indicatorX;
        	final float indicatorY;
        	
        	// A title reaching past a quarter of the stage gets the dots below it; a shorter title
        	// gets them to its right with a 24 dp gap.
        	if( titleLabel.getX() + titleLabel.getPrefWidth() > mStage.getWidth() / 4.0f )
        	{
        		indicatorX = titleLabel.getX() + i * dotPadding + 12.0f * scale;
        		indicatorY = titleLabel.getY() - titleLabel.getPrefHeight() / 3.0f;
        	}
        	else
        	{
        		indicatorX = titleLabel.getX() + titleLabel.getPrefWidth() + mDisplayDensity * 24.0f + i * dotPadding + 12.0f * scale;
        		indicatorY = titleLabel.getY() + titleLabel.getPrefHeight() / 2.0f;
        	}
        	
        	if( level.isChallengeLevel() )
        	{
        		// The tints separate challenge, hidden and normal levels. All three start at alpha
        		// 0 and fade in over 0.15 s.
        		indicatorImage.setColor( 0.9137255f, 0.7882353f, 0.29803923f, 0.0f );
        	}
        	else if( level.isHiddenLevel() )
        	{
        		indicatorImage.setColor( 0.0f, 0.0f, 0.0f, 0.0f );
        	}
        	else
        	{
        		indicatorImage.setColor( 1.0f, 1.0f, 1.0f, 0.0f );
        	}
        	
        	indicatorImage.setPosition(indicatorX - indicatorImage.getHeight() / 2.0f, indicatorY - indicatorImage.getHeight() / 2.0f);
        	
        	indicatorImage.addAction( Actions.sequence(
    				Actions.alpha( 0.0f ),
    				Actions.fadeIn( 0.15f )
    			)
    		);
        	
        	// The current level's dot pulses forever between 1.1 and 1.3 scale.
        	if( level.path.equals(mLevel.path) == true )
        	{
        		indicatorImage.addAction(Actions.forever(
        			Actions.sequence(
        					Actions.scaleTo( 1.1f, 1.1f, 0.15f ),
        					Actions.delay( 0.15f ),
        					Actions.scaleTo( 1.3f, 1.3f, 0.15f ),
	                	    Actions.delay( 0.15f )
	                )
	            ));
        	}
        	
        	mProgressIndicator.addActor(indicatorImage);
        }
        
        mStage.addActor(mProgressIndicator);
    }
    
    /**
     * The crystal's parent position is read when this is called. When the queued step runs, the
     * crystal snaps to near-zero scale at its centre, plays the sound, starts the shimmer, then
     * bounces back to full size and alpha. A 0.3 s delay follows in the main sequence.
     */
    private void activateCrystal(final Button crystal, final SequenceAction action)
    {
        final LevelDrawable crystalDrawable = mSkin.levelDrawableFromButton(crystal);
        
        final Vector2 pos = crystal.localToParentCoordinates(new Vector2());

        action.addAction(
    		Actions.run( 
    			new Runnable()
    			{
    				@Override
    				public void run()
    				{
    					crystal.addAction(
        		                Actions.sequence(
        		                    Actions.parallel(
        		                        Actions.scaleTo( 0.001f, 0.001f ),
        		                        Actions.moveTo(pos.x + crystalDrawable.getMinWidth() / 2.0f, pos.y + crystalDrawable.getMinHeight() / 2.0f)
        		                    ),
        		                    Actions.run( 
        		                		new Runnable()
        		                		{
        		                			@Override
        		                			public void run()
        		                			{	
        				                        // Volume is read from preferences (0 to 100, default
        				                        // 100) and mapped onto a 0.7 ceiling, e.g. 50 gives
        				                        // 0.35. Zero skips playback.
        				                        int vol = App.getPreferences().getInteger("soundVolume", 100);
        				                        
        				                        // Play the sound only if it's loaded and not muted
        				                        if( ( mBoomSound != null ) && ( vol > 0 ) )
        				                        {
        						            		float maxVolume = 1.0f * 0.7f;
        							                long soundId = mBoomSound.play();
        							                mBoomSound.setVolume(soundId, (vol / 100.0f) * maxVolume);
        				                        }
        		                                
        				                        crystalDrawable.shimmer = true;
        		                			}
        		                		}
        		                	),
        		                    Actions.sequence(
        		                        Actions.parallel( 
        		                            Actions.alpha( 1.0f, 0.075f ),
        		                            Actions.scaleTo( 1.0f, 1.0f, 0.15f, Interpolation.bounceIn ),
        		                            Actions.moveTo( pos.x, pos.y, 0.15f, Interpolation.bounceIn )
        		                        )
        		                    )
        		                )
        		            );
    				}
		        }
		    )
		);
    	
        action.addAction( Actions.delay( 0.3f ) );
    }
    
    /**
     * The default is to close the results when pressed.
     */
    private TextButton addButton(final String label, final Runnable runnable)
    {
    	return addButton(label, runnable, true);
    }
    
    /**
     * Creates a text button that slides up 64 dp while fading in. It is tracked in mButtons so
     * close and the sharing view can move it.
     */
    private TextButton addButton(final String label, final Runnable runnable, final boolean shouldClose)
    {
    	final TextButton button = new TextButton(label, mSkin);
        button.addListener(
    		new ClickListener()
			{
    			@Override
    			public void clicked (InputEvent event, float x, float y)
    			{
					// Only the first pointer triggers the button; other touches are ignored.
					if( event.getPointer() > 0 )
						return;
					
					if( shouldClose == true )
	    			{
	    				// Listeners are removed before closing so a second tap during the fade-out
	    				// cannot run the callback again. Passing this button lets it fade in
	    				// place.
	    				button.clearListeners();
	    				close(button);
	    			}
	    			
	    			runnable.run();
    			}
			}
	    );
        
        button.addAction(Actions.sequence(
                Actions.alpha(0.0f),
                Actions.moveBy(0.0f, mDisplayDensity * -64.0f),
                Actions.parallel( Actions.fadeIn(0.15f), Actions.moveBy(0.0f, mDisplayDensity * 64.0f, 0.15f) )
            ));

        mButtons.add(button);
        mStage.addActor(button);
        // Skin decoration is applied after the button is on the stage.
        mSkin.decorateButton(button);
        
        return button;
    }
    
    /**
     * Public close with no pressed button, so every navigation button drops away.
     */
    public void close()
    {
    	close(null);
    }
    
    /**
     * Idempotent: the null check on mResultsTable returns at once on a second call. Every element
     * fades and removes itself, the share image is released and its file deleted, the badge is
     * hidden and the key listener is removed.
     */
    private void close(TextButton pressedButton)
    {
        if( mResultsTable == null )
        	return;
    	
    	// Clearing the table's actions stops the remaining animation steps before they can touch
    	// other actors.
    	mResultsTable.clearActions();
        mResultsTable.addAction( 
    		Actions.sequence( 
				Actions.fadeOut( 0.15f ),
				Actions.removeActor() 
			) 
		);
        mResultsTable = null;
        
        if( mUnlockedLabel != null )
        {
        	mUnlockedLabel.addAction(Actions.sequence(
	                Actions.fadeOut(0.15f),
	                Actions.removeActor() 
	            ));
        }
        
        if( mProgressIndicator != null )
        {
        	mProgressIndicator.addAction(Actions.sequence(
                    Actions.fadeOut(0.15f),
                    Actions.removeActor() 
                ));
        }
        
        // Bubbles are removed immediately, without fading.
        for( Actor a : mScoreBubbles )
        {
        	a.remove();
        }
        
        // Each crystal shrinks into its own centre over 0.15 s, mirroring the pop-in.
        for( Button c : mCrystals )
        {
        	final LevelDrawable crystalDrawable = mSkin.levelDrawableFromButton(c);
        	
        	final Vector2 pos = c.localToParentCoordinates(new Vector2());
        	
        	c.addAction(
	        		Actions.sequence( 
	        			Actions.parallel( 
	        				Actions.scaleTo( 0.001F, 0.001F, 0.15f ),
        					Actions.moveTo( pos.x + crystalDrawable.getMinWidth() / 2.0f, pos.y + crystalDrawable.getMinHeight() / 2.0f, 0.15f )
	        			),
        				Actions.removeActor() 
        			)
        	    );
        }
        
        for( TextButton b : mButtons )
        {
        	float deltaY = - 64.0f;
        	
        	// The pressed button fades where it is, while the others also drop 64 dp.
        	if( pressedButton == b )
        	{
        		deltaY = 0.0f;
        	}
        	
        	b.addAction(Actions.sequence(
                    Actions.parallel( Actions.fadeOut( 0.15f ), Actions.moveBy( 0.0f, deltaY * mDisplayDensity, 0.15f) ),
                Actions.removeActor() ));
        }
        
        if(mShareButton != null)
        {
	        mShareButton.addAction(Actions.sequence(
	                Actions.parallel( Actions.fadeOut(0.15f), Actions.moveBy(-64.0f * mDisplayDensity, 0.0f, 0.15f) ),
	                Actions.removeActor()
	            ));
        }
        
        if(mBackButton != null)
        {
	        mBackButton.addAction(Actions.sequence(
	                Actions.parallel( Actions.fadeOut(0.15f), Actions.moveBy(-64.0f * mDisplayDensity, 0.0f, 0.15f) ),
	                Actions.removeActor()
	            ));
	        
	        mBackButton = null;
        }
        
        if(mScoreLabel != null)
        {
        	mScoreLabel.close();
        }
        
        mSkin.fader().addAction( Actions.fadeOut(0.15f) );
        
        if( mLevelNameLabel != null )
        {
        	mLevelNameLabel.addAction( Actions.sequence( 
        			Actions.parallel(
        					Actions.fadeOut( 0.15f ),
        					Actions.moveBy( 0.0f, 64.0f * mDisplayDensity, 0.15f )
        				), 
        			Actions.removeActor() 
        			) 
        		);
        }
        
        // The screenshot card leaves in the direction that fits the layout: up in the centred
        // layout, left in the side layout.
        if(mScreenshotGroup != null)
        {
        	if(mResultsInMiddle)
	        {
	        	mScreenshotGroup.addAction( Actions.sequence( 
	        			Actions.parallel( 
        					Actions.fadeOut( 0.15f ),
        					Actions.moveBy( 0.0f, mScreenshotImage.getHeight(), 0.15f, Interpolation.pow2 ) ),
	        			Actions.removeActor()
	        			) 
	        		);
	        }
	        else
	        {
	        	mScreenshotGroup.addAction( Actions.sequence( 
	        			Actions.parallel( 
	        					Actions.fadeOut( 0.15f ),
	        					Actions.moveBy( -mScreenshotImage.getWidth(), 0.0f, 0.15f, Interpolation.pow2 )
        					),
	        				Actions.removeActor()
	        			) 
	        		);
	        }
        }
        
        // The offscreen capture is disposed and nulled so no share can continue after closing.
        if( mCompositeScreenshot != null )
        {
        	mCompositeScreenshot.dispose();
        	mCompositeScreenshot = null;
        }
        
        if( mCompositeScreenshotFile != null )
        {
        	mCompositeScreenshotFile.delete();
        	mCompositeScreenshotFile = null;
        }

        // The badge is hidden here too, since it sits directly on the stage.
        hideCounter();
        
        mStage.removeListener(mInputListener);
    }
    
    /**
     * Adds a single corner icon button that opens the given address with the platform handler;
     * later calls are ignored while it exists.
     */
    public void addShareButton(final String shareUrl)
    {
    	if( mShareButton != null )
    		return;
        
		// Add button that opens the share URL
        mShareButton = mSkin.createIconButton("button_share",
    		false,
    		mDisplayDensity * 32.0f,
    		new Runnable()
            {
        		@Override
        		public void run()
        		{
        			Gdx.net.openURI(shareUrl);
        		}
        	}
		);
        
        // Placed at the bottom-left margin, shifted 64 dp for each earlier extra button.
        mShareButton.setPosition( mDisplayDensity * ( ( GameSkin.MARGIN_X - 32.0f ) + mExtraButtonCount * 64 ),
    		mDisplayDensity * ( ( GameSkin.MARGIN_X - 32.0f ) ) );
        
        mExtraButtonCount ++;
        
        mShareButton.addAction(Actions.sequence(
            Actions.alpha(0.0f),
            Actions.moveBy(mDisplayDensity * -64.0f, 0.0f),
            Actions.parallel( Actions.fadeIn(0.15f), Actions.moveBy(mDisplayDensity * 64.0f, 0.0f, 0.15f) )
        ));
        
        // Starts transparent; the alpha and slide actions above bring it in from 64 dp to the
        // left.
        mShareButton.setColor(1.0f, 1.0f, 1.0f, 0.0f);
        
        mStage.addActor(mShareButton);
    }

    /**
     * Decides whether a challenge badge is shown. Example with limit 5: current 4, total 5 gives a
     * badge that can be opened; current 2, total 3 gives a badge that counts but can't be opened;
     * current 5 or more, or current equal to total, gives no badge (target 0).
     */
    private void initializeUnlockCounter(World.Level level, boolean allowChallenge, int currentUnlocks, int totalUnlocks)
    {
        int challengeUnlockLimit = level.world.getChallengeLevelUnlockLimit();
        
        // The first clause catches the run that crosses the limit. The second shows progress while
        // still below it.
        boolean showChallengeUnlocks = ( ( ( currentUnlocks < challengeUnlockLimit ) && ( totalUnlocks >= challengeUnlockLimit ) ) ||
            				( ( currentUnlocks < totalUnlocks ) && ( currentUnlocks < challengeUnlockLimit ) ) );
        
        if(showChallengeUnlocks == true)
        {
            mUnlockCounterType = UnlockBadgeType.CHALLENGE;
            mUnlockTarget = challengeUnlockLimit;
            mUnlockCurrent = currentUnlocks;
            mUnlockTotal = totalUnlocks;
            
            // Show challenge progress; the badge can be opened once the limit is reached
            showCounter( totalUnlocks >= challengeUnlockLimit );
        }
        else
        {
            mUnlockTarget = 0;
        }
    }
    
    /**
     * Builds the badge only once: a count label over a 45 degree rotated crystal background, with
     * a type glyph above. It is made tappable only when canOpen is true or the unlockEverything
     * preference is set.
     */
    private void showCounter(boolean canOpen)
    {
        if(mCounterBadgeGroup == null)
        {
            mUnlockCounterLabel = new Label( "", mSkin );
            mUnlockCounterLabel.setText(mUnlockCurrent + "/" + mUnlockTarget);
            mUnlockCounterLabel.setOrigin(mUnlockCounterLabel.getPrefHeight() / 2.0f, mUnlockCounterLabel.getPrefWidth() / 2.0f);
            mUnlockCounterLabel.setSize(mUnlockCounterLabel.getPrefWidth(), mUnlockCounterLabel.getPrefHeight());
            
            mCounterBadgeGroup = new Group();
            
            Table levelBadgeTable = new Table(mSkin);
            
            final ExtendedCrystalDrawable levelBadgeDrawable = mSkin.decorateLevelBadge(levelBadgeTable);
            
            // Minimum badge size is 82 dp times 1.2 on tablets (98.4) or 0.96 on phones (78.7),
            // grown to the table's preferred size if that is larger.
            float sizeFactor = PlatformUtil.getInstance().isTabletDevice() ? 1.2f : 0.96f;
            float minSize = 82.0f * sizeFactor;
            levelBadgeTable.setSize( Math.max( mDisplayDensity * minSize, levelBadgeTable.getPrefWidth() ), Math.max( mDisplayDensity * minSize, levelBadgeTable.getPrefHeight() ) );
            // Transform is enabled so the 45 degree rotation applies to the table's background.
            levelBadgeTable.setTransform(true);
            levelBadgeTable.setOrigin(levelBadgeTable.getWidth() / 2.0f, levelBadgeTable.getHeight() / 2.0f);
            
            mCounterBadgeGroup.addActor(levelBadgeTable);
            mUnlockCounterLabel.setPosition(levelBadgeTable.getWidth() / 2.0f - mUnlockCounterLabel.getPrefWidth() / 2.0f, levelBadgeTable.getHeight() / 2.0f - mUnlockCounterLabel.getPrefHeight() / 2.0f);
            mCounterBadgeGroup.addActor(mUnlockCounterLabel);
        
            Label counterDescLabel;
        
            if( mUnlockCounterType == UnlockBadgeType.RACE )
            {
                counterDescLabel = new Label( "\uE00E", mSkin );
            }
            else
            {
                if( mCharacter == GameState.Character.ROOSTER )
                {
                    counterDescLabel = new Label( "\uE005", mSkin );
                }
                else
                {
                    counterDescLabel = new Label( "\uE006", mSkin );
                }
            }
        
            counterDescLabel.setFontScale( mSkin.getFontScale() * 0.7f );
            counterDescLabel.setSize( counterDescLabel.getPrefWidth(), counterDescLabel.getPrefHeight() );
            counterDescLabel.setOrigin( counterDescLabel.getPrefWidth() / 2.0f, counterDescLabel.getPrefHeight() / 2.0f );
            counterDescLabel.setAlignment(Align.center);
            counterDescLabel.setPosition( levelBadgeTable.getWidth() / 2.0f - counterDescLabel.getPrefWidth() / 2.0f, mUnlockCounterLabel.getY() +  mUnlockCounterLabel.getHeight() * 0.80f );
            
            mCounterBadgeGroup.addActor(counterDescLabel);
            
            // Rotate the badge background
            levelBadgeTable.setRotation( 45.0f );
            
            if(canOpen || App.getPreferences().getBoolean("unlockEverything"))
            {
                // Add listener to open unlocked levels
                final ClickListener clickListener = new ClickListener()
        			{
                	    @Override
                	    public void clicked( InputEvent event, float x, float y )
                	    {
                            // A tap clears the badge's listeners first so it fires only once,
                            // tells the drawable, closes the results, then goes to the challenge
                            // level or reports cancel, depending on the badge type.
                            if( event.getPointer() > 0 )
                        		return;
                            
                            mCounterBadgeGroup.clearListeners();
                            
                            levelBadgeDrawable.onClicked( x, y );
                            
    		                close(null);
	                    
    		                if( mListener != null )
    		                {
    		                	if( mUnlockCounterType == UnlockBadgeType.CHALLENGE )
    		                    {
    		                        mListener.goToChallengeLevel();
    		                    }
    		                	else
                                {
                                    mListener.canceled();
                                }
    		                }
                	    }
        			};
                
                mCounterBadgeGroup.setTouchable(Touchable.enabled);
                mCounterBadgeGroup.addListener(clickListener);
        		
        		levelBadgeDrawable.setClickListener(clickListener);
            }
            
            mCounterBadgeGroup.setSize(levelBadgeTable.getWidth(), levelBadgeTable.getHeight());
            mCounterBadgeGroup.setOrigin(mCounterBadgeGroup.getWidth() / 2.0f, mCounterBadgeGroup.getHeight() / 2.0f);
            
            // In the centred layout the badge sits top-centre, 16 dp below the edge; otherwise it
            // is centred in the left quarter where the screenshot would go.
            if(mResultsInMiddle == true)
            {
            	mCounterBadgeGroup.setPosition(mStage.getWidth() / 2.0f - mCounterBadgeGroup.getWidth() / 2.0f, mStage.getHeight() - mCounterBadgeGroup.getHeight() - mDisplayDensity * 16.0f);
            }
            else
            {
            	mCounterBadgeGroup.setPosition(mStage.getWidth() / 4.0f - mCounterBadgeGroup.getWidth() / 2.0f, mStage.getHeight() / 2.0f - mCounterBadgeGroup.getHeight() / 2.0f); 
            }
            
            mStage.addActor(mCounterBadgeGroup);
        }
    }
    
    /**
     * The increment happens now, at queue time, so repeated calls stack up correctly. The
     * displayed value is clamped, e.g. target 5 and current 4 with two calls shows 5/5 both times.
     */
    private void updateCounter(SequenceAction action)
    {
        final int current = Math.min( mUnlockTarget, ++ mUnlockCurrent );

        action.addAction(Actions.run( 
    		new Runnable()
    		{
    			@Override
    			public void run()
    			{
                    mUnlockCounterLabel.setText( current + "/" + mUnlockTarget );
                    mUnlockCounterLabel.setAlignment(Align.center, Align.center);
                    mUnlockCounterLabel.setOrigin(mUnlockCounterLabel.getPrefHeight() / 2.0f, mUnlockCounterLabel.getPrefWidth() / 2.0f);
    			}
    		}
    	));
    }
    
    /**
     * Fades the badge out and nulls the field so later calls, such as the one in close, do
     * nothing.
     */
    private void hideCounter()
    {
        if(mCounterBadgeGroup != null)
        {
            mCounterBadgeGroup.addAction(Actions.sequence(
                    Actions.fadeOut(0.15f),
                    Actions.removeActor() 
                ));
                
                mCounterBadgeGroup = null;
        }
    }
    
    /**
     * addScreenshot places the group two stage widths to the left. This moves it back by the same
     * amount and fades it in, so it must not run twice for the same group.
     */
    private void showScreenshot()
    {
    	if( ( mScreenshotGroup != null ) && mShouldShowScreenshot )
    	{
            mScreenshotGroup.addAction(Actions.sequence(
                Actions.moveBy(mStage.getWidth() * 2.0f, 0.0f),
                Actions.fadeIn(0.15f, Interpolation.pow2)
                ) );
    	}
    }
    
    /**
     * Builds the card only once: the scaled screenshot, a black gradient strip a quarter as tall,
     * share icons along the bottom, and a caption. The overlay group is built here but attached
     * only when the sharing view opens, and it is drawn into the shared image.
     */
    public void addScreenshot(final Screenshot theScreenshot)
    {
    	if( mScreenshotGroup != null )
    		return;
    	
    	mScreenshotGroup = new Group();
    	mScreenshotGroup.setColor(1.0f, 1.0f, 1.0f, 0.0f);
    	mStage.addActor(mScreenshotGroup);
    	
    	mScreenshotImage = new Image( theScreenshot.screenshotTexture() );
        
        float x;
        float y;
        
        float scaleX;
        
        if( mResultsInMiddle )
        {
        	// Example in the centred layout: stage 720 high with a 1280x720 image gives height 120
        	// and width 120 / 0.5625, about 213.
        	float height = mStage.getHeight() / 6.0f;
        	scaleX = height / ( mScreenshotImage.getHeight() / mScreenshotImage.getWidth() );
        	
        	mScreenshotImage.setHeight( height );
        	mScreenshotImage.setWidth( scaleX );
        	
        	x = mStage.getWidth() / 2.0f - mScreenshotImage.getWidth() / 2.0f;
        	y = mStage.getHeight() - mScreenshotImage.getHeight();
        	y -= mDisplayDensity * 16.0f;
        }
        else
        {
	        // Example in the side layout: stage 1280 wide gives width 320, and an aspect of 0.5625
	        // gives height 180.
	        scaleX = mStage.getWidth() / 4.0f;

	        mScreenshotImage.setHeight( ( mScreenshotImage.getHeight() / mScreenshotImage.getWidth() ) * scaleX );
	        mScreenshotImage.setWidth( scaleX );
	        
	        x = mStage.getWidth() / 4.0f - mScreenshotImage.getWidth() / 2.0f;
	        y = mStage.getHeight() / 2.0f;
	        y -= mScreenshotImage.getHeight() / 2.0f;
        }
        
        // Ratio of displayed width to texture width, e.g. 320 / 1280 = 0.25. Overlay sizes use it
        // so they scale with the card.
        float scale = scaleX / mScreenshotImage.getDrawable().getMinWidth();
        
        // Negative y scale about the centre shows the texture upside down relative to its stored
        // rows.
        mScreenshotImage.setScaleY(-1.0f);
        mScreenshotImage.setOrigin(mScreenshotImage.getWidth() / 2.0f, mScreenshotImage.getHeight() / 2.0f);
        mScreenshotGroup.addActor( mScreenshotImage );
        
        // Kept far offscreen and transparent until showScreenshot brings it in.
        mScreenshotGroup.setPosition(x - mStage.getWidth() * 2.0f, y);
        mScreenshotGroup.setRotation(mResultsInMiddle ? 5.0f : 11.0f);
        
        mScreenshotGradient = new GradientActor();
        
        mScreenshotGradient.setSize(mScreenshotImage.getWidth(), mScreenshotImage.getHeight() / 4.0f);
        mScreenshotGradient.setColor(0.0f, 0.0f, 0.0f, 1.0f);
        
        mScreenshotGroup.addActor(mScreenshotGradient);
    	
        ShareSupport shareSupport = PlatformUtil.getInstance().getShareSupport();
        
        Map< ShareSupport.AppType, String > drawables = new HashMap< ShareSupport.AppType, String >();
        
        drawables.put( ShareSupport.AppType.FACEBOOK, "fb_logo" );
        drawables.put( ShareSupport.AppType.WHATSAPP, "whatsapp_logo" );
        drawables.put( ShareSupport.AppType.TWITTER, "twitter_logo" );
        
        if(Gdx.app.getType() == Application.ApplicationType.iOS)
        {
            // The null key stands for the generic system share, with a different icon on iOS.
            drawables.put( null, "share_ios" );
        }
        else
        {
            drawables.put( null, "share_android" );
        }
        
        // The order of this array is the left-to-right order of the icons.
        ShareSupport.AppType[] shareTypes = new ShareSupport.AppType[] { ShareSupport.AppType.FACEBOOK, ShareSupport.AppType.WHATSAPP, ShareSupport.AppType.TWITTER, null };
        
        final float buttonScale = mDisplayDensity / ( mResultsInMiddle ? 8.0f : 6.0f );
        
        float buttonX = 0.0f;
        
        for( int i = 0; i < shareTypes.length; ++ i )
        {
            final ShareSupport.AppType shareType = shareTypes[i];
            
            // With no touch support no icon is added. A specific app icon is also skipped when
            // there is no share support or that app is not supported.
            if( ( !PlatformUtil.getInstance().supportsTouch() ) || ( ( shareType != null ) && ( shareSupport == null || shareSupport.supports( shareType ) == false ) ) )
            {
            	continue;
            }
            
            Button button = mSkin.createIconButton(drawables.get(shareType),
                    false,
                    0.0f,
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The first tap on an icon only opens the enlarged view; a tap while
                            // it is open shares to that target.
                            if( mShowingSharingScreen == false )
                            {
                                toggleSharingScreen();
                            }
                            else
                            {
                                shareScreenshot( shareType );
                            }
                        }
                    },
                    buttonScale
                );
            
            button.setX(buttonX);
            
    		// Each icon overlaps its neighbour by one unit.
    		buttonX += button.getWidth() - 1.0f;
    		
            mScreenshotGroup.addActor(button);
            mShareButtons.add(button);
        }
        
        mShareLabel = new Label( I18N.__( "shareResult" ), mSkin );
        
        if( !PlatformUtil.getInstance().supportsTouch() )
        {
            mShareLabel.setVisible( false );
        }
        
        mShareLabel.setFontScale( mSkin.getFontScale() * 0.5f );
        mShareLabel.setPosition( 0.0f, -32.0f * mDisplayDensity );
        mShareLabel.setWidth( mScreenshotImage.getWidth() );
        mShareLabel.setAlignment( Align.center );
        mShareLabel.setRotation( mScreenshotImage.getRotation() );
        
        mShareLabel.setTouchable(Touchable.disabled);
        
        mScreenshotGroup.addActor( mShareLabel );
        
        mScreenshotOverlayGroup = new Group();
        
        float overlayScale = scale;
        float overlayPadding = 16.0f * overlayScale;
        
        // A race card shows the world name after a glyph; otherwise it shows the level name.
        String levelName = ( mWasRace == true ) ? "\uE00F " + mLevel.world.name : mLevel.name;
        
        Label levelNameLabel = new Label( levelName, mSkin );
        float levelNameHeight = 24.0f * overlayScale;
        
    	float scaleMultiplier;
    	float xHeight = levelNameLabel.getStyle().font.getXHeight();
		    	
    	// The font is scaled so its x-height equals 24 * overlayScale, e.g. 6 units at scale 0.25
    	// with an x-height of 12 gives 0.5. The title then uses 0.7 of that.
    	scaleMultiplier = 1.0f * ( levelNameHeight / xHeight );
    	
    	levelNameLabel.setFontScale( scaleMultiplier * 0.7f );
    	levelNameLabel.setPosition( overlayPadding, mScreenshotImage.getHeight() - levelNameHeight - levelNameLabel.getHeight() / 2.0f );
        
        mScreenshotOverlayGroup.addActor( levelNameLabel );
        
        ScoreBoard.Result bestResult = mNewScoreBoard.getFastestResult(mCharacter);
        
        // The card shows the new board's total, matching the score logic in the constructor.
        int score = mWasRace ? mNewScoreBoard.totalScoreForResult(bestResult) : mNewScoreBoard.computeTotalScoreForCharacter(mCharacter);
        
        String trophies = "";
        
        // Trophy glyphs are added only outside races, one for each achievement the character holds
        // on the new board.
        if( mWasRace == false )
        {
            if(mNewScoreBoard.hasAchievement( mCharacter, ScoreBoard.Achievement.COLLECTED_ALL_COINS ) == true )
            {
                trophies += "\uE000";
            }
            
            if( mNewScoreBoard.hasAchievement( mCharacter, ScoreBoard.Achievement.COLLECTED_ALL_SPECIAL_COINS ) == true )
            {
                trophies += ( mCharacter != GameState.Character.ROOSTER ) ? '\uE002' : '\uE001';
            }
            
            if( mNewScoreBoard.hasAchievement( mCharacter, ScoreBoard.Achievement.BEAT_TARGET_TIME ) == true )
            {
                trophies += "\uE003";
            }
        }
        
        Label scoreLabel = new Label( I18N.__("points", score), mSkin );
        
        // The fastest result may be null, in which case the time is left off.
        if(bestResult != null)
        {
            scoreLabel.setText(scoreLabel.getText() + ", " + Game.timeToString(bestResult.elapsedTime) + " s");
        }
         
        scoreLabel.setWidth( mScreenshotImage.getWidth() );
        scoreLabel.setAlignment( Align.center );

        scoreLabel.setFontScale( scaleMultiplier );
        
        // Score and trophy lines sit 36 and 96 scaled units above the card's bottom.
        scoreLabel.setPosition( overlayPadding, 36.0f * overlayScale - scoreLabel.getHeight() / 2.0f );
        
        scoreLabel.setTouchable(Touchable.disabled);
        
        mScreenshotOverlayGroup.addActor( scoreLabel );
        
        Label trophyLabel = new Label( trophies, mSkin );
        trophyLabel.setWidth( mScreenshotImage.getWidth() );
        trophyLabel.setAlignment( Align.center );
        
        trophyLabel.setFontScale( scaleMultiplier );
        
        trophyLabel.setPosition( overlayPadding, 96.0f * overlayScale - trophyLabel.getHeight() / 2.0f );
        
        trophyLabel.setTouchable(Touchable.disabled);
        
        mScreenshotOverlayGroup.addActor( trophyLabel );
        
        Image logoImage = new Image( mSkin.uiTextureAtlas().findRegion("menu_logo") );
        
        // The logo is a third of the card's width, kept in proportion, in the top-right corner
        // inside the padding.
        float logoWidth = mScreenshotImage.getWidth() / 3.0f;
        
        logoImage.setHeight(logoImage.getHeight() * logoWidth / logoImage.getWidth());
        logoImage.setWidth(logoWidth);
        
        logoImage.setPosition(	mScreenshotImage.getWidth() - logoImage.getWidth() - overlayPadding, 
    							mScreenshotImage.getHeight() - logoImage.getHeight() - overlayPadding );
        
        mScreenshotOverlayGroup.addActor( logoImage );
        
        // Add sharing screen listener
        mScreenshotImage.addListener(
    		new ClickListener()
            {
                @Override
                public void clicked (InputEvent event, float x, float y)
                {
                    // Only the first pointer toggles the view.
                    if (event.getPointer() > 0)
                        return;
                    
                    toggleSharingScreen();
                }
            }
        );
        
        // If a badge is still showing, the deferred step at the end of the unlock animation calls
        // showScreenshot later.
        if( mShouldShowScreenshot )
        {
            showScreenshot();
        }
    }
    
    /**
     * Opening enlarges and centres the card without rotation, moves the results and navigation
     * buttons off-screen, spreads the share icons under the card, fades in the overlay and adds a
     * back button. Closing puts everything back to its resting layout. The flag flips only at the
     * end of each branch.
     */
    private void toggleSharingScreen()
    {
    	if( mShowingSharingScreen == false )
    	{
    		float deltaScale;
    	    
    		if( mResultsInMiddle )
    		{
    			// Centred layout: the card grows to half the stage height, e.g. 360 / 120 = 3. The
    			// side layout uses a fixed 1.5.
    			deltaScale = ( mStage.getHeight() / 2.0f ) / mScreenshotImage.getHeight();
    		}
    		else
    		{
    			deltaScale = 1.5f;
    		}
    		
    		mScreenshotGroup.addAction( Actions.parallel( 
				Actions.moveTo( 
					mStage.getWidth() / 2.0f - mScreenshotImage.getWidth() * deltaScale / 2.0f, 
					mStage.getHeight() / 2.0f - mScreenshotImage.getHeight() * deltaScale / 2.0f, 
					0.30f, 
					Interpolation.pow2 ), 
				Actions.rotateTo( 0.0f, 0.30f, Interpolation.pow2 ), 
				Actions.scaleTo( deltaScale, deltaScale, 0.30f, Interpolation.pow2 ) )
	    	);
	    		    		
    		if( mResultsInMiddle )
    		{
    			mResultsTable.addAction( Actions.moveTo( mResultsTable.getX(), -mResultsTable.getHeight(), 0.30f, Interpolation.pow2 ) );
    		}
    		else
    		{
    			mResultsTable.addAction( Actions.moveTo( mStage.getWidth(), mResultsTable.getY(), 0.30f, Interpolation.pow2 ) );
    		}
    		
    		for(Button b : mButtons)
    		{
    			b.addAction( Actions.parallel( 
					Actions.moveTo( b.getX(), -mStage.getHeight() / 4.0f, 0.30f, Interpolation.pow2 ) ) );
        	}
    		
    		float newButtonX = 0.0f;
    		
    		// Each icon is centred in an equal slot, e.g. a 320-wide card with 4 icons gives
    		// 80-wide slots.
    		float shareButtonSpacing = mScreenshotImage.getWidth() / mShareButtons.size();
    		
    		for(Button b : mShareButtons)
    		{
    			b.addAction( Actions.parallel( 
					Actions.moveTo( newButtonX + shareButtonSpacing / 2.0f - b.getWidth() / 2.0f, -b.getHeight() * ( mResultsInMiddle ? 1.0f : 1.3f ) - 4.0f * mDisplayDensity, 0.30f, Interpolation.pow2 ),
					Actions.scaleTo( mResultsInMiddle ? 1.0f : 1.3f, mResultsInMiddle ? 1.0f : 1.3f, 0.30f, Interpolation.pow2 ) ) );
    			
    			newButtonX += shareButtonSpacing;
        	}
    		
    		mShareLabel.addAction(Actions.fadeOut( 0.15f));
    		
    		// The overlay is shown only in this view; shareScreenshot draws its children into the
    		// shared image.
    		mScreenshotGroup.addActor( mScreenshotOverlayGroup );
    		
            mScreenshotOverlayGroup.setColor(1.0f, 1.0f, 1.0f, 0.0f);
            mScreenshotOverlayGroup.addAction( Actions.fadeIn( 0.30f ) );
    		
            // The back button shares the bottom-left margin slot used by addShareButton.
            mBackButton = mSkin.createBackButton(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        toggleSharingScreen();
                    }
                }
            );
        
            mBackButton.setPosition( 
        		( GameSkin.MARGIN_X - 32.0f ) * mDisplayDensity,
        		( GameSkin.MARGIN_X - 32.0f ) * mDisplayDensity );
            
            mStage.addActor(mBackButton);
    		    		
    		mShowingSharingScreen = true;
    	}
    	else
    	{
    		float newX;
    		float newY;
    		
    		if( mResultsInMiddle )
    		{
    			// Returns the card to exactly the position and tilt addScreenshot gave it.
    			newX = mStage.getWidth() / 2.0f - mScreenshotImage.getWidth() / 2.0f;
    			newY = mStage.getHeight() - mScreenshotImage.getHeight();
    			newY -= mDisplayDensity * 16.0f;
    		}
    		else
    		{
    			newX = mStage.getWidth() / 4.0f - mScreenshotImage.getWidth() / 2.0f;
    			newY = mStage.getHeight() / 2.0f;
    			newY -= mScreenshotImage.getHeight() / 2.0f;
    		}
    		
    		mScreenshotGroup.addAction( Actions.parallel( 
					Actions.moveTo( newX, newY, 0.30f, Interpolation.pow2 ), 
					Actions.rotateTo( mResultsInMiddle ? 5.0f : 11.0f, 0.30f, Interpolation.pow2 ),
					Actions.scaleTo( 1.0f, 1.0f, 0.30f, Interpolation.pow2 ) 	)
		    	);
    		
    		mResultsTable.addAction(Actions.moveTo( 
				( mResultsInMiddle ? 0.5f : 0.7f ) * mStage.getWidth() - mResultsTable.getWidth() / 2.0f, 
				mStage.getHeight() / 2.0f - mResultsTable.getHeight() / 2.0f, 
				0.30f, 
				Interpolation.pow2 ) );
    		
    		for(Button b : mButtons)
    		{
    			b.addAction(Actions.moveTo(b.getX(), mButtonY, 0.30f, Interpolation.pow2 ));
    		}
    		
    		float newButtonX = 0.0f;
    		
    		for(Actor b : mShareButtons)
    		{
    			b.addAction( Actions.parallel( 
					Actions.moveTo( newButtonX, 0.0f, 0.30f, Interpolation.pow2 ),
					Actions.scaleTo( 1.0f, 1.0f, 0.30f, Interpolation.pow2 ) ) );
    			
    			// Icons go back to the tight row with the one-unit overlap.
    			newButtonX += b.getWidth() - 1.0f;
        	}
    		
    		mShareLabel.addAction(Actions.fadeIn(0.30f));
            
            mScreenshotOverlayGroup.addAction(Actions.sequence(
                Actions.fadeOut(0.15f),
                Actions.removeActor() ) );
            
            if(mBackButton != null)
            {
    	        mBackButton.addAction(Actions.sequence(
    	                Actions.parallel( Actions.fadeOut(0.15f), Actions.moveBy(-64.0f * mDisplayDensity, 0.0f, 0.15f) ),
    	                Actions.removeActor()
    	            ));
    	        
    	        mBackButton = null;
            }

    		mShowingSharingScreen = false;
    	}
    }
    
    /**
     * Renders the card's image, gradient and overlay into an offscreen Screenshot at the texture's
     * size, saves it, then hands the file to the platform share. A share in progress makes new
     * calls return at once.
     */
    private void shareScreenshot(final ShareSupport.AppType shareType)
    {
    	if( mCompositeScreenshot != null )
    		return;
    	
    	final int width = (int)mScreenshotImage.getDrawable().getMinWidth(); 
    	final int height = (int)mScreenshotImage.getDrawable().getMinHeight();
    	
    	mCompositeScreenshot = new Screenshot( mAssetManager, width, height );

    	try
        {
    		mCompositeScreenshot.beginTakingScreenshot();
    		
            Camera camera = new OrthographicCamera( width, height );
            // Centring the camera on half the size maps the capture's bottom-left corner to the
            // origin.
            camera.position.set( width / 2, height / 2, 0 );
            camera.update();
            
            // Screenshot image
            Batch batch = mStage.getBatch();
            
            // The batch transform is reset and then scaled by texture width over displayed width,
            // so actors laid out in display units fill the capture, e.g. 1280 / 320 = 4.
            batch.getTransformMatrix().idt();
            float ratio = ( ( float )width ) / mScreenshotImage.getWidth();
            batch.getTransformMatrix().scale( ratio, ratio, 1.0f );
            batch.setProjectionMatrix( camera.combined );
            
            batch.begin();

            mScreenshotImage.draw(batch, 1.0f);
            mScreenshotGradient.draw(batch, 1.0f);
            
            for( Actor actor : mScreenshotOverlayGroup.getChildren() )
            {
	            actor.draw( batch, 1.0f );
            }
            
            batch.end();
        }
        finally
        {
            // finally ends the capture even if drawing throws, so the offscreen target is not left
            // bound.
            mCompositeScreenshot.endTakingScreenshot();
        }
    	
    	mCompositeScreenshot.save(
    		new Screenshot.Listener()
            {
				@Override
				public void noPermissions()
				{
					// Without storage permission the capture is dropped and the view closes, so a
					// later tap can try again.
					if( mCompositeScreenshot != null )
				    {
				        mCompositeScreenshot.dispose();
				        mCompositeScreenshot = null;
				    }
					
					toggleSharingScreen();
				}
    			
    			@Override
                public void saved(FileHandle file)
                {
                    ShareSupport shareSupport = PlatformUtil.getInstance().getShareSupport();
                    
                    // With no share support the file is kept for deletion on close, the capture is
                    // released and the view returns to the card.
                    if(shareSupport == null)
                    {
                        mCompositeScreenshotFile = file;
                        
                        if( mCompositeScreenshot != null )
                        {
                            mCompositeScreenshot.dispose();
                            mCompositeScreenshot = null;
                        }
                        
                        toggleSharingScreen();
                    	return;
                    }
                    
                    String filePath = file.path();
                    
                    String levelPath0 = mLevel.path;
                    
                    if( mWasRace == true)
                    {
                        // A race shares the path of the race's first level instead of the current
                        // level.
                        levelPath0 = mLevel.world.getCurrentRace().levels.get(0).path;
                    }
                    
                    // Keys come from the level path: for "p/q_r" the level key is "p/q"
                    // (everything before the first underscore) and the world key is "q". A path
                    // without a slash makes the second split throw.
                    String levelKey = levelPath0.split("[_]", 2)[0];
                    String worldKey = levelPath0.split("[/]", 2)[1].split("[_]", 2)[0];

                    String shareUrl;
                    
                    if(mWasRace == true)
                    {
                        shareUrl = "http://quickgame.example/race/" + levelKey + "/" + worldKey;
                    }
                    else
                    {
                        shareUrl = "http://quickgame.example/play/" + levelKey + "/" + worldKey;
                    }

                    // The null type uses the generic share with a title; a specific app gets a
                    // targeted share.
                    if(shareType == null)
                    {
	            		shareSupport.share(
	        					I18N.__("shareText", shareUrl),
	        					I18N.__("shareResult"),
	        					filePath);
                    }
                    else
                    {
	            		shareSupport.shareTo(
	                			shareType,
	        					I18N.__("shareText", shareUrl),
	        					filePath);
                    }
            		
                    // The file is kept so close can delete it. Releasing the capture then allows a
                    // new share.
                    mCompositeScreenshotFile = file;
                    
            		if( mCompositeScreenshot != null )
	            	{
	            		mCompositeScreenshot.dispose();
	            		mCompositeScreenshot = null;
	            	}
            		
            		toggleSharingScreen();
                }
            }
        );
    }

	/**
	 * Receives the player's choice. Retry, next level and challenge come from buttons and the
	 * badge. Cancel comes from the exit buttons, the back key and a race-type badge.
	 */
	public static interface Listener
	{
		void retry();
    
		void canceled();
    	
		void goToNextLevel();

        void goToChallengeLevel();
	}
}
