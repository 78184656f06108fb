/*
 * A full-screen scene2d table that presents a tip: an icon, a progress bar, a wrapped hint line,
 * and a label that showImage can pair with a scaled image and a blinking overlay. The constructor
 * lays out these rows, fades the panel in, adds a back button when a dismiss listener is given,
 * and starts a timer that fetches a server log and shows its last ten lines in the hint, but only
 * when the offline preference is explicitly false. dismiss notifies the listener once and calls
 * hide, which fades out the panel, icon and close button, removes the stage touch listener and
 * stops polling.
 */
package app.ui;

import app.assets.HttpLoader;
import app.platform.PlatformServices;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.Timer;
import game.GameApp;
import game.PlayScreen;
import game.RenderThread;

import java.io.IOException;
import java.io.InputStream;

public class TipPanel extends Table {

  private final boolean initialized;
  private Stage stage;
  private UiSkin game;
  /**
   * Screen density; every pixel size in the panel is a multiple of it.
   */
  float unit;
  Image image;
  Image secondImage;
  Button closeButton;
  TipIcon icon;
  Label label;
  ProgressBar progressBar;
  private DismissListener dismissListener;
  /**
   * Each poll posts its HTTP fetch to this queue instead of running it in the timer task itself.
   */
  private RenderThread taskQueue;
  /**
   * Reschedules itself 0.5 seconds after each successful hint update.
   */
  private Timer.Task pollTask;
  InputListener touchListener;
  Timer poller;

  public TipPanel(Stage stage, UiSkin game, DismissListener dismissListener) {
    this(stage, game, null, dismissListener);
  }

  private void dismiss() {
    if (dismissListener != null) {
      // The listener is cleared before it is called, so it runs at most once even if onDismiss
      // leads back here.
      DismissListener finished = dismissListener;
      dismissListener = null;
      finished.onDismiss();
    }
    hide();
  }

  public void clearImageActions() {
    if (image != null) {
      image.clearActions();
    }
  }

  public void hide() {
    dismissListener = null;
    if (closeButton != null) {
      // The close button slides 64 units left while fading for 0.15 seconds, then removes itself.
      closeButton.addAction(Actions.sequence(Actions.parallel(Actions.fadeOut(0.15f),
          Actions.moveBy(-64 * unit, 0, 0.15f)), Actions.removeActor()));
    }
    if (label != null) {
      removeActor(label);
    }
    // The panel and its icon fade out and are removed over 0.15 seconds.
    addAction(Actions.sequence(Actions.fadeOut(0.15f), Actions.removeActor()));
    icon.addAction(Actions.sequence(Actions.fadeOut(0.15f), Actions.removeActor()));
    if (touchListener != null) {
      // Must be removed explicitly because it was added to the stage, not the panel; otherwise
      // touches would keep calling showCloseButton.
      stage.removeListener(touchListener);
      touchListener = null;
    }
    if (poller != null) {
      // poller is null when offline; clear drops scheduled tasks and stop halts the timer.
      poller.clear();
      poller.stop();
    }
  }

  public void fadeOutLabel() {
    // Clearing pending actions keeps a running fade-in or text change from undoing the fade-out.
    label.clearActions();
    label.addAction(Actions.fadeOut(0.5f));
  }

  public void setTextAnimated(final CharSequence text, final float fontScale) {
    // Same text leaves the label untouched, avoiding a needless hide and reposition.
    if (label.textEquals(text)) return;
    label.clearActions();
    // The label stays hidden until positionLabel or showImage with a null region makes it visible
    // again.
    label.setVisible(false);
    // Text and font scale change on the label's next act, before the positioning action that
    // positionLabel queues after it.
    label.addAction(Actions.run(new Runnable() {
      @Override
      public void run() {
        label.setFontScale(fontScale);
        label.setText(text);
      }
    }));
  }

  public void showImage(final TextureRegion region,
                        final TextureRegion secondRegion,
                        final String text,
                        final float textScale,
                        final int labelPosition,
                        final float maxStageWidth, final float yOff) {
    // With an image already shown, the new one is deferred: the old one fades for 0.5 seconds, is
    // removed, and this method runs again with image null.
    if (image != null) {
      image.addAction(Actions.sequence(Actions.fadeOut(.5f), Actions.run(new Runnable() {
        @Override
        public void run() {
          Actor toRemove = image;
          image = null;
          toRemove.remove();
          showImage(region, secondRegion, text, textScale, labelPosition, maxStageWidth, yOff);
        }
      })));
      if (secondImage != null) {
        secondImage.addAction(Actions.sequence(Actions.fadeOut(.5f), Actions.removeActor()));
        secondImage = null;
      }
      fadeOutLabel();
      return;
    }
    // A tip without a picture reveals the label and icon instead.
    if (region == null) {
      label.setVisible(true);
      icon.setVisible(true);
      return;
    }
    label.setVisible(false);
    icon.setVisible(false);
    Image tipImage = new Image(region);
    // Fits the image to a share of the stage width; stage 1000, maxStageWidth 0.8 and pref width
    // 400 give scale 2 and an 800-wide image, and yOff is multiplied by the same scale.
    final float scale = (stage.getWidth() * maxStageWidth) / tipImage.getPrefWidth();
    tipImage.setScaling(Scaling.b);
    tipImage.setColor(1, 1, 1, 0);
    tipImage.addAction(Actions.fadeIn(.5f));
    tipImage.setSize(tipImage.getPrefWidth() * scale, tipImage.getPrefHeight() * scale);
    tipImage.setPosition(stage.getWidth() / 2 - tipImage.getWidth() / 2,
        stage.getHeight() / 2 - tipImage.getHeight() / 2 + yOff * scale);
    addActor(tipImage);
    tipImage.layout();
    image = tipImage;
    // Keeps the image behind the label and icon.
    image.toBack();

    if (secondRegion != null) {
      Image overlayImage = new Image(secondRegion);
      addActor(overlayImage);
      // the overlay gets the same scale as the main image
      final float ratio = tipImage.getWidth() / region.getRegionWidth();
      overlayImage.setSize(overlayImage.getWidth() * ratio, overlayImage.getHeight() * ratio);
      // Placed to the right of the image with a gap of 28 times the image scale, raised by its own
      // height.
      overlayImage.setPosition(tipImage.getX() + tipImage.getWidth() + scale * 28,
          tipImage.getY() + overlayImage.getHeight());
      // After fading in, it blinks forever: 0.1 seconds out, 0.2 hidden, 0.1 in, 0.2 shown, a 0.6
      // second cycle.
      overlayImage.addAction(Actions.sequence(Actions.fadeIn(.5f), Actions.forever(Actions.sequence(
          Actions.fadeOut(.1f), Actions.delay(.2f), Actions.fadeIn(.1f), Actions.delay(.2f)))));

      // Set after the actions are added but before they run, so the fade-in starts from
      // transparent.
      overlayImage.setColor(1, 1, 1, 0);
      secondImage = overlayImage;
    }

    if (text != null) {
      setTextAnimated(text, textScale);
      // Runs after image is assigned, which the bottomRight and topLeft positions need.
      positionLabel(labelPosition);
    }
  }

  public void showCloseButton() {
    // Already visible means nothing to do; otherwise the icon is re-added as the last child so it
    // draws on top.
    if (icon.isVisible()) return;
    removeActor(icon);
    addActor(icon);
    icon.setColor(1, 1, 1, 0);
    icon.setSize(unit * 30, unit * 30);
    // At density 2 the icon is 60 pixels, placed 120 pixels from the right edge and 30 up.
    icon.setPosition(stage.getWidth() - icon.getWidth() * 2, icon.getHeight() / 2);
    icon.setVisible(true);
    icon.addAction(Actions.fadeIn(0.15f));
  }

  public void enableTouchDismiss() {
    // Only one listener is installed however often this is called.
    if (touchListener != null) return;
    touchListener = new InputListener() {
      @Override
      public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
        showCloseButton();
        // Returning true makes this listener receive the rest of the touch.
        return true;
      }
    };
    stage.addListener(touchListener);
  }

  public void positionLabel(final int labelPosition) {
    // Only a hidden label is repositioned; setTextAnimated hides it so new text gets placed.
    if (label.isVisible()) return;
    label.setColor(1, 1, 1, 0);
    // Position is computed in a run action so it uses the label's size after the queued text
    // change, while it fades in over 0.5 seconds.
    label.addAction(Actions.parallel(Actions.run(new Runnable() {
      @Override
      public void run() {
        label.setSize(label.getMinWidth(), label.getMinHeight());
        if (labelPosition == Align.bottomRight) {
          // The right edge starts inset by a fifteenth of the image width and drifts right by the
          // same amount over 4 seconds, ending flush; a 750-wide image gives 50.
          label.setPosition(image.getWidth() + image.getX() - label.getPrefWidth() - image.getWidth() / 15,
              image.getY() + image.getPrefHeight() / 3 - label.getPrefHeight() - unit * 4);
          label.addAction(Actions.moveBy(image.getWidth() / 15, 0, 4.f));
        } else if (labelPosition == Align.topLeft) {
          label.setPosition(image.getX(), image.getY() + image.getHeight() + unit * 4);
          label.addAction(Actions.moveBy(image.getWidth() / 15, 0, 4.f));
        } else if (labelPosition == Align.top) {
          // Centered horizontally, a fifth of the stage height below the top.
          label.setPosition(stage.getWidth() / 2 - label.getPrefWidth() / 2, stage.getHeight()
              - (stage.getHeight() / 5 + label.getHeight() / 2));
        } else {
          // Any other alignment centers the label a fifth of the stage height above the bottom.
          label.setPosition(stage.getWidth() / 2 - label.getPrefWidth() / 2, stage.getHeight() / 5 - label.getHeight() / 2);
        }
      }
    }), Actions.fadeIn(.5f)));
    // hide may have removed the label from the table, so it is added back here.
    if (!label.hasParent()) {
      addActor(label);
    }
    label.setVisible(true);
  }

  public void setText(CharSequence text) {
    setTextAnimated(text, 1);
  }

  public interface DismissListener {
    public void onDismiss();
  }

  public TipPanel(Stage stage, UiSkin game, String text, DismissListener dismissListener) {
    initialized = true;
    this.stage = stage;
    this.game = game;
    this.dismissListener = dismissListener;
    unit = Gdx.graphics.getDensity();
    if (PlatformServices.getInstance().isTablet()) {
      // On tablets every cell gets 24 units of padding.
      defaults().pad(unit * 24);
    }
    setFillParent(true);
    row();
    icon = new TipIcon();
    icon.addAction(Actions.sequence(Actions.alpha(0), Actions.delay(.5f), Actions.fadeIn(.15f)));
    Cell<TipIcon> imageCell = add(icon).pad(Gdx.graphics.getDensity() * 16);
    if (PlatformServices.getInstance().isTablet()) {
      imageCell.padTop(Gdx.graphics.getDensity() * 24);
    }
    row();
    progressBar = new ProgressBar();
    // Starts transparent, and ProgressBar.draw skips near-transparent frames, so it draws nothing
    // until its alpha is raised.
    progressBar.getColor().a = 0;
    add(progressBar).pad(Gdx.graphics.getDensity() * 16);
    label = new Label(text == null ? "" : text, game);
    label.setAlignment(Align.center);
    final Label hint = new Label("", game);
    hint.setAlignment(Align.left, Align.left);
    // The hint uses 40 percent of the skin's font scale and wraps at the stage width.
    hint.setFontScale(game.getFontScale() * 0.4f);
    hint.setWrap(true);
    hint.setWidth(stage.getWidth());
    row();
    add(hint).left().expandX().pad(Gdx.graphics.getDensity() * 8);

    taskQueue = new RenderThread();
    pollTask = new Timer.Task() {

      // One buffer is reused by every poll of this panel.
      byte[] buffer = new byte[4096];

      @Override
      public void run() {
        taskQueue.post(new Runnable() {
          @Override
          public void run() {
            HttpLoader.fetch(PlayScreen.BASE_URL + "/api/tiptap/log", new HttpLoader.DownloadListener() {
              @Override
              public void onFailure() {
              }

              @Override
              public void onStream(InputStream featureStream) throws IOException {
                // Once the panel is off the stage nothing is posted, so no new poll is scheduled
                // and polling ends.
                if (getStage() == null) return;
                int bytes;
                String data = "";
                // The whole response is read and decoded with the platform default charset.
                while ((bytes = featureStream.read(buffer)) > 0) {
                  data += new String(buffer, 0, bytes);
                }

                // keep only the last ten lines
                int lines = 0;
                // For twelve lines with no trailing newline, the walk stops past the tenth newline
                // from the end, so tail is the last ten lines with a leading newline; a trailing
                // newline counts as one, and fewer than ten newlines keep all the text.
                int start = data.length() - 1;
                while (start >=0 && lines < 10) {
                  if (data.charAt(start) == '\n') {
                    lines += 1;
                  }
                  start -= 1;
                }
                final String tail = data.substring(start + 1);
                Gdx.app.postRunnable(new Runnable() {
                  @Override
                  public void run() {
                    hint.setText(tail);
                    // Failure or not-modified replies schedule nothing, so only successful reads
                    // keep the polling going.
                    poller.scheduleTask(pollTask, 0.5f);
                  }
                });
              }

              @Override
              public void onNotModified() {
              }
            });
          }
        });
      }
    };
    // The default of true means polling runs only when the preference is explicitly false.
    if (!GameApp.getPrefs().getBoolean("offline", true)) {
      poller = new Timer();
      poller.postTask(pollTask);
    }
    if (this.dismissListener != null) {
      // Only panels given a listener get a close button, and pressing it calls dismiss.
      closeButton = game.createDelayedBackButton(2.0f, new Runnable() {
        @Override
        public void run() {
          dismiss();
        }
      });
      addActor(closeButton);
    }
    // Both the panel and its icon wait 0.5 seconds and then fade in over 0.15 seconds.
    setColor(1, 1, 1, 0);
    addAction(Actions.sequence(Actions.alpha(0), Actions.delay(.5f), Actions.fadeIn(.15f)));
  }
}
