/*
 * Checked signal that the user cancelled a running update task.
 */
package update;

public final class CancelledException extends Exception
{
	private static final long serialVersionUID = -6370398439117327825L;
}
