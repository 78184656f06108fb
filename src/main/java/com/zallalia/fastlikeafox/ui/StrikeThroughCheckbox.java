/*
 * TextButton with a horizontal bar image as a child, drawn across its middle while it is unchecked
 * and refreshed by setChecked.
 */
package com.zallalia.fastlikeafox.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;

class StrikeThroughCheckbox extends TextButton {

    Image mStrikeThroughImage;

    public StrikeThroughCheckbox(String text, GameSkin skin)
    {
        super(text, skin);
        mStrikeThroughImage = new Image(skin.horizontalBar());
        addActor(mStrikeThroughImage);
        // Deferred to a later frame, so the bar reads the button's size after layout instead of
        // its size in the constructor.
        Gdx.app.postRunnable(new Runnable() {
            @Override public void run() {
                updateState();
            }
        });
    }

    public void updateState()
    {
        mStrikeThroughImage.setVisible(!isChecked());
        // The bar spans 80% of the button width and is centred both ways.
        mStrikeThroughImage.setWidth(getWidth() * 0.8f);
        mStrikeThroughImage.setPosition(getWidth() / 2 - mStrikeThroughImage.getWidth() / 2, getHeight() / 2 - mStrikeThroughImage.getHeight() / 2);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        updateState();
    }

}
