/*
 * Keeps a points label at the top right of the UI stage, plus a social button when a SocialManager
 * is given. recomputeScore works out the score on the asset loader thread and then posts create to
 * the render thread. It prefers the fox's result on the last level of the current world's race
 * scoreboard and otherwise uses the locally computed total. create replaces any existing actors
 * through close. The mClosed flag lets an external close stop a score still being computed from
 * putting the label back, and setCurrentWorld recomputes the score for a new world.
 */
package com.zallalia.fastlikeafox.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Align;
import com.zallalia.fastlikeafox.GameState;
import com.zallalia.fastlikeafox.ScoreBoard;
import com.zallalia.fastlikeafox.SocialManager;
import com.zallalia.fastlikeafox.World;
import com.zallalia.fastlikeafox.resources.GameAssetManager;
import com.zallalia.fastlikeafox.resources.I18N;

/**
 * A label that shows the player's score, top right of screen.
 */
public class ScoreLabel {

  private Stage mUiStage;
  private GameSkin mSkin;
  Label mScoreLabel;
  Button mSocialButton;
  float mDisplayDensity;
  boolean mClosed;
  GameState mGameState;
  SocialManager mSocialManager;
  GameAssetManager mAssetManager;
  World mCurrentWorld = null;

  public ScoreLabel(Stage uiStage, GameSkin skin, GameState gameState,
      final GameAssetManager assetManager, SocialManager socialManager, World initialWorld) {
    mUiStage = uiStage;
    mSkin = skin;
    mDisplayDensity = Gdx.graphics.getDensity();
    mGameState = gameState;
    mSocialManager = socialManager;
    mAssetManager = assetManager;
    mCurrentWorld = initialWorld;
    recomputeScore();
  }

  private void recomputeScore() {
    // first, compute score from top results
    final World world = mCurrentWorld;
    // The world is captured in a local before the work moves to the loader thread, so the thread
    // uses the world current at call time even if setCurrentWorld changes the field meanwhile.
    mAssetManager.runOnLoaderThread(new Runnable() {
      @Override
      public void run() {
        if (world != null) {
          World.Race race = world.createRace();
          World.Level level = race == null ? null : race.getLastLevel();
          // scoreBoards is read only when loadScoreboard returns true. A missing race, a failed
          // load or a missing fox result falls through to the local total.
          if (race != null && race.loadScoreboard(level)) {
            final ScoreBoard scoreBoard = race.scoreBoards.get(level);
            final ScoreBoard.Result result = scoreBoard.getRaceResult(GameState.Character.FOX);
            if (result != null) {
              final long score = scoreBoard.totalScoreForResult(result);
              Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                  create(score, "\ue00f");
                }
              });
              return;
            }
          }
        }

        // if we don't have a race or we couldn't load the score for some reason, show local score
        final GameState.TotalScore score = mGameState.computeTotalScore();
        Gdx.app.postRunnable(new Runnable() {
          @Override
          public void run() {
            // Forgets the world only if no other world was set meanwhile. The social button
            // created next then receives null rather than the world whose score could not be read.
            if (mCurrentWorld == world) {
              mCurrentWorld = null;
            }
            create(score.points, "");
          }
        });
      }
    });
  }

  private void create(long score, String prefix) {
    // the label may have been closed while the score was being computed
    if (mClosed) {
      return;
    }

    // close clears the old actors and sets mClosed, which is reset here so that later results and
    // setCurrentWorld still take effect.
    close();
    mClosed = false;

    if (mSocialManager != null && mSocialButton ==  null) {
      float size = 32 * mDisplayDensity;
      float margin = GameSkin.MARGIN_X * mDisplayDensity;
      float y = GameSkin.MARGIN_Y * mDisplayDensity;
      float padding = 40 * mDisplayDensity;
      mSocialButton = mSkin.createTopScoreButton(mSocialManager,
          mUiStage.getWidth() - margin - size - padding, mUiStage.getHeight() - y - size,
          mCurrentWorld);
      mUiStage.addActor(mSocialButton);
    }

    float y = GameSkin.MARGIN_Y * mDisplayDensity;

    String pointsLabel = I18N.__("points", score);
    mScoreLabel = new Label(" ", mSkin);
    mScoreLabel.setText(prefix + pointsLabel);
    mScoreLabel.setAlignment(Align.right, Align.right);
    // The label is placed 40 density-scaled units in from the right stage edge, or 80 when the
    // social button is shown; a 1280-wide stage at density 1 with a button gives x = 1200.
    mScoreLabel.setX(mUiStage.getWidth() -
        ((mSocialButton != null ? 2 : 1) * 40 * mDisplayDensity));
    mScoreLabel.setY(mUiStage.getHeight() - y);
    mScoreLabel.addAction(Actions.sequence(
        Actions.alpha(0),
        Actions.fadeIn(0.15f)));

    mUiStage.addActor(mScoreLabel);
  }

  public void close() {
    mClosed = true; // prevent label from being reactivated
    if (mScoreLabel != null) {
      mScoreLabel.addAction(Actions.sequence(
          Actions.fadeOut(0.15f),
          Actions.removeActor()));
      // References are dropped at once while the actors fade out over 0.15 seconds and remove
      // themselves, so bringToFront and create ignore the fading ones.
      mScoreLabel = null;
    }

    if (mSocialButton != null) {
      mSocialButton.addAction(Actions.sequence(
          Actions.fadeOut(0.15f),
          Actions.removeActor()));
      mSocialButton = null;
    }
  }

  public void bringToFront() {
    if (mScoreLabel != null) {
      mScoreLabel.toFront();
    }

    if (mSocialButton != null) {
      mSocialButton.toFront();
    }
  }

  public void setCurrentWorld(World currentWorld) {
    if (mClosed) {
      return;
    }

    mCurrentWorld = currentWorld;
    close(); // close the old icon and recreate
    mClosed = false; // close() sets mClosed to true, so reset it back
    recomputeScore();
  }
}
