/*
 * Completes after a set number of milliseconds by posting a message to itself and firing the
 * listener when it arrives. cancel removes the pending message, so no completion is reported.
 */
package app.pattern;

import android.os.Message;

public class DelayedCommand extends SimpleCommand {
    final int DELAY_MESSAGE = 1;
    int delayTime;

    public DelayedCommand(int delayTime) {
        this.delayTime = delayTime;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case DELAY_MESSAGE:
                Fire();
                break;

            default:
                super.handleMessage(msg);
                break;
        }
    }

    @Override
    public void cancel() {
        removeMessages(DELAY_MESSAGE);
    }

    @Override
    public void execute() {
        // Zero or negative delays still go through the message queue, so completion never runs
        // inside execute.
        if (delayTime > 0) {
            sendMessageDelayed(obtainMessage(DELAY_MESSAGE), delayTime);
        } else {
            sendMessage(obtainMessage(DELAY_MESSAGE));
        }
    }
}
