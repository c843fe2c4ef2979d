package database;

/**
 * Thrown when the local database file does not exist.
 */
public final class DatabaseNotFoundException extends RuntimeException {
}
