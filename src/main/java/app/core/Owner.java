package app.core;

/**
 * Marks the object that owns a set of dependents and handles their saving.
 */
public interface Owner {
}
