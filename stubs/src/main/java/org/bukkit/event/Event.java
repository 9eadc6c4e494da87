// Stand-in for the Paper API (org.bukkit.event.Event): events are dispatched by type, no handler lists.
package org.bukkit.event;

public abstract class Event {
    /**
     * No isAsynchronous getter reads this here, unlike Paper's Event.
     */
    private final boolean async;

    protected Event() {
        this(false);
    }

    protected Event(boolean isAsync) {
        this.async = isAsync;
    }

    public String getEventName() { return getClass().getSimpleName(); }
}
