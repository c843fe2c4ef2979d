/*
 * Unchecked exception whose message names the missing permission, so callers are not forced to
 * declare or catch it.
 */
package exceptions;

/**
 * Thrown when the app lacks a permission that an update needs.
 */
public final class MissingPermissionException extends RuntimeException {

    public MissingPermissionException(final String permission) {
        super("Missing permission: " + permission);
    }
}
