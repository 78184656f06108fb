/*
 * Action step that puts the animator's precomputed record string back on the detail label during
 * the looping text cycle.
 */
package app.ui;

class FadeTextUpdater implements Runnable
{
    final LabelAnimator animator;

    FadeTextUpdater(LabelAnimator animator)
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
