/*
 * Stand-in for the server API's cancellable event marker.
 */
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();
    void setCancelled(boolean cancel);
}
