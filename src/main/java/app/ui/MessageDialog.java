/*
 * Shows a modal message with a wrapped label, an optional icon, an OK button and any extra
 * buttons, inside a full-stage ScrollPane. While it is open, the skin backdrop is faded to a
 * chosen alpha; on dismiss it is faded back to the alpha recorded at construction. The OK button
 * and the Android back or Escape key both dismiss the dialog and call closeCallback. Buttons added
 * later dismiss it and run their own runnable instead.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;

public class MessageDialog extends Table
{
    private Stage stage;
    private UiSkin skin;
    private DismissCallback closeCallback;
    ScrollPane scrollPane;
    /**
     * Taken from N.i_2.b.g(); it scales the label width and the bottom padding.
     */
    float uiScale;
    int buttonCount;
    Image image;
    Label label;
    /**
     * Backdrop alpha restored by dismiss.
     */
    float fadeAlpha;
    /**
     * Installed on the stage by the constructor and removed again by dismiss.
     */
    InputListener backListener;

    public MessageDialog(Stage stage, UiSkin skin, String message, String okButton, DismissCallback closeCallback)
    {
        this(stage, skin, message, okButton, 0.5f, closeCallback);
    }

    public void setIcon(Drawable drawable)
    {
        image.setDrawable(drawable);
        image.invalidateHierarchy();
        // The image cell is resized to the new drawable's preferred size, then laid out again.
        this.getCell(image).width(image.getPrefWidth());
        this.getCell(image).height(image.getPrefHeight());
        layout();
    }

    public void addButton(String text, final Runnable callback)
    {
        final TextButton button = new TextButton(text, skin);
        skin.styleTextButton(button);
        button.setSize(button.getPrefWidth(), button.getPrefHeight());
        // Lands in the button row after the OK button.
        this.add(button).bottom();

        button.addListener(new ClickListener()
        {
            @Override
            public void clicked(InputEvent inputevent, float x, float y)
            {
                if (inputevent.getPointer() > 0)
                {
                    return;
                }

                // Listeners are cleared first so a second click can't dismiss the dialog twice.
                // closeCallback is not called on this path.
                button.clearListeners();
                dismiss();
                callback.run();
            }
        });

        // Widens the label's span by one per added button: 2 for the first, then 3.
        getCell(label).colspan(2 + buttonCount++);
    }

    public void dismiss()
    {
        scrollPane.addAction(Actions.sequence(Actions.fadeOut(0.15f), Actions.removeActor()));
        skin.getBackdrop().addAction(Actions.alpha(fadeAlpha, 0.15f));
        stage.removeListener(backListener);
    }

    /**
     * The five-argument constructor passes a backdrop alpha of 0.5.
     */
    public MessageDialog(Stage stage, UiSkin skin, String message, String okButton, float backdropAlpha, final DismissCallback closeCallback)
    {
        this.stage = stage;
        this.skin = skin;
        this.closeCallback = closeCallback;
        this.uiScale = N.i_2.b.g();

        // The dialog itself is the pane's content, and the pane fills the stage.
        scrollPane = new ScrollPane(this);
        scrollPane.setFillParent(true);
        stage.setKeyboardFocus(scrollPane);

        // An empty TextButton the size of the stage, added as a plain child rather than a cell, so
        // it lies behind the laid-out content.
        Actor back = new TextButton("", skin);
        back.setSize(stage.getWidth(), stage.getHeight());
        addActor(back);

        this.row();
        // Stays empty until setIcon gives it a drawable.
        this.add(image = new Image());

        label = new Label(message, skin);
        // centre alignment
        label.setAlignment(1);
        label.setWrap(true);
        // The label is 400·uiScale wide and at least 70% of the stage tall.
        this.add(label).center().width(uiScale * 400f).minHeight(stage.getHeight() * 0.7f);

        // The bottom row has an empty cell under the image and the OK button under the label.
        this.row().expandY().bottom().padBottom(uiScale * 32f);
        this.add();

        final TextButton button = new TextButton(okButton, skin);
        skin.styleTextButton(button);
        button.setSize(button.getPrefWidth(), button.getPrefHeight());
        this.add(button).bottom();

        // The overflow check is passed as a runnable to N.i_2.a.n instead of running here; on
        // overflow the font shrinks to 80% of the skin scale.
        N.i_2.a.n(new Runnable()
        {
            @Override
            public void run()
            {
                if (getPrefHeight() > MessageDialog.this.stage.getHeight())
                {
                    label.setFontScale(skin.getFontScale() * 0.8f);
                }
            }
        });

        button.addListener(new ClickListener()
        {
            @Override
            public void clicked(InputEvent inputevent, float x, float y)
            {
                if (inputevent.getPointer() > 0)
                {
                    return;
                }

                button.clearListeners();
                dismiss();
                if (MessageDialog.this.closeCallback != null)
                {
                    MessageDialog.this.closeCallback.onClose();
                }
            }
        });

        // The backdrop's action array decides the alpha to restore: 0 in one case, its current
        // alpha in the other. Its actions are then cleared before the new fade.
        if (skin.getBackdrop().getActions().e > 0)
        {
            fadeAlpha = 0;
        }
        else
        {
            fadeAlpha = skin.getBackdrop().getColor().a;
        }

        skin.getBackdrop().clearActions();
        skin.getBackdrop().addAction(Actions.alpha(backdropAlpha, 0.15f));
        // The dialog fades in from fully transparent over 0.15 s.
        addAction(Actions.sequence(Actions.alpha(0.0f), Actions.fadeIn(0.15f)));
        stage.addActor(scrollPane);

        stage.addListener(backListener = new InputListener()
        {
            @Override
            public boolean keyDown(InputEvent event, int keycode)
            {
                // Android back key or escape
                if (keycode != 4 && keycode != 111)
                {
                    return false;
                }

                dismiss();
                if (MessageDialog.this.closeCallback != null)
                {
                    MessageDialog.this.closeCallback.onClose();
                    // On the back-key path the callback is cleared after it is called.
                    MessageDialog.this.closeCallback = null;
                }

                return true;
            }
        });
    }

    public interface DismissCallback
    {
        void onClose();
    }
}
