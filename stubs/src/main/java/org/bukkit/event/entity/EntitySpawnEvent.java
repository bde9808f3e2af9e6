/*
 * Stand-in for the server API's entity spawn event: where the entity would appear.
 */
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class EntitySpawnEvent extends Event implements Cancellable {
    private final Location location;

    public EntitySpawnEvent(Location location) { this.location = location; }

    public Location getLocation() { return location; }
}
