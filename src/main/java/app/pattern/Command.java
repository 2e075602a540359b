/*
 * Contract for asynchronous commands: completion is reported through OnCommandCompletedListener,
 * and error code 0 means success.
 */
package app.pattern;

public interface Command
{

	public static int ERR_SUCCESS	= 0;

	public void execute();

	public void cancel();

	public int getErrorCode();

	public interface OnCommandCompletedListener
	{
		public void onCommandCompleted(Command command);
	}
}
