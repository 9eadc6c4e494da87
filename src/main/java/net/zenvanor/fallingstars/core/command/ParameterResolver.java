package net.zenvanor.fallingstars.core.command;

import java.util.Set;

/**
 * Turns one raw command argument into a typed value. supports and getSupportedTypes tell which
 * parameter types it handles.
 */
public interface ParameterResolver<T> {
    /**
     * Resolve a string argument into an object of type T.
     *
     * @param arg The raw string argument
     * @return The resolved object
     */
    T resolve(String arg);

    /**
     * Check if this resolver handles the given class.
     */
    boolean supports(Class<?> clazz);

    /**
     * Get all argument types this resolver supports.
     */
    Set<Class<?>> getSupportedTypes();
}
