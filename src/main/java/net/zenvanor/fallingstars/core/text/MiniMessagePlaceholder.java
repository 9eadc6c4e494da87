package net.zenvanor.fallingstars.core.text;

/**
 * A value filled into a lang message as the unparsed tag {@code <name>} (the name is lower-cased).
 */
public record MiniMessagePlaceholder(String name, Object value) {
}
