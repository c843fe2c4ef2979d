package database;

/**
 * Thrown when the local database file cannot be read.
 */
public final class InvalidDatabaseException extends RuntimeException {
}
