/*
 * Checked signal that a download read ran out of memory.
 */
package update;

public final class MemoryException extends Exception
{
	private static final long serialVersionUID = -6219874578286826238L;
}
