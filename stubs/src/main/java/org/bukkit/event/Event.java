/*
 * Stand-in for the server API's event base. The cancelled flag lives here for brevity; only the
 * events that implement Cancellable are treated as cancellable by the dispatch.
 */
package org.bukkit.event;

public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
