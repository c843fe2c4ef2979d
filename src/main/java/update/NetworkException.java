/*
 * Checked signal that opening or reading a download connection failed.
 */
package update;

public final class NetworkException extends Exception
{
	private static final long serialVersionUID = 553362067810846195L;
}
