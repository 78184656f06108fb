/*
 * Action step that sets the detail label to the record string once, used when no beat-target cycle
 * runs.
 */
package app.ui;

class ScoreTextUpdater implements Runnable
{
    final LabelAnimator animator;

    ScoreTextUpdater(LabelAnimator animator)
    {
        this.animator = animator;
    }

    @Override
    public void run()
    {
        LabelAnimator labelAnimator = this.animator;
        labelAnimator.detailLabel.setText(labelAnimator.recordString);
    }
}
