/*
 * Stand-in for the server API's creature spawn event, with the reason for the spawn.
 */
package org.bukkit.event.entity;

import org.bukkit.Location;

public class CreatureSpawnEvent extends EntitySpawnEvent {
    public enum SpawnReason { NATURAL, SPAWNER, CUSTOM }

    private final SpawnReason reason;

    public CreatureSpawnEvent(Location location, SpawnReason reason) {
        super(location);
        this.reason = reason;
    }

    public SpawnReason getSpawnReason() { return reason; }
}
