/*
 * Stand-in for the server API's projectile: an entity with a shooter.
 */
package org.bukkit.entity;

import org.bukkit.Location;

public class Projectile extends Entity {
    private final Object shooter;

    public Projectile(Location location, Object shooter) {
        super(location);
        this.shooter = shooter;
    }

    public Object getShooter() { return shooter; }
}
