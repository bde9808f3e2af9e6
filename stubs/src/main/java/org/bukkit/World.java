/*
 * Stand-in for the server API's world: blocks by position (air where none was set) and chunks
 * holding their entities, with a maximum height of 320.
 */
package org.bukkit;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;

public class World {
    private final String name;
    private final Map<String, Material> types = new ConcurrentHashMap<>();
    private final Map<String, BlockFace> facings = new ConcurrentHashMap<>();
    private final Map<String, Chunk> chunks = new ConcurrentHashMap<>();

    public World(String name) { this.name = name; }

    public String getName() { return name; }
    public int getMaxHeight() { return 320; }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }
    public Block getBlockAt(Location l) { return l.getBlock(); }

    public Chunk getChunkAt(int cx, int cz) {
        return chunks.computeIfAbsent(cx + "," + cz, k -> new Chunk(this, cx, cz));
    }

    /** The entity with that id in any chunk of this world, or null. */
    public Entity getEntity(int id) {
        for (Chunk c : chunks.values()) for (Entity e : c.entities()) if (e.getEntityId() == id) return e;
        return null;
    }

    public Material getType(int x, int y, int z) { return types.getOrDefault(x + "," + y + "," + z, Material.AIR); }
    public BlockFace getFacing(int x, int y, int z) { return facings.getOrDefault(x + "," + y + "," + z, BlockFace.NORTH); }

    public void setType(int x, int y, int z, Material type, BlockFace facing) {
        String key = x + "," + y + "," + z;
        types.put(key, type);
        if (facing != null) facings.put(key, facing);
    }
}
