/*
 * Action step that swaps the animator's detail label to the localized beat-target-time message,
 * formatting the target time read from the dialog's score board.
 */
package app.ui;

import app.assets.Localizer;
import game.PlayScreen;

class BeatTextUpdater implements Runnable
{
    final LabelAnimator animator;

    BeatTextUpdater(LabelAnimator animator)
    {
        this.animator = animator;
    }

    @Override
    public void run()
    {
        LabelAnimator labelAnimator = this.animator;
        labelAnimator.detailLabel.setText(Localizer.translateFormat("beatTimeForPoints", PlayScreen.formatTime(labelAnimator.dialog.progress.targetTime)));
    }
}
