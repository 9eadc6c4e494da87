package net.zenvanor.fallingstars.core.command;

/**
 * Marker for command handlers that provide tab completions through {@code @TabComplete} methods.
 */
public interface CommandSuggester {
}
