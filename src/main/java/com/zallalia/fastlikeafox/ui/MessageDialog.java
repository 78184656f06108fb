/*
 * Shows a modal message: the table holds an optional image and a wrapped label in one row and an
 * OK button plus any secondary buttons in a bottom row, inside a full-stage scroll pane that the
 * constructor adds to the stage. While it is open, the skin's fader is dimmed and a stage listener
 * maps Back or Escape to dismissal. close fades the pane out, restores the saved fader alpha and
 * removes that key listener. After calling close, OK and the key listener call acknowledged, and
 * each secondary button runs its own callback.
 */
package com.zallalia.fastlikeafox.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;

public class MessageDialog extends Table {
  public interface Listener {
    void acknowledged();
  }

  private GameSkin mSkin;
  private Stage mStage;
  private Listener mListener;
  ScrollPane mScrollPane;
  float mDisplayDensity;
  Image mImage;
  Label mLabel;
  InputListener mInputListener;
  float mPrevFaderAlpha;
  int mSecondaryButtonCount;

  public MessageDialog(Stage stage, GameSkin skin, String message, String buttonLabel,
      Listener listener) {
    this(stage, skin, message, buttonLabel, 0.5f, listener);
  }

  public MessageDialog(Stage stage, final GameSkin skin, String message, final String buttonLabel,
      float alpha, Listener listener) {
    mStage = stage;
    mSkin = skin;
    mListener = listener;

    mDisplayDensity = Gdx.graphics.getDensity();

    mScrollPane = new ScrollPane(this);
    mScrollPane.setFillParent(true);
    mStage.setKeyboardFocus(mScrollPane);

    // Added with addActor rather than add, so it is not laid out in a cell. It is sized to the
    // whole stage and added first, so it lies behind the cells and takes touches anywhere in the
    // dialog area.
    final Button backdropButton = new TextButton("", mSkin);
    backdropButton.setSize(mStage.getWidth(), mStage.getHeight());
    addActor(backdropButton);

    row();

    mImage = new Image();
    add(mImage);

    mLabel = new Label(message, skin);
    mLabel.setAlignment(Align.center);
    mLabel.setWrap(true);
    // Width is fixed at 400 density-scaled units and height is at least 70% of the stage, so with
    // density 2 and a 1080-high stage the label is 800 wide and at least 756 high.
    add(mLabel)
        .center()
        .width(400 * mDisplayDensity)
        .minHeight(stage.getHeight() * .7f);

    row()
        .expandY()
        .bottom()
        .padBottom(32 * mDisplayDensity);
    add(); // first button cell

    final TextButton okButton = new TextButton(buttonLabel, skin);
    mSkin.decorateButton(okButton);
    okButton.setSize(okButton.getPrefWidth(), okButton.getPrefHeight());
    add(okButton)
        .bottom();

    // Runs on a later frame, after the constructor has returned. If the table's preferred height
    // exceeds the stage, the label font drops to 80% of the skin's scale, so 1.0 becomes 0.8.
    Gdx.app.postRunnable(new Runnable() {
      @Override
      public void run() {
        if (getPrefHeight() > mStage.getHeight()) {
          mLabel.setFontScale(skin.getFontScale() * 0.8f);
        }
      }
    });

    okButton.addListener(new ClickListener() {
      @Override
      public void clicked(InputEvent event, float x, float y) {
        if (event.getPointer() > 0) {
          return;
        }

        // Dropping the listener stops a second click during the fade-out from calling close and
        // acknowledged again.
        okButton.clearListeners();
        close();
        if (mListener != null) {
          mListener.acknowledged();
        }
      }
    });

    // fade in game background
    if (mSkin.fader().getActions().size > 0) {
      // If the fader is mid-animation, its current alpha is transient, so 0 is saved as the value
      // that close restores.
      mPrevFaderAlpha = 0;
    } else {
      mPrevFaderAlpha = mSkin.fader().getColor().a;
    }
    // Any running fader animation is cancelled before the fader dims to the requested alpha over
    // 0.15 seconds.
    mSkin.fader().clearActions();
    mSkin.fader().addAction(Actions.alpha(alpha, 0.15f));

    addAction(Actions.sequence(
        Actions.alpha(0),
        Actions.fadeIn(0.15f)));

    mStage.addActor(mScrollPane);

    mStage.addListener(mInputListener = new InputListener() {
      @Override
      public boolean keyDown(InputEvent event, int keycode) {
        if (keycode==Keys.BACK || // back key on android
            keycode==Keys.ESCAPE) { // escape on desktop
          MessageDialog.this.close();
          if (mListener != null) {
            mListener.acknowledged();
            // Cleared so that acknowledged is not called again from this dialog, for example by
            // the OK button's handler.
            mListener = null;
          }
          return true;
        }
        return false;
      }
    });
  }

  /**
   * Appends a bottom-row button after OK that closes the dialog and then runs callback, which must
   * be non-null; acknowledged is not called on this path. With one secondary button, the bottom
   * row has three cells (empty, OK, secondary) and the label spans two columns beside the image,
   * so both rows have three columns.
   */
  public void addSecondaryButton(String buttonLabel, final Runnable callback) {
    final TextButton button = new TextButton(buttonLabel, mSkin);
    mSkin.decorateButton(button);
    button.setSize(button.getPrefWidth(), button.getPrefHeight());
    add(button)
        .bottom();

    button.addListener(new ClickListener() {
      @Override
      public void clicked(InputEvent event, float x, float y) {
        if (event.getPointer() > 0) {
          return;
        }

        button.clearListeners();
        MessageDialog.this.close();
        callback.run();
      }
    });

    // grow main message to reflect the additional column
    getCell(mLabel)
        .colspan(++mSecondaryButtonCount + 1);
  }

  /**
   * Pins the image cell to the drawable's preferred size and lays the table out again at once.
   */
  public void addImage(Drawable image) {
    mImage.setDrawable(image);
    mImage.invalidateHierarchy();
    getCell(mImage).width(mImage.getPrefWidth());
    getCell(mImage).height(mImage.getPrefHeight());
    layout();
  }

  /**
   * Calls no listener itself; the click and key handlers notify after calling it.
   */
  public void close() {
    mScrollPane.addAction(Actions.sequence(
        Actions.fadeOut(0.15f),
        Actions.removeActor()));

    mSkin.fader().addAction(Actions.alpha(mPrevFaderAlpha, 0.15f));

    mStage.removeListener(mInputListener);
  }
}
