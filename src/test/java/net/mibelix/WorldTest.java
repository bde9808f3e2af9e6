/*
 * Tests the plug-in's world protections: the low-TPS emergency mode, the redstone, piston and
 * entity limiters, container reach, illegal items, a set of exploit patches and the admin
 * dashboard. Each test drives the server through harness commands, or fires Bukkit events directly
 * through cancelled(). It then checks the printed lines, the stats manager's recent incidents and
 * whether events end up cancelled. setUp switches anti-bot off and joins Steve before every test.
 * admin() creates a roster admin with a verified GuardCode wherever admin bypasses are being
 * checked.
 */
package net.mibelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.event.world.StructureGrowEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.util.Vector;

import net.mibelix.modules.SmartLagGuard;
import standin.WebhookReceiver;

class WorldTest extends ServerTest {
    /**
     * The server's world, fetched in setUp; tests place blocks and build events in it.
     */
    World world;

    /** An entity with an inventory of its own, such as a chest minecart. */
    static class Cart extends Entity implements InventoryHolder {
        /**
         * An inventory of 27 slots whose holder is the cart itself, so viewers have an inventory
         * tied to an entity rather than a block.
         */
        final Inventory inventory = new Inventory(this, 27, "Minecart");

        Cart(Location l) { super(l); }

        @Override
        public Inventory getInventory() { return inventory; }
    }

    @BeforeEach
    void setUp() throws Exception {
        // Anti-bot is off so the repeated joins in these tests are not limited.
        h.config("anti-bot.enabled", false);
        h.run("guard reload");
        h.run("join Steve");
        world = Bukkit.getServer().getWorld();
    }

    /**
     * Passes only if one printed line of the command equals the expected text exactly. On failure
     * it shows everything the command printed.
     */
    private void expect(String line, String printed) {
        List<String> out = h.run(line);
        assertTrue(out.contains(printed), line + " printed:\n" + String.join("\n", out));
    }

    /**
     * Searches the whole log, not just the last command's output, for each alert with the
     * staff-alert prefix.
     */
    private void alerted(String... alerts) {
        for (String a : alerts) assertTrue(h.lines.contains("[MibeLix] [TCG-Security] " + a), a);
    }

    /**
     * Fires the event through the plugin manager so every registered listener sees it, then
     * reports whether it ended cancelled.
     */
    private static boolean cancelled(Event e) {
        Bukkit.getPluginManager().callEvent(e);
        return e.isCancelled();
    }

    /**
     * Flattens each incident to "player type details", so tests compare plain strings such as
     * "Steve CRASH Inventory Reach".
     */
    private static List<String> incidents() {
        return MibeLix.getInstance().getStatsManager().getRecentIncidents().stream()
                .map(r -> r.getPlayerName() + " " + r.getType() + " " + r.getDetails()).toList();
    }

    private static Player player(String name) { return Bukkit.getPlayerExact(name); }

    /** A roster admin who has set (and so passed) a GuardCode. */
    private void admin(String name) {
        // The name goes on the roster before joining. Setting a GuardCode then verifies the
        // session, and the expected line confirms that it did.
        h.run("guard-add " + name);
        h.run("join " + name);
        expect("chat " + name + " /guardcode set abcd", "[" + name + "] [TCG-Security] GuardCode successfully set! Your session is now verified.");
    }

    /**
     * Polls every 20 ms until the condition holds or the time runs out, then asserts it once more,
     * so a timeout fails.
     */
    private static void awaitTrue(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(20);
        assertTrue(condition.getAsBoolean());
    }

    private void reload(Object... pathsAndValues) throws Exception {
        // Arguments come as path, value pairs. All of them are written before the single reload,
        // and an odd count throws on the missing value.
        for (int i = 0; i < pathsAndValues.length; i += 2) h.config((String) pathsAndValues[i], pathsAndValues[i + 1]);
        h.run("guard reload");
    }

    @Test
    void lowTpsTurnsEmergencyModeOnUntilTpsRecovers() throws Exception {
        // A TPS of 12 switches emergency mode on within the wait.
        h.run("tps 12");
        h.await("[MibeLix] [TCG-Security] 🚨 [SmartLag] Low TPS detected (12.00). Emergency Lag Mode activated.", 6000);
        h.run("setblock 0 64 0 STONE");
        h.run("setblock 1 65 0 DIRT");
        // Under lag, the explosion destroys neither of the two blocks and records an incident
        // instead.
        expect("explode 0 64 0", "Explosion at 0 64 0 destroys 0 blocks");
        assertTrue(incidents().contains("Server CRASH SmartLag: Explosion Damage Cancelled"));
        // 35 entities crowd the chunk so that only 1 of 2 further items may spawn under lag. 14
        // more do the same for creatures.
        h.run("spawn ENTITY 0 64 0 35");
        expect("spawn ITEM 0 64 0 2", "1 of 2 ITEM spawns at 0 64 0 went ahead");
        h.run("spawn ENTITY 0 64 0 14");
        expect("spawn CREATURE 0 64 0 2", "1 of 2 CREATURE spawns at 0 64 0 went ahead");
        // A creature spawn with reason CUSTOM still goes ahead in the same crowded chunk.
        assertFalse(cancelled(new CreatureSpawnEvent(new Location(world, 0, 64, 0), CreatureSpawnEvent.SpawnReason.CUSTOM)));

        // Once TPS is back to 20, the same explosion destroys both blocks.
        h.run("tps 20");
        h.await("[MibeLix] [TCG-Security] 🟢 [SmartLag] Server TPS restored (20.00). Restrictions lifted.", 6000);
        expect("explode 0 64 0", "Explosion at 0 64 0 destroys 2 blocks");
    }

    @Test
    void emergencyModeKeepsItsBandAlertsOncePerMinuteAndObeysTheSwitch() throws Exception {
        SmartLagGuard guard = MibeLix.getInstance().getSmartLagGuard();
        // 15.9 turns the mode on, 18.9 keeps it on after 3 s, and 19 turns it off. The mode is
        // thus held between its on and off levels.
        h.run("tps 15.9");
        awaitTrue(guard::isEmergencyLagMode, 6000);
        h.run("tps 18.9");
        Thread.sleep(3000);
        assertTrue(guard.isEmergencyLagMode());
        h.run("tps 19");
        awaitTrue(() -> !guard.isEmergencyLagMode(), 6000);
        // The second drop turns the mode on again, yet only one low-TPS alert is printed within
        // the minute.
        h.run("tps 10");
        awaitTrue(guard::isEmergencyLagMode, 6000);
        assertEquals(1, h.matching("[MibeLix] [TCG-Security] 🚨 [SmartLag] Low TPS").size());

        // With explosion cancelling off, the block is destroyed even though emergency mode is
        // still on.
        reload("smart-lag.cancel-explosions-under-lag", false);
        h.run("setblock 0 64 0 STONE");
        expect("explode 0 64 0", "Explosion at 0 64 0 destroys 1 blocks");
        // Switching smart-lag off ends the mode, and the restored-alert count stays at one.
        reload("smart-lag.enabled", false);
        awaitTrue(() -> !guard.isEmergencyLagMode(), 6000);
        assertEquals(1, h.matching("[MibeLix] [TCG-Security] 🟢 [SmartLag] Server TPS restored").size());
    }

    @Test
    void lagGuardStopsRedstoneClocksPistonLoopsAndCrowdedChunks() throws Exception {
        // The webhook points at a local receiver. The per-chunk limits become 5 redstone changes
        // and 4 piston moves.
        WebhookReceiver receiver = webhook();
        reload("lag-protection.redstone-limiter.max-ticks-per-chunk", 5, "lag-protection.piston-limiter.max-piston-moves-per-chunk", 4);
        // Chunk 0:0 keeps 5 of 8 changes, and its second burst adds no alert. x = 16 lies in chunk
        // 1:0, which counts separately, giving exactly two alerts and two incidents.
        expect("redstone 0 64 0 8", "5 of 8 redstone changes at 0 64 0 kept their current");
        h.run("redstone 0 64 0 8");
        expect("redstone 16 64 0 8", "5 of 8 redstone changes at 16 64 0 kept their current");
        assertEquals(List.of("[MibeLix] [TCG-Security] Anti-Lag: [world:0:0] High frequency Redstone Clock stopped.",
                "[MibeLix] [TCG-Security] Anti-Lag: [world:1:0] High frequency Redstone Clock stopped."), h.matching("[MibeLix] [TCG-Security] Anti-Lag"));
        assertTrue(incidents().containsAll(List.of("RedstoneClock REDSTONE_LAG Chunk: world:0:0", "RedstoneClock REDSTONE_LAG Chunk: world:1:0")));
        assertEquals(2, MibeLix.getInstance().getStatsManager().getBlockedRedstoneLags());
        // Waits up to 5 s (250 × 20 ms) for the two webhook posts, one per alert.
        for (int i = 0; i < 250 && receiver.bodies().size() < 2; i++) Thread.sleep(20);
        assertEquals(2, receiver.bodies().size());
        assertTrue(receiver.bodies().get(0).contains("\"title\":\"Redstone Clock Blocked\""));

        // Three extend/retract pairs make 6 moves. With a limit of 4, exactly 4 go ahead and a
        // single freeze alert follows.
        Block piston = world.getBlockAt(0, 64, 0);
        int moved = 0;
        for (int i = 0; i < 3; i++) {
            if (!cancelled(new BlockPistonExtendEvent(piston))) moved++;
            if (!cancelled(new BlockPistonRetractEvent(piston))) moved++;
        }
        assertEquals(4, moved);
        assertEquals(1, h.matching("[MibeLix] [TCG-Security] Anti-Lag: [world:0:0] Piston lag machine frozen.").size());
        assertTrue(incidents().contains("PistonLoop REDSTONE_LAG Chunk: world:0:0"));

        // The chunk entity limiter lets 101 of 105 entities through, then only 20 of 30 items, and
        // it refuses a creature.
        expect("spawn ENTITY 0 64 0 105", "101 of 105 ENTITY spawns at 0 64 0 went ahead");
        expect("spawn ITEM 0 64 0 30", "20 of 30 ITEM spawns at 0 64 0 went ahead");
        expect("spawn CREATURE 0 64 0", "0 of 1 CREATURE spawns at 0 64 0 went ahead");
    }

    @Test
    void theServerWideRedstoneCapRaisesNoAlertAndDisabledLimitersLetAllThrough() throws Exception {
        // The server-wide window opened at enable; after a second the first change opens a new one.
        Thread.sleep(1100);
        // The per-chunk limit is raised to 1000 so that only the server-wide cap applies: 500 of
        // 502 changes are kept, with no Redstone Clock alert.
        reload("lag-protection.redstone-limiter.max-ticks-per-chunk", 1000);
        expect("redstone 0 64 0 502", "500 of 502 redstone changes at 0 64 0 kept their current");
        assertTrue(h.matching("Redstone Clock").isEmpty());

        // With all three limiters off, 600 changes, 70 piston extends and every spawn pass.
        reload("lag-protection.redstone-limiter.enabled", false, "lag-protection.piston-limiter.enabled", false,
                "lag-protection.chunk-entity-limiter.enabled", false);
        expect("redstone 0 64 0 600", "600 of 600 redstone changes at 0 64 0 kept their current");
        for (int i = 0; i < 70; i++) assertFalse(cancelled(new BlockPistonExtendEvent(world.getBlockAt(0, 64, 0))));
        expect("spawn ENTITY 0 64 0 130", "130 of 130 ENTITY spawns at 0 64 0 went ahead");
        expect("spawn ITEM 0 64 0 10", "10 of 10 ITEM spawns at 0 64 0 went ahead");
    }

    @Test
    void farContainerClicksAreCancelledNearOnesAndAdminsPass() {
        // The chest at 10 blocks is out of reach and the furnace at 2 is within it. A verified
        // admin is exempt even at 10.
        h.run("setblock 10 64 0 CHEST");
        h.run("setblock 2 64 0 FURNACE");
        expect("interact Steve 10 64 0", "Steve right-clicks CHEST at 10 64 0: cancelled");
        alerted("Steve inventory reach attempt blocked.");
        assertTrue(incidents().contains("Steve CRASH Inventory Reach"));
        expect("interact Steve 2 64 0", "Steve right-clicks FURNACE at 2 64 0");
        admin("Admin");
        expect("interact Admin 10 64 0", "Admin right-clicks CHEST at 10 64 0");
    }

    @Test
    void reachCountsFromTheBlockCentreForEveryContainerAndFollowsConfig() throws Exception {
        // Under the default limit, a container at x 5 is in reach and one at x 6 is not. Every
        // listed container type is checked.
        h.run("setblock 5 64 0 CHEST");
        expect("interact Steve 5 64 0", "Steve right-clicks CHEST at 5 64 0");
        for (String m : List.of("CHEST", "TRAPPED_CHEST", "SHULKER_BOX", "HOPPER", "DISPENSER", "DROPPER", "BLAST_FURNACE", "ANVIL", "BEACON")) {
            h.run("setblock 6 64 0 " + m);
            expect("interact Steve 6 64 0", "Steve right-clicks " + m + " at 6 64 0: cancelled");
        }
        // Non-container blocks such as DIRT are not reach-checked, even at 9.
        h.run("setblock 9 64 0 DIRT");
        expect("interact Steve 9 64 0", "Steve right-clicks DIRT at 9 64 0");
        // A limit of 49 squared blocks (7 blocks) lets the block at 6 through.
        reload("reach-protection.max-interaction-distance-squared", 49.0);
        expect("interact Steve 6 64 0", "Steve right-clicks BEACON at 6 64 0");
        // With reach protection disabled, even a chest at 30 opens.
        reload("reach-protection.enabled", false);
        h.run("setblock 30 64 0 CHEST");
        expect("interact Steve 30 64 0", "Steve right-clicks CHEST at 30 64 0");
    }

    @Test
    void illegalItemsAreClearedAndDropsRemovedWhileBadBooksKickAndSignsAreCleaned() throws Exception {
        // BEDROCK held in survival is illegal: the click is cancelled and slot 0 becomes AIR.
        h.run("give Steve BEDROCK");
        expect("click Steve 0", "Steve clicks slot 0 of Inventory: cancelled");
        alerted("Steve illegal item cleared from inventory");
        assertEquals(Material.AIR, player("Steve").getInventory().getItem(0).getType());
        // In creative mode a BARRIER item is not treated as illegal.
        h.run("gamemode creative Steve");
        h.run("give Steve BARRIER");
        expect("click Steve 0", "Steve clicks slot 0 of Inventory");
        h.run("gamemode survival Steve");

        // A stack of 65 exceeds the stack limit of 64.
        h.run("give Steve DIRT 65");
        // The drop goes ahead and its entity is removed: the item is gone, not handed back.
        expect("drop Steve", "Steve drops DIRT");
        alerted("Steve illegal item drop cancelled");
        assertEquals(0, player("Steve").getLocation().getChunk().getEntities().length);
        assertEquals(null, player("Steve").getInventory().getItemInMainHand());

        // The 50-character line is cut to 45, the format-string line is emptied, and "ok" is kept.
        expect("sign Steve 0 64 5 " + "a".repeat(50) + "|%s%s%s%s|ok", "Sign at 0 64 5: " + "a".repeat(45) + "||ok|");
        alerted("Steve sign line truncated", "Steve sign translation crash string cleared");

        // 50 pages pass. At 51 the book is cancelled and Steve is kicked.
        expect("book Steve " + String.join("|", Collections.nCopies(50, "page")), "Steve writes a book of 50 pages");
        expect("book Steve " + String.join("|", Collections.nCopies(51, "page")), "Steve writes a book of 51 pages: cancelled");
        h.await("Steve was kicked: [Security] Invalid packet or exploit detected.", 5000);
        alerted("Steve Book exploit attempt blocked");
    }

    /**
     * Sets the name and lore through the item meta, then nests depth maps under key "k" to give
     * the tag that depth.
     */
    private static ItemStack item(Material m, int amount, String name, List<String> lore, int depth) {
        ItemStack item = new ItemStack(m, amount);
        if (name != null) item.getItemMeta().setDisplayName(name);
        if (lore != null) item.getItemMeta().setLore(lore);
        // Every level replaces tag with the new inner map, so depth 16 gives 16 nested maps.
        Map<String, Object> tag = item.getTag();
        for (int i = 0; i < depth; i++) {
            Map<String, Object> inner = new LinkedHashMap<>();
            tag.put("k", inner);
            tag = inner;
        }
        return item;
    }

    @Test
    void everyItemRuleCutsInJustPastItsLimit() throws Exception {
        // Each item maps to whether a click on it must be cancelled.
        Map<ItemStack, Boolean> cases = new LinkedHashMap<>();
        for (Material m : List.of(Material.COMMAND_BLOCK, Material.CHAIN_COMMAND_BLOCK, Material.STRUCTURE_BLOCK, Material.JIGSAW,
                Material.DEBUG_STICK, Material.LIGHT)) cases.put(new ItemStack(m), true);
        // Every value sits exactly at its limit: a stack of 64, a 128-character name, 25 lore
        // lines of 256 characters and depth 16. Each case after it goes one step past a single
        // limit.
        cases.put(item(Material.DIRT, 64, "n".repeat(128), Collections.nCopies(25, "l".repeat(256)), 16), false);
        cases.put(item(Material.DIRT, 65, null, null, 0), true);
        cases.put(item(Material.DIRT, 1, "n".repeat(129), null, 0), true);
        // A display name made of format specifiers is illegal whatever its length.
        cases.put(item(Material.DIRT, 1, "%s%s%s%s", null, 0), true);
        cases.put(item(Material.DIRT, 1, null, Collections.nCopies(26, "l"), 0), true);
        cases.put(item(Material.DIRT, 1, null, List.of("l".repeat(257)), 0), true);
        cases.put(item(Material.DIRT, 1, null, null, 17), true);
        // A single written-book page of 257 characters is one past the page limit.
        ItemStack book = new ItemStack(Material.WRITTEN_BOOK);
        ((BookMeta) book.getItemMeta()).setPages(List.of("x".repeat(257)));
        cases.put(book, true);
        // A firework rocket with power 4 is cancelled.
        ItemStack rocket = new ItemStack(Material.FIREWORK_ROCKET);
        ((FireworkMeta) rocket.getItemMeta()).setPower(4);
        cases.put(rocket, true);
        for (Map.Entry<ItemStack, Boolean> c : cases.entrySet()) {
            player("Steve").getInventory().setItem(0, c.getKey());
            String type = c.getKey().getType().name();
            expect("click Steve 0", "Steve clicks slot 0 of Inventory" + (c.getValue() ? ": cancelled" : ""));
            // A cancelled click also clears the item itself, so its type turns to AIR.
            assertEquals(c.getValue() ? "AIR" : type, c.getKey().getType().name());
        }

        // With illegal-item blocking off, bedrock passes, but a stack of 65 is still cancelled.
        reload("nbt-protection.block-illegal-items", false);
        h.run("give Steve BEDROCK");
        expect("click Steve 0", "Steve clicks slot 0 of Inventory");
        h.run("give Steve BEDROCK 65");
        expect("click Steve 0", "Steve clicks slot 0 of Inventory: cancelled");
    }

    @Test
    void exploitPatchesCancelEachTrick() throws Exception {
        Player steve = player("Steve");
        // A bed used on dirt next to wheat counts as crop duplication. Redstone placed on a
        // trapdoor is refused and no block is placed.
        h.run("setblock 0 63 3 DIRT");
        h.run("setblock 1 64 3 WHEAT");
        h.run("give Steve RED_BED");
        expect("interact Steve 0 63 3 UP", "Steve right-clicks DIRT at 0 63 3: cancelled");
        h.run("setblock 5 64 5 OAK_TRAPDOOR");
        expect("place Steve 5 65 5 REDSTONE_WIRE", "Steve places REDSTONE_WIRE at 5 65 5: cancelled");
        assertEquals(Material.AIR, world.getType(5, 65, 5));

        // An upward-facing dispenser at y 319 would dispense out of the world.
        h.run("setblock 0 319 0 DISPENSER UP");
        assertTrue(cancelled(new BlockDispenseEvent(world.getBlockAt(0, 319, 0))));
        assertTrue(h.lines.contains("[MibeLix] Dispenser dispensing out of world bounds blocked at 0,319,0"));
        // A growth that would replace a nether portal block is cancelled.
        h.run("setblock 3 70 3 NETHER_PORTAL");
        assertTrue(cancelled(new StructureGrowEvent(world, List.of(world.getBlockAt(3, 69, 3).getState(), world.getBlockAt(3, 70, 3).getState()))));
        // Emptying a bucket into an end portal is cancelled.
        h.run("setblock 7 64 7 END_PORTAL");
        assertTrue(cancelled(new PlayerBucketEmptyEvent(steve, world.getBlockAt(7, 63, 7), BlockFace.UP)));
        // A nether-portal teleport passes, while an end-portal teleport is cancelled.
        assertFalse(cancelled(new PlayerTeleportEvent(steve, TeleportCause.NETHER_PORTAL)));
        assertTrue(cancelled(new PlayerTeleportEvent(steve, TeleportCause.END_PORTAL)));
        // A player's arrow at speed 4 is cancelled, and so is Steve damaging himself.
        Projectile arrow = new Projectile(steve.getLocation(), steve);
        arrow.setVelocity(new Vector(4, 0, 0));
        assertTrue(cancelled(new ProjectileLaunchEvent(arrow)));
        assertTrue(cancelled(new EntityDamageByEntityEvent(steve, steve)));

        alerted("Steve crop duplication attempt blocked.", "Steve redstone trapdoor crash attempt blocked.",
                "Portal destruction via mushroom growth blocked.", "Steve bucket portal destruction blocked.",
                "Steve fast projectile (Bow Bomb / Crash exploit) blocked.");
        assertTrue(incidents().containsAll(List.of("Steve DUPLICATION Bed Crop Duplication", "Steve CRASH Redstone Trapdoor Crash",
                "Steve CRASH Bow Bomb Projectile")));

        // The cart is added to its chunk's entities so that the unload finds it. After the unload,
        // all three viewers are back on their own inventory.
        Cart cart = new Cart(new Location(world, 40, 64, 40));
        cart.getLocation().getChunk().entities().add(cart);
        h.run("join Alex");
        h.run("join Bob");
        List<Player> viewers = List.of(steve, player("Alex"), player("Bob"));
        for (Player p : viewers) p.openInventory(cart.getInventory());
        Bukkit.getPluginManager().callEvent(new ChunkUnloadEvent(cart.getLocation().getChunk()));
        for (Player p : viewers) assertSame(p.getInventory(), p.getOpenInventory());
    }

    @Test
    void patchesLeaveHarmlessCasesAlone() throws Exception {
        Player steve = player("Steve");
        // With no crop touching the bed's block, or with dirt in hand instead of a bed, the click
        // passes.
        h.run("setblock 0 63 3 DIRT");
        h.run("setblock 1 64 4 WHEAT");
        h.run("setblock 1 63 3 CARROTS");
        h.run("give Steve RED_BED");
        expect("interact Steve 0 63 3 UP", "Steve right-clicks DIRT at 0 63 3");
        h.run("setblock 0 64 4 POTATOES");
        h.run("give Steve DIRT");
        expect("interact Steve 0 63 3 UP", "Steve right-clicks DIRT at 0 63 3");
        h.run("setblock 5 64 5 STONE");
        expect("place Steve 5 65 5 REDSTONE_WIRE", "Steve places REDSTONE_WIRE at 5 65 5");

        // A dispenser at the top facing north passes, and so does one a block lower facing up. One
        // at y 1 facing down is cancelled.
        h.run("setblock 0 319 0 DISPENSER NORTH");
        h.run("setblock 0 318 1 DISPENSER UP");
        h.run("setblock 0 1 2 DISPENSER DOWN");
        assertFalse(cancelled(new BlockDispenseEvent(world.getBlockAt(0, 319, 0))));
        assertFalse(cancelled(new BlockDispenseEvent(world.getBlockAt(0, 318, 1))));
        assertTrue(cancelled(new BlockDispenseEvent(world.getBlockAt(0, 1, 2))));

        // End-gateway and command teleports pass.
        assertFalse(cancelled(new PlayerTeleportEvent(steve, TeleportCause.END_GATEWAY)));
        assertFalse(cancelled(new PlayerTeleportEvent(steve, TeleportCause.COMMAND)));
        // Right after those two teleports a nether-portal teleport is cancelled, yet 1.1 s later
        // it passes.
        assertTrue(cancelled(new PlayerTeleportEvent(steve, TeleportCause.NETHER_PORTAL)));
        Thread.sleep(1100);
        assertFalse(cancelled(new PlayerTeleportEvent(steve, TeleportCause.NETHER_PORTAL)));

        // An arrow at about 3.74 (√14) passes, below the 4 refused in the other test.
        Projectile arrow = new Projectile(steve.getLocation(), steve);
        arrow.setVelocity(new Vector(3, 2, 1));
        assertFalse(cancelled(new ProjectileLaunchEvent(arrow)));
        // A shot at speed 5 from a shooter that is not a player is cancelled, yet no
        // fast-projectile alert is printed.
        Projectile shot = new Projectile(steve.getLocation(), new Object());
        shot.setVelocity(new Vector(0, 5, 0));
        assertTrue(cancelled(new ProjectileLaunchEvent(shot)));
        assertTrue(h.matching("fast projectile").isEmpty());

        // Damage from another player is allowed, and none of these cases records an incident.
        h.run("join Alex");
        assertFalse(cancelled(new EntityDamageByEntityEvent(player("Alex"), steve)));
        assertTrue(incidents().isEmpty());
    }

    @Test
    void dashboardOpensForAdminsAndEveryButtonDoesItsJob() throws Exception {
        admin("Admin");
        h.run("chat Admin /guard gui");
        List<String> panel = h.run("inv Admin");
        // The panel has 54 slots, and each listed button must start a line in its slot.
        assertEquals("Admin sees [TCG-Guard] Radar & Dashboard (54 slots)", panel.get(0));
        for (String start : List.of("4 NETHER_STAR \"MibeLix Live Threat Radar\"", "22 STONE \"Smart-Lag Emergency Saver\"",
                "38 PAPER \"Live Incident Feed\"", "40 WRITABLE_BOOK \"Change Language\"", "42 EMERALD \"Reload Configuration\"",
                "49 BARRIER \"Reset Quarantine & Attack Mode\"")) {
            assertTrue(panel.stream().anyMatch(l -> l.startsWith(start)), start);
        }
        File configFile = new File(h.dataFolder, "config.yml");

        // Slot 22 turns smart-lag off in config.yml and relabels its button DISABLED.
        expect("click Admin 22", "Admin clicks slot 22 of [TCG-Guard] Radar & Dashboard: cancelled");
        assertFalse(YamlConfiguration.loadConfiguration(configFile).getBoolean("smart-lag.enabled", true));
        assertTrue(h.run("inv Admin").stream().anyMatch(l -> l.startsWith("22 STONE") && l.contains("State: DISABLED")));

        // The value is written to config before the click, so slot 42's reload must pick up 123.
        h.config("packet-protection.max-packets-per-second", 123);
        expect("click Admin 42", "[Admin] [TCG-Security] Configuration and security lists reloaded successfully.");
        assertEquals(123, MibeLix.getInstance().getConfigManager().getMaxPacketsPerSecond());

        // Slot 49 clears the attack mode set here.
        MibeLix.getInstance().getThreatIntelligence().triggerAttackMode();
        expect("click Admin 49", "[Admin] [TCG-Security] All IP quarantines and attack states have been reset.");
        assertFalse(MibeLix.getInstance().getThreatIntelligence().isUnderAttack());

        // Slot 40 moves the language from English to Turkish. It rewrites the head of config.yml
        // and retitles the panel.
        expect("click Admin 40", "[Admin] [TCG-Güvenlik] Dil başarıyla değiştirildi: TR");
        assertTrue(Files.readString(configFile.toPath()).startsWith("# aktif dil secimi: en (ingilizce), tr (turkce), es (ispanyolca)\nlanguage: tr\n"));
        assertEquals("Admin sees [TCG-Guard] Radar & Kontrol Paneli (54 slots)", h.run("inv Admin").get(0));

        // After leaving the roster, a click on slot 10 is cancelled and the panel closes. The
        // netty shield setting stays true.
        h.run("guard-remove Admin");
        expect("click Admin 10", "Admin clicks slot 10 of [TCG-Guard] Radar & Kontrol Paneli: cancelled");
        assertSame(player("Admin").getInventory(), player("Admin").getOpenInventory());
        assertTrue(YamlConfiguration.loadConfiguration(configFile).getBoolean("packet-protection.netty-pipeline-shield", false));
    }

    @Test
    void dashboardCyclesLanguagesTogglesBackAndIgnoresOtherInventories() throws Exception {
        // Steve is not on the roster, so the dashboard is denied.
        expect("chat Steve /guard gui", "[Steve] [TCG-Security] You do not have permission to use this.");
        admin("Admin");
        h.run("give Admin DIRT");
        // Clicks in the admin's own inventory go ahead. In the panel, a slot past 54 and an empty
        // slot are both cancelled.
        expect("click Admin 0", "Admin clicks slot 0 of Inventory");
        h.run("chat Admin /guard gui");
        expect("click Admin 60", "Admin clicks slot 60 of [TCG-Guard] Radar & Dashboard: cancelled");
        expect("click Admin 0", "Admin clicks slot 0 of [TCG-Guard] Radar & Dashboard: cancelled");
        File configFile = new File(h.dataFolder, "config.yml");
        // Slot 24 switches the webhook on and a second click switches it off.
        h.run("click Admin 24");
        assertTrue(YamlConfiguration.loadConfiguration(configFile).getBoolean("discord-webhook.enabled", false));
        h.run("click Admin 24");
        assertFalse(YamlConfiguration.loadConfiguration(configFile).getBoolean("discord-webhook.enabled", true));

        // Languages cycle en, tr, es, en, and each step rewrites the opening comment of
        // config.yml.
        h.run("click Admin 40");
        expect("click Admin 40", "[Admin] [TCG-Seguridad] Idioma cambiado con éxito a: ES");
        assertTrue(Files.readString(configFile.toPath()).startsWith("# seleccion de idioma"));
        expect("click Admin 40", "[Admin] [TCG-Security] Language changed to: EN");
        assertTrue(Files.readString(configFile.toPath()).startsWith("# active language: en (english), tr (turkish), es (spanish)\nlanguage: en\n"));
    }
}
