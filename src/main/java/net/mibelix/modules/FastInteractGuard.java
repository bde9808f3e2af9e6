/*
 * Decides, when called by other code, whether a block break came too soon after its dig start or
 * whether a player placed too many blocks within one 50 ms window; each check returns true to ask
 * the caller to cancel and reports to admins and incident stats. recordDigStart must run before
 * checkFastBreak for a break to be judged at all, while checkFastPlace keeps its own per-player
 * window start and count. State is kept per UUID and cleared by removePlayer, or for everyone at
 * once by cleanup.
 */
package net.mibelix.modules;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mibelix.MibeLix;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;

/**
 * FastInteractGuard — Instant otomatik koruma
 *
 * Korunan saldırılar:
 * • FastPlace    — Blok yükseltmeleri (tower build)
 * • FastBreak    — Çok hızlı blok kırma (insta-breaks, efficiency cheat)
 *
 * Güvenlik politikası:
 * • Creative mod oyuncuları muaftır.
 * • Haste efekti olan oyuncular FastBreak kontrolünden muaftır.
 * • Bukkit API üzerinden çalışır; NMS gerekmez.
 */
public class FastInteractGuard {

    private final MibeLix plugin;

    // oyuncu → son kazma süresi (ms)
    private final Map<UUID, Long> lastBlockDigStart = new ConcurrentHashMap<>();
    // oyuncu → son blok koyma süresi (ms)
    private final Map<UUID, Long> lastBlockPlaceTime = new ConcurrentHashMap<>();
    // oyuncu → tick başına blok sayısı
    private final Map<UUID, Integer> placesThisTick = new ConcurrentHashMap<>();
    /**
     * Start time in ms of the player's current 50 ms placement window, paired with the running
     * count in placesThisTick.
     */
    private final Map<UUID, Long>    lastPlaceTickTime = new ConcurrentHashMap<>(); // tick bucket

    /**
     * Size of lastBlockDigStart above which cleanup empties every map at once.
     */
    private static final int MAX_MAP_ENTRIES = 3000;

    public FastInteractGuard(MibeLix plugin) {
        this.plugin = plugin;
    }

    /* ─────────────────────────────────────────────────────────
     * KAZMA BAŞLANGICI KAYDET
     * ───────────────────────────────────────────────────────── */
    public void recordDigStart(Player player) {
        if (player == null) return;
        // Overwrites any earlier start, so the break check always measures from the latest dig
        // start.
        lastBlockDigStart.put(player.getUniqueId(), System.currentTimeMillis());
    }

    /* ─────────────────────────────────────────────────────────
     * FastBreak KONTROL
     *
     * @param player   kazan oyuncu
     * @param block    kazılan blok
     * @return true → iptal et
     * ───────────────────────────────────────────────────────── */
    public boolean checkFastBreak(Player player, Block block) {
        if (player == null || block == null) return false;
        if (player.getGameMode() == GameMode.CREATIVE) return false;
        if (!plugin.getConfig().getBoolean("packet-protection.fast-interact.block-fast-break", true))
            return false;

        UUID uuid = player.getUniqueId();
        Long digStart = lastBlockDigStart.get(uuid);
        long now = System.currentTimeMillis();

        // Without a recorded dig start no verdict is possible, so the break is allowed.
        if (digStart == null) return false;

        long elapsedMs = now - digStart;
        Material blockType = block.getType();

        // Bazı bloklar anında kırılabilir (çiçek, meşale vb.)
        if (isInstaBreakBlock(blockType)) return false;

        // Haste efekti varsa kontrol etme
        boolean hasHaste = player.hasPotionEffect(PotionEffectType.FAST_DIGGING);

        // Under 60 ms counts as too fast: a start at 1000 ms and a break at 1040 ms gives 40 ms
        // and returns true. The start is not cleared afterwards, so later breaks measure from the
        // same start until recordDigStart runs again.
        if (!hasHaste && elapsedMs < 60L) {
            plugin.alertAdmins(player.getName() + " FastBreak detected (" + blockType.name() + " broken in " + elapsedMs + "ms)");
            plugin.getStatsManager().recordIncident(player.getName(), "FAST_BREAK", "Fast Break ("+elapsedMs+"ms): " + blockType.name());
            return true;
        }

        return false;
    }

    /* ─────────────────────────────────────────────────────────
     * FastPlace KONTROL
     *
     * Bir tick içinde aynı oyuncu için kabul edilebilir blok koyma
     * limitini geçerse uyarı üretir.
     *
     * @return true → iptal et
     * ───────────────────────────────────────────────────────── */
    public boolean checkFastPlace(Player player) {
        if (player == null) return false;
        if (!plugin.getConfig().getBoolean("packet-protection.fast-interact.block-fast-place", true))
            return false;

        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();

        Long lastTick = lastPlaceTickTime.get(uuid);
        // Window trace with the default max of 4: places at 0, 10, 20, 30 and 40 ms give counts 1
        // to 5, and the fifth returns true; the window start does not move inside the window, so a
        // place at 51 ms opens a new window with count 1.
        if (lastTick != null && now - lastTick <= 50) {
            int count = placesThisTick.getOrDefault(uuid, 0) + 1;
            placesThisTick.put(uuid, count);

            int max = plugin.getConfig().getInt("packet-protection.fast-interact.max-places-per-tick", 4);
            if (count > max) {
                plugin.alertAdmins(player.getName() + " FastPlace blocked (" + count + " blocks/tick)");
                plugin.getStatsManager().recordIncident(player.getName(), "FAST_PLACE", "Fast Place: " + count + "/tick");
                return true;
            }
        } else {
            lastPlaceTickTime.put(uuid, now);
            placesThisTick.put(uuid, 1);
        }
        return false;
    }

    /* ─────────────────────────────────────────────────────────
     * YARDIMCI
     * ───────────────────────────────────────────────────────── */
    private boolean isInstaBreakBlock(Material m) {
        // Null and AIR count as instant, so no verdict is given; other names match by substring,
        // so names such as REDSTONE_TORCH or OAK_SAPLING are covered too.
        if (m == null) return true;
        String name = m.name();
        return name.contains("FLOWER") || name.contains("TORCH") ||
                name.contains("SAPLING") || name.contains("GRASS") ||
                name.contains("REDSTONE") || name.contains("REED") ||
                name.contains("SUGAR_CANE") || name.contains("CROPS") ||
                name.equals("WHEAT") || name.equals("CARROTS") || name.equals("POTATOES") ||
                name.equals("BEETROOTS") || name.equals("NETHER_WART") ||
                name.contains("TRIPWIRE") || name.contains("LEVER") ||
                name.contains("BUTTON") || m == Material.AIR;
    }

    public void removePlayer(UUID uuid) {
        lastBlockDigStart.remove(uuid);
        lastBlockPlaceTime.remove(uuid);
        placesThisTick.remove(uuid);
        lastPlaceTickTime.remove(uuid);
    }

    public void cleanup() {
        // Only the dig map's size is tested, but all four maps are cleared together so the place
        // window and its count never fall out of step.
        if (lastBlockDigStart.size() > MAX_MAP_ENTRIES) {
            lastBlockDigStart.clear();
            lastBlockPlaceTime.clear();
            placesThisTick.clear();
            lastPlaceTickTime.clear();
        }
    }
}
