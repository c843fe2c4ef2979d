/*
 * Checked exception that carries only a message, with no cause attached.
 */
package update;

public final class UpdateParseException extends Exception
{
	private static final long serialVersionUID = 8902817380383412820L;

	public UpdateParseException(final String message)
	{
		super(message);
	}
}
