/*
 * Stand-in for the server API's entity: an id, a place in a world and a velocity.
 */
package org.bukkit.entity;

import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.Vector;

public class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private final int id = NEXT_ID.getAndIncrement();
    protected Location location;
    private Vector velocity = new Vector(0, 0, 0);

    public Entity(Location location) { this.location = location; }

    public int getEntityId() { return id; }
    public World getWorld() { return location.getWorld(); }
    public Location getLocation() { return location.clone(); }
    public void setLocation(Location location) { this.location = location; }
    public Vector getVelocity() { return velocity; }
    public void setVelocity(Vector velocity) { this.velocity = velocity; }

    /** Takes the entity out of its chunk. */
    public void remove() { location.getChunk().entities().remove(this); }
}
