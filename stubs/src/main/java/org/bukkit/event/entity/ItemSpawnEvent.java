/*
 * Stand-in for the server API's item spawn event.
 */
package org.bukkit.event.entity;

import org.bukkit.Location;

public class ItemSpawnEvent extends EntitySpawnEvent {
    public ItemSpawnEvent(Location location) { super(location); }
}
