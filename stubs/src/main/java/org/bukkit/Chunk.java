/*
 * Stand-in for the server API's chunk: a 16 by 16 column of a world and the entities in it.
 */
package org.bukkit;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Entity;

public class Chunk {
    private final World world;
    private final int x, z;
    private final List<Entity> entities = new CopyOnWriteArrayList<>();

    public Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getZ() { return z; }
    public Entity[] getEntities() { return entities.toArray(new Entity[0]); }
    public List<Entity> entities() { return entities; }
}
