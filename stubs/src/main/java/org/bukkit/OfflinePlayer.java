/*
 * Stand-in for the server API's offline player: a known player who may or may not be online.
 */
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();
    String getName();
    boolean isOnline();
    boolean isOp();
    void setOp(boolean op);
}
