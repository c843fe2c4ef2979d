/*
 * Checked signal that creating, writing or reading an update file failed.
 */
package update;

public final class StorageException extends Exception
{
	private static final long serialVersionUID = -1730701986056159504L;
}
