/*
 * Unchecked exception whose message carries the rejected product id, so callers are not forced to
 * declare or catch it.
 */
package exceptions;

/**
 * Thrown when an update is started with a product id that is not valid.
 */
public final class InvalidProductException extends RuntimeException {

    public InvalidProductException(final String productId) {
        super("Invalid product id: " + productId);
    }
}
