/*
 * Shows a points label at the top right of a stage, optionally with a leaderboard button beside
 * it. loadPoints runs through the asset manager's runOnMainThread, looks up the FOX result on the
 * level's last scoreboard, and posts showPoints back through Gdx.app.postRunnable; without such a
 * result it shows the player's distance instead. hide fades out and removes the label and button
 * and sets hidden, which makes later showPoints and refresh calls do nothing. refresh swaps the
 * level, clears the old display, resets hidden and loads again.
 */
package app.ui;

import app.assets.GameAssetManager;
import app.assets.Localizer;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Align;
import game.Level;
import game.SaveData;
import game.ScoreBoard;
import game.SocialManager;

public class ScorePopup {

  /**
   * True after a public hide; showPoints and refresh call hide internally and then clear it so
   * only an outside hide sticks.
   */
  boolean hidden;
  float scale;
  private UiSkin game;
  private Stage stage;
  Button actionButton;
  Label pointsLabel;
  GameAssetManager executor;
  /**
   * When null, no leaderboard button is created.
   */
  SocialManager buttonStyle;
  SaveData player;
  /**
   * Level whose scoreboard supplies the points; may be null, which selects the distance fallback.
   */
  Level tip = null;

  public ScorePopup(Stage stage, UiSkin game, SaveData player,
                    GameAssetManager executor, SocialManager buttonStyle, Level tip) {
    this.stage = stage;
    this.game = game;
    this.scale = Gdx.graphics.getDensity();
    this.player = player;
    this.buttonStyle = buttonStyle;
    this.executor = executor;
    this.tip = tip;
    this.loadPoints();
  }

  private void showPoints(long points, String preface) {
    if (this.hidden) return;
    // hide nulls actionButton, so the button is rebuilt below with the current tip on every
    // showPoints.
    hide();
    this.hidden = false;
    if (this.buttonStyle != null && this.actionButton == null) {
      // At density 2 the icon is 64 pixels and the button sits 64 plus 80 pixels plus the scaled
      // side margin left of the stage's right edge.
      float isize = 32 * this.scale;
      float uiMargin = UiSkin.sideMargin * this.scale;
      float topMargin = UiSkin.topMargin * this.scale;
      actionButton = game.createLeaderboardButton(this.buttonStyle,
          stage.getWidth() - uiMargin - isize - this.scale * 40,
          stage.getHeight() - topMargin - isize,
          this.tip);
      stage.addActor(actionButton);
    }

    float t = UiSkin.topMargin * this.scale;
    pointsLabel = new Label(" ", game);
    pointsLabel.setText(preface + Localizer.translateFormat("points", points));
    pointsLabel.setAlignment(Align.right, Align.right);
    // Leaves 80 units for the button when it exists, otherwise 40; at density 2 on a 1080-wide
    // stage x is 920 or 1000.
    pointsLabel.setX(stage.getWidth() - (actionButton != null ? 80 : 40) * this.scale);
    pointsLabel.setY(stage.getHeight() - t);
    // Starts fully transparent and fades in over 0.15 seconds.
    pointsLabel.addAction(Actions.sequence(Actions.alpha(0), Actions.fadeIn(.15f)));
    stage.addActor(pointsLabel);
  }

  private void loadPoints() {
    // Captured so the runnable works on the level current when loading began, even if refresh
    // replaces tip before it runs.
    final Level level = tip;
    executor.runOnMainThread(new Runnable() {
      @Override
      public void run() {
        if (level != null) {
          Level.LevelStats stats = level.buildStats();
          Level.LevelEntry last = stats.getLastEntry();
          if (stats.hasScoreboard(last)) {
            ScoreBoard scoreBoard = stats.scoreboards.get(last);
            // Only the first FOX result on the last entry's scoreboard counts.
            ScoreBoard.Result self = scoreBoard.firstResultFor(SaveData.Character.FOX);
            if (self != null) {
              long points = scoreBoard.scoreOf(self);
              Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                  showPoints(points, "\ue00f");
                }
              });
              // Returning here skips the distance fallback below.
              return;
            }
          }
        }
        // With no tip, no scoreboard, or no FOX result, tip is cleared on the render thread unless
        // refresh set another meanwhile. The popup then falls back to the player's distance with an
        // empty prefix, and any button made afterwards receives a null tip.
        SaveData.Stats stats = player.getStats();
        Gdx.app.postRunnable(new Runnable() {
          @Override
          public void run() {
            if (tip == level) tip = null;
            showPoints(stats.distance, "");
          }
        });
      }
    });
  }

  /**
   * The button is raised last, so it ends above the label.
   */
  public void bringToFront() {
    if (pointsLabel != null) {
      pointsLabel.toFront();
    }

    if (actionButton != null) {
      actionButton.toFront();
    }
  }

  public void hide() {
    this.hidden = true;
    if (this.pointsLabel != null) {
      // Fields are nulled at once so a new label can be created while the old one is still fading
      // out.
      this.pointsLabel.addAction(Actions.sequence(Actions.fadeOut(0.15f), Actions.removeActor()));
      this.pointsLabel = null;
    }
    if (this.actionButton != null) {
      this.actionButton.addAction(Actions.sequence(Actions.fadeOut(0.15f), Actions.removeActor()));
      this.actionButton = null;
    }
  }

  public void refresh(Level tip) {
    // A popup hidden from outside stays hidden and ignores refreshes.
    if (this.hidden) return;
    this.tip = tip;
    this.hide();
    this.hidden = false;
    this.loadPoints();
  }
}
