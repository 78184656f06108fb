/*
 * Plays back a recorded shadow run of a level as a timed demo. The constructor asks the GameLoader
 * for a TIMEDEMO game drawn into a private stage that shares the background stage's viewport. Once
 * the game is loaded, the recording is attached to its level, the game is wrapped in a ReplayGame
 * actor on that stage, and this actor joins the background stage. From then on the background
 * stage's act and draw drive the replay, until game over calls close and then Listener.canceled.
 */
package com.zallalia.fastlikeafox.ui;

import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.zallalia.fastlikeafox.Game;
import com.zallalia.fastlikeafox.GameLoader;
import com.zallalia.fastlikeafox.GameState;
import com.zallalia.fastlikeafox.Level;
import com.zallalia.fastlikeafox.ShadowRecording;
import com.zallalia.fastlikeafox.resources.LevelLoader;

public class ReplayScreen extends Actor {
  public interface Listener {
    void canceled();
  }

  Listener mListener;
  ReplayGame mReplayGame;
  Stage mBackgroundStage;
  Stage mReplayStage;

  /**
   * Adapts a loaded Game to an actor. Every game listener callback is a no-op except gameOver, so
   * the replay's requests to change level or screen are ignored.
   */
  private class ReplayGame extends Actor {
    Game mGame;

    public ReplayGame(GameLoader.PendingGame loadedGame) {
      loadedGame.start(null, null, new Game.Listener() {
        @Override public void aboutToStart(Game game) {}
        @Override public void goToHiddenLevel(Music currentMusic, FileHandle challengeBonusSound) {}
        @Override public void goToChallengeLevel(Music currentMusic, FileHandle challengeBonusSound) {}
        @Override public void levelDiscarded(Level level) {}
        @Override public void goToTutorial() {}
        @Override public void restartRace(Music currentMusic, FileHandle challengeBonusSound) {}
        @Override public void goToNextLevel(Music currentMusic, FileHandle challengeBonusSound, boolean reverseWarp) {}
        @Override public void preloadNextLevel() {}
        @Override public void gameOver() {
          ReplayScreen.this.close();
          mListener.canceled();
        }
        @Override public void showReplay(Level level, ShadowRecording replay, Runnable goBack) {}
      });
      mGame = loadedGame.game;
    }

    @Override
    public void act(float delta) {
      super.act(delta);
      mGame.updateOnThread(delta);
      mGame.act(delta);
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
      // The actor's colour is copied onto the game, so tinting or fading this actor applies to the
      // game's drawing.
      mGame.setColor(getColor());
      mGame.draw(batch, parentAlpha);
    }
  }

  public ReplayScreen(
      GameState gameState,
      GameLoader gameLoader,
      Stage backgroundStage,
      Stage menuStage,
      Level level,
      final ShadowRecording replay,
      Listener listener) {
    mListener = listener;
    mReplayStage = new Stage(backgroundStage.getViewport());
    mBackgroundStage = backgroundStage;

    LevelLoader.Config config = new LevelLoader.Config();
    config.gameType = GameState.GameType.TIMEDEMO;
    // Falls back to the fox character when the game state has none selected.
    config.character = gameState.character != null ? gameState.character : GameState.Character.FOX;
    config.level = level.worldLevel;
    config.backgroundStage = mReplayStage;
    config.preloadedLevel = level;

    gameLoader.startLoading(config, false, new GameLoader.Listener() {
      @Override public void canceled() {}
      @Override public void gameLoaded(GameLoader.PendingGame loadedGame) {
        loadedGame.gameLevel.activeShadowRecording = replay;
        mReplayGame = new ReplayGame(loadedGame);
        mReplayStage.addActor(mReplayGame);
        // This actor is added only after the game exists, so draw never runs before mReplayGame is
        // set.
        mBackgroundStage.addActor(ReplayScreen.this);
      }
    });
  }

  @Override
  public void act(float delta) {
    mReplayStage.act(delta);
  }

  @Override
  public void draw(Batch batch, float parentAlpha) {
    // Draws the replay game directly with the background stage's batch rather than through the
    // replay stage's own draw.
    mReplayGame.draw(batch, parentAlpha);
  }

  public void close() {
    // Removal from the background stage stops both act and draw. The replay stage and its own
    // batch are released here.
    this.remove();
    mReplayStage.dispose();
  }
}
