/*
 * Runs once, as the last step of the result dialog's reward sequence, and schedules what the
 * detail and time labels show afterwards. It either cycles the detail label forever between the
 * beat-target message (BeatTextUpdater) and the record string (FadeTextUpdater), or sets the
 * record string once (ScoreTextUpdater). After five seconds it restores the time label through
 * TimeTextUpdater. Each updater reads this object's fields, so those fields must stay fixed after
 * construction.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import game.ScoreBoard;

class LabelAnimator implements Runnable
{
    final LevelResultDialog dialog;
    final boolean showBeatText;
    final Label detailLabel;
    final String recordString;
    final Label timeLabel;
    final ScoreBoard.Result result;

    LabelAnimator(LevelResultDialog dialog, boolean showBeatText, Label detailLabel, String recordString, Label timeLabel, ScoreBoard.Result result)
    {
        this.dialog = dialog;
        this.showBeatText = showBeatText;
        this.detailLabel = detailLabel;
        this.recordString = recordString;
        this.timeLabel = timeLabel;
        this.result = result;
    }

    @Override
    public void run()
    {
        // One cycle lasts 12.6 seconds: wait 2s, fade to the beat text, hold 7s, fade back to the
        // record, wait 3s, with each fade taking 0.15s.
        if(this.showBeatText)
        {
            this.detailLabel.addAction(
                    Actions.forever(
                            Actions.sequence(
                                    Actions.delay(2.0f),
                                    Actions.fadeOut(0.15f),
                                    Actions.run(new BeatTextUpdater(this)),
                                    Actions.fadeIn(0.15f),
                                    Actions.delay(7.0f),
                                    Actions.fadeOut(0.15f),
                                    Actions.run(new FadeTextUpdater(this)),
                                    Actions.fadeIn(0.15f),
                                    Actions.delay(3.0f)
                            ))
            );

        }
        else
        {
            this.detailLabel.addAction(Actions.run(new ScoreTextUpdater(this)));
        }

        // Five seconds is enough for the improvement countdown written during the reward sequence
        // to be read before the plain elapsed time replaces it.
        this.timeLabel.addAction(Actions.sequence(
                Actions.delay(5.0f),
                Actions.fadeOut(0.15f),
                Actions.run(new TimeTextUpdater(this)),
                Actions.fadeIn(0.15f))
        );
    }
}
