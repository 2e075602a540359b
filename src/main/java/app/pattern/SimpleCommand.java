/*
 * Base for commands that are Android Handlers, so their messages run on the handler's thread.
 * Subclasses set errorCode and call Fire to report to a single listener.
 */
package app.pattern;

import android.os.Handler;

public abstract class SimpleCommand extends Handler implements Command {
    protected int errorCode = Command.ERR_SUCCESS;
    /**
     * Caller-owned fields; no code here reads them.
     */
    public Object data = null;
    public int tag = 0;

    protected Command.OnCommandCompletedListener onCommandCompletedListener;

    public void setOnCommandResult(Command.OnCommandCompletedListener listener) {
        onCommandCompletedListener = listener;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void Fire() {
        if (onCommandCompletedListener != null) {
            onCommandCompletedListener.onCommandCompleted(this);
        }
    }
}
