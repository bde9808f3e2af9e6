/*
 * Blocks a set of world and player actions, each in its own Bukkit event handler, that use game
 * mechanics to copy items, crash the server or break portals. Each handler reads only its own
 * event and, when it matches, cancels it; most also alert admins or record an incident through the
 * plugin. Only the portal handler keeps state: a concurrent map from player UUID to the time of
 * the last allowed portal teleport. The handlers do not depend on one another, so their order of
 * registration does not matter.
 */
package net.mibelix.modules;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mibelix.MibeLix;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.event.world.StructureGrowEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.material.MaterialData;
import org.bukkit.util.Vector;

public class PatcherGuard implements Listener {

    /**
     * Used only for admin alerts, incident records and logging.
     */
    private final MibeLix plugin;

    // Last portal teleport time per player
    private final Map<UUID, Long> portalCooldownMap = new ConcurrentHashMap<>();

    /**
     * Takes the owning plugin; registering this listener is left to the caller.
     */
    public PatcherGuard(MibeLix plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPlayerInteractBed(PlayerInteractEvent event) {
        // Only a right click on a block can place a bed, so every other action returns at once.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        Player player = event.getPlayer();
        // Players that BypassManager reports as bypassed are never checked.
        if (BypassManager.isBypassed(player)) return;

        org.bukkit.inventory.PlayerInventory inv = player.getInventory();
        // Reads the held slot directly; an empty hand gives null and the handler returns.
        ItemStack item = inv.getItem(inv.getHeldItemSlot());
        if (item == null) return;

        String matName = item.getType().name();
        // Both the plain BED name and the coloured "*_BED" names count, so the check works across
        // material naming schemes.
        if (!matName.endsWith("_BED") && !matName.equals("BED")) return;

        Block clicked = event.getClickedBlock();
        if (clicked == null) return;

        // Check neighbor blocks
        org.bukkit.block.BlockFace face = event.getBlockFace();
        // The bed would go in the block next to the clicked face, so the neighbours are taken
        // around that spot and not around the clicked block. For example, clicking the top face of
        // a block at y=64 checks around y=65.
        Location loc = clicked.getLocation().add(face.getModX(), face.getModY(), face.getModZ());
        // A HashSet drops any block that is added twice.
        Collection<Block> adjacent = new HashSet<>();
        addAdjacentBlocks(adjacent, loc.clone());

        for (Block block : adjacent) {
            String bMat = block.getType().name();
            // Several names are listed for each crop so that old and new material names both
            // match; the first crop found cancels the placement.
            if (bMat.equals("WHEAT") || bMat.equals("CROPS") ||
                bMat.equals("POTATOES") || bMat.equals("POTATO") ||
                bMat.equals("CARROTS") || bMat.equals("CARROT") ||
                bMat.equals("NETHER_WARTS") || bMat.equals("NETHER_WART") ||
                bMat.equals("BEETROOTS") || bMat.equals("SUGAR_CANE_BLOCK")) {
                
                event.setCancelled(true);
                plugin.alertAdmins(player.getName() + " crop duplication attempt blocked.");
                plugin.getStatsManager().recordIncident(player.getName(), "DUPLICATION", "Bed Crop Duplication");
                // One alert and one incident per click is enough, so the loop stops at the first
                // match.
                break;
            }
        }
    }

    /**
     * Adds the six blocks that share a face with loc, one per axis direction. Each offset starts
     * from a fresh clone, so loc itself is never moved.
     */
    private void addAdjacentBlocks(Collection<Block> blocks, Location loc) {
        blocks.add(loc.clone().add(0, -1, 0).getBlock());
        blocks.add(loc.clone().add(0, 1, 0).getBlock());
        blocks.add(loc.clone().add(1, 0, 0).getBlock());
        blocks.add(loc.clone().add(-1, 0, 0).getBlock());
        blocks.add(loc.clone().add(0, 0, 1).getBlock());
        blocks.add(loc.clone().add(0, 0, -1).getBlock());
    }

    /**
     * LOWEST priority makes this run before other plugins react to the placement.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onRedstonePlace(BlockPlaceEvent event) {
        Block block = event.getBlock();
        if (block == null) return;
        String mat = block.getType().name();
        // Both the legacy and the current name of redstone dust are checked.
        if (mat.equals("REDSTONE") || mat.equals("REDSTONE_WIRE")) {
            Block below = block.getRelative(org.bukkit.block.BlockFace.DOWN);
            if (below != null) {
                String bMat = below.getType().name();
                // Any material whose name contains TRAPDOOR matches, so every wood and iron
                // variant is covered.
                if (bMat.contains("TRAPDOOR")) {
                    event.setCancelled(true);
                    plugin.alertAdmins(event.getPlayer().getName() + " redstone trapdoor crash attempt blocked.");
                    plugin.getStatsManager().recordIncident(event.getPlayer().getName(), "CRASH", "Redstone Trapdoor Crash");
                }
            }
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBlockDispense(BlockDispenseEvent event) {
        Block block = event.getBlock();
        if (block == null) return;
        Location loc = block.getLocation();
        World world = loc.getWorld();
        if (world == null) return;
        // The highest block y is one less than getMaxHeight; for a max height of 256 that is 255.
        int worldHeight = world.getMaxHeight() - 1;

        try {
            // Reads the facing through the legacy MaterialData API. Any exception is swallowed,
            // and in that case the dispense goes ahead unchanged.
            MaterialData data = block.getState().getData();
            if (data instanceof org.bukkit.material.Dispenser) {
                org.bukkit.material.Dispenser d = (org.bukkit.material.Dispenser) data;
                org.bukkit.block.BlockFace face = d.getFacing();
                double y = loc.getY();
                // Cancels only a dispenser on the top layer facing up or at y 1 or below facing
                // down. One at y=255 facing up with a max height of 256 is blocked; one at the
                // same height facing sideways is not.
                if ((y >= worldHeight && face == org.bukkit.block.BlockFace.UP) || (y <= 1 && face == org.bukkit.block.BlockFace.DOWN)) {
                    event.setCancelled(true);
                    plugin.getLogger().warning("Dispenser dispensing out of world bounds blocked at " + loc.getBlockX() + "," + loc.getBlockY() + "," + loc.getBlockZ());
                }
            }
        } catch (Exception ignored) {}
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onStructureGrow(StructureGrowEvent event) {
        World world = event.getWorld();
        // Each state is a block the growth would replace; the block that is in the world now at
        // that spot decides.
        for (BlockState state : event.getBlocks()) {
            Location loc = state.getLocation();
            Block block = world.getBlockAt(loc);
            String mat = block.getType().name();
            // One portal or gateway block anywhere in the structure cancels the whole growth, and
            // the loop returns so only one alert is sent.
            if (mat.contains("PORTAL") || mat.contains("GATEWAY")) {
                event.setCancelled(true);
                plugin.alertAdmins("Portal destruction via mushroom growth blocked.");
                return;
            }
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBucketEmpty(PlayerBucketEmptyEvent event) {
        Block clicked = event.getBlockClicked();
        org.bukkit.block.BlockFace face = event.getBlockFace();
        // The fluid lands in the block next to the clicked face, so that block is the one checked.
        Block targetBlock = clicked.getRelative(face);
        String targetMat = targetBlock.getType().name();
        if (targetMat.contains("END_PORTAL") || targetMat.contains("ENDER_PORTAL") || targetMat.contains("END_GATEWAY")) {
            event.setCancelled(true);
            // Resyncs the player's inventory so the client does not keep showing the bucket as
            // emptied after the cancel.
            event.getPlayer().updateInventory();
            plugin.alertAdmins(event.getPlayer().getName() + " bucket portal destruction blocked.");
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPlayerPortalTeleport(PlayerTeleportEvent event) {
        PlayerTeleportEvent.TeleportCause cause = event.getCause();
        // END_GATEWAY is matched by name, so the code does not need that enum constant to exist.
        if (cause == PlayerTeleportEvent.TeleportCause.END_PORTAL ||
            cause == PlayerTeleportEvent.TeleportCause.NETHER_PORTAL ||
            cause.name().equals("END_GATEWAY")) {
            
            UUID uuid = event.getPlayer().getUniqueId();
            long now = System.currentTimeMillis();
            Long last = portalCooldownMap.get(uuid);
            // A second portal teleport within 1000 ms is cancelled. The stored time changes only
            // when a teleport is allowed, so cancelled retries do not push the cooldown back.
            if (last != null && (now - last) < 1000) {
                event.setCancelled(true);
                return;
            }
            portalCooldownMap.put(uuid, now);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onProjectileLaunch(ProjectileLaunchEvent event) {
        Projectile proj = event.getEntity();
        if (proj == null) return;
        
        Vector vel = proj.getVelocity();
        // Squared speed above 15.0 (speed above ~3.9) is blocked.
        if (vel.lengthSquared() > 15.0) {
            event.setCancelled(true);
            // The launch is cancelled whatever the shooter is; only a player shooter gets an alert
            // and an incident record.
            if (proj.getShooter() instanceof Player) {
                Player p = (Player) proj.getShooter();
                plugin.alertAdmins(p.getName() + " fast projectile (Bow Bomb / Crash exploit) blocked.");
                plugin.getStatsManager().recordIncident(p.getName(), "CRASH", "Bow Bomb Projectile");
            }
        }
    }

    /**
     * MONITOR priority without ignoreCancelled means this runs last and also runs for cancelled
     * unloads.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onChunkUnload(ChunkUnloadEvent event) {
        Chunk chunk = event.getChunk();
        if (chunk == null) return;
        Entity[] entities = chunk.getEntities();
        for (Entity ent : entities) {
            // Closes every open view of an entity-held inventory in the chunk, so no player keeps
            // that inventory open after its entity has unloaded.
            if (ent instanceof InventoryHolder) {
                Inventory inv = ((InventoryHolder) ent).getInventory();
                if (inv != null) {
                    // A copy: closing a view removes it from the live viewer list.
                    List<HumanEntity> viewers = new ArrayList<>(inv.getViewers());
                    for (HumanEntity viewer : viewers) {
                        viewer.closeInventory();
                    }
                }
            }
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onSelfDamage(EntityDamageByEntityEvent event) {
        org.bukkit.entity.Entity victim = event.getEntity();
        org.bukkit.entity.Entity damager = event.getDamager();
        if (victim instanceof Player && damager instanceof Player) {
            // Cancels damage only when a player is both victim and damager; all other combinations
            // pass through.
            if (victim.equals(damager)) {
                event.setCancelled(true);
            }
        }
    }
}
