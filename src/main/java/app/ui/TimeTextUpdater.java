/*
 * Action step that restores the time label to the run's own elapsed time, replacing the
 * improvement countdown shown during the reward sequence.
 */
package app.ui;

import game.PlayScreen;

class TimeTextUpdater implements Runnable
{
    final LabelAnimator animator;

    TimeTextUpdater(LabelAnimator animator)
    {
        this.animator = animator;
    }

    @Override
    public void run()
    {
        LabelAnimator labelAnimator = this.animator;
        labelAnimator.timeLabel.setText(PlayScreen.formatTime(labelAnimator.result.elapsedTime));
    }
}
