// Stand-in for PlaceholderAPI (me.clip.placeholderapi.expansion.PlaceholderExpansion): register() adds the
// expansion to the registry that PlaceholderAPI.setPlaceholders (and the stand-in's `papi` line) reads.
package me.clip.placeholderapi.expansion;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {
    private static final Map<String, PlaceholderExpansion> REGISTERED = new ConcurrentHashMap<>();

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() { return false; }

    public String onRequest(OfflinePlayer player, String params) { return null; }

    public boolean register() {
        REGISTERED.put(getIdentifier().toLowerCase(Locale.ROOT), this);
        return true;
    }

    /** Stand-in: the registered expansion of an identifier, or null. */
    public static PlaceholderExpansion registered(String identifier) { return REGISTERED.get(identifier.toLowerCase(Locale.ROOT)); }

    /** Stand-in: forgets every expansion (the server stopped). */
    public static void unregisterAll() { REGISTERED.clear(); }
}
