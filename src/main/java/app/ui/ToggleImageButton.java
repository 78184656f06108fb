/*
 * A text button with a bar image laid over it while unchecked; the bar is 80% of the button's
 * width and centered.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;

class ToggleImageButton extends TextButton {
    Image image;

    public ToggleImageButton(String text, UiSkin style) {
        super(text, style);
        image = new Image(style.createBarDrawable());
        addActor(image);
        // Posted as a runnable so the first update takes the button's size after the current
        // frame's code has run, not its size during construction.
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                updateImage();
            }
        });
    }

    public void updateImage() {
        image.setVisible(!this.isChecked());
        image.setWidth(getWidth() * 0.8f);
        image.setPosition(getWidth() / 2 - image.getWidth() / 2, getHeight() / 2 - image.getHeight() / 2);
    }

    @Override
    public void setChecked(boolean isChecked) {
        super.setChecked(isChecked);
        updateImage();
    }
}
