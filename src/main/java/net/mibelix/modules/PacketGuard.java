/*
 * Screens every incoming play-phase packet from a client and cancels, kicks or reports the ones
 * that break a set of exploit and abuse rules before the server handles them. register builds the
 * list of client packet types, then installs one listener whose onPacketReceiving runs the checks
 * in a fixed order and returns at the first check that cancels, and one that hands each handshake's
 * address to ThreatIntelligence.recordHandshake. The private check methods only
 * inspect a packet and return true when it should be dropped; the listener decides what follows,
 * such as kicking, alerting, recording an incident or sending a webhook alert. Config, rate
 * limiter and validator are fetched from the guard on every packet.
 */
package net.mibelix.modules;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.wrappers.BlockPosition;
import com.comphenix.protocol.wrappers.EnumWrappers;
import com.comphenix.protocol.wrappers.WrappedChatComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.mibelix.MibeLix;
import net.mibelix.api.Compatibility;
import net.mibelix.config.ConfigManager;

import org.bukkit.GameMode;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Holds no per-player state of its own; rate counters, dig timings and click history live in the
 * guard's limiter and sub-guards, so this class can be built once and registered once.
 */
public class PacketGuard {

    /**
     * Owning plugin, used both as the listener's plugin handle and as the source of every
     * collaborator and reporting call.
     */
    private final MibeLix guard;
    /**
     * Captured once at construction, so ProtocolLib must already be loaded when this object is
     * created.
     */
    private final ProtocolManager protocolManager;

    public PacketGuard(MibeLix guard) {
        this.guard = guard;
        this.protocolManager = ProtocolLibrary.getProtocolManager();
    }

    /**
     * Attempts to dynamically grab all supported PLAY.Client packets
     * and registers a receiving listener for them.
     */
    public void register() {
        // Filled with every client play type the loaded ProtocolLib reports as supported, or with
        // the named fallback set if that enumeration throws.
        List<PacketType> clientPackets = new ArrayList<>();
        try {
            // If the lookup throws, nothing collected so far is cleared, and the fallback adds
            // named types to whatever is already in the list.
            for (PacketType type : PacketType.Play.Client.getInstance().values()) {
                if (type != null && type.isSupported()) {
                    clientPackets.add(type);
                }
            }
        } catch (Exception e) {
            // Fallback to selected important packets looked up by field name
            addPacketIfAvailable(clientPackets, "CHAT");
            // Each name is looked up separately, so a name the loaded ProtocolLib lacks is skipped
            // without affecting the others.
            addPacketIfAvailable(clientPackets, "POSITION");
            addPacketIfAvailable(clientPackets, "POSITION_LOOK");
            addPacketIfAvailable(clientPackets, "FLYING");
            addPacketIfAvailable(clientPackets, "LOOK");
            addPacketIfAvailable(clientPackets, "CUSTOM_PAYLOAD");
            addPacketIfAvailable(clientPackets, "WINDOW_CLICK");
            addPacketIfAvailable(clientPackets, "BLOCK_PLACE");
            addPacketIfAvailable(clientPackets, "BLOCK_DIG");
            addPacketIfAvailable(clientPackets, "TAB_COMPLETE");
            addPacketIfAvailable(clientPackets, "SET_CREATIVE_SLOT");
            addPacketIfAvailable(clientPackets, "ARM_ANIMATION");
            addPacketIfAvailable(clientPackets, "HELD_ITEM_SLOT");
            addPacketIfAvailable(clientPackets, "USE_ENTITY");
            addPacketIfAvailable(clientPackets, "SETTINGS");
            addPacketIfAvailable(clientPackets, "STEER_VEHICLE");
            addPacketIfAvailable(clientPackets, "TRANSACTION");
            addPacketIfAvailable(clientPackets, "ENTITY_ACTION");
            addPacketIfAvailable(clientPackets, "ABILITIES");
            addPacketIfAvailable(clientPackets, "UPDATE_SIGN");
            addPacketIfAvailable(clientPackets, "CLIENT_COMMAND");
            addPacketIfAvailable(clientPackets, "CLOSE_WINDOW");
            addPacketIfAvailable(clientPackets, "ENCHANT_ITEM");
        }

        // HIGHEST priority places this listener late among receiving listeners, so cancellations
        // made by lower-priority listeners are visible through isCancelled below.
        protocolManager.addPacketListener(new PacketAdapter(guard, ListenerPriority.HIGHEST, clientPackets) {
            @Override
            public void onPacketReceiving(PacketEvent event) {
                // Packets another listener already cancelled are neither checked nor counted here.
                if (event.isCancelled())
                    return;

                Player player = event.getPlayer();
                // A packet can arrive before a Player object exists for the connection; such
                // packets are passed through unchecked.
                if (player == null)
                    return;

                // Bypassed players skip every check below, including rate limiting.
                if (BypassManager.isBypassed(player))
                    return;

                ConfigManager cfg = guard.getConfigManager();
                RateLimiter limiter = guard.getRateLimiter();
                NbtValidator nbtValidator = guard.getNbtValidator();
                PacketType type = event.getPacketType();
                PacketContainer packet = event.getPacket();

                // Upper-cased name used for string comparisons and as the key into the per-type
                // limit map, so config keys must be upper case to match.
                String typeName = type.name().toUpperCase();

                // ==========================================
                // 1. LOG4J / JNDI INJECTION (Chat packets)
                // ==========================================
                if (typeName.equals("CHAT")) {
                    try {
                        // readSafely returns null when the packet has no string field, and the
                        // null check then skips the scan.
                        String msg = packet.getStrings().readSafely(0);
                        if (msg != null && nbtValidator.containsLog4jExploit(msg)) {
                            event.setCancelled(true);
                            // The packet is cancelled before the kick so the message never reaches
                            // chat handling even though the player is removed in the same tick.
                            guard.kickPlayer(player, cfg.getKickMessageExploit());
                            guard.alertAdmins("§4[LOG4J] §c" + player.getName() + " Log4J/JNDI attack blocked: "
                                    + sanitizeForLog(msg));
                            guard.getStatsManager().recordIncident(player.getName(), "LOG4J",
                                    "JNDI Injection: " + sanitizeForLog(msg));
                            guard.getDiscordWebhook().sendAlert("Log4J Attack Blocked", player.getName(),
                                    "JNDI Injection (CVE-2021-44228)", "Message: " + sanitizeForLog(msg), 0xFF0000);
                            // The message is sanitized separately for each of the three reports;
                            // the raw text is never written to alerts, stats or the webhook.
                            return;
                        }
                    } catch (Exception ignored) {
                    }
                }

                // ==========================================
                // 2. DEAD PLAYER EXPLOIT
                // ==========================================
                if (player.isDead() && type != PacketType.Play.Client.CLIENT_COMMAND
                        && type != PacketType.Play.Client.KEEP_ALIVE) {
                    // A dead player may only send CLIENT_COMMAND, the packet used to respawn, and
                    // KEEP_ALIVE, without which the server times the connection out; everything
                    // else is dropped silently without a kick or report.
                    event.setCancelled(true);
                    return;
                }

                // ==========================================
                // HELD ITEM SLOT EXPLOIT
                // ==========================================
                if (type == PacketType.Play.Client.HELD_ITEM_SLOT) {
                    try {
                        // If the packet has no integer field, unboxing the null result throws and
                        // the catch lets the packet continue to the next checks.
                        int slot = packet.getIntegers().readSafely(0);
                        // Only hotbar indexes 0 to 8 pass; for example slot 9 or slot -1 cancels
                        // the packet and kicks the player.
                        if (slot < 0 || slot > 8) {
                            event.setCancelled(true);
                            guard.kickPlayer(player, cfg.getKickMessageExploit());
                            guard.alertAdmins(
                                    player.getName() + " invalid held item slot (" + slot + ") exploit blocked - KICK");
                            guard.getStatsManager().recordIncident(player.getName(), "CRASH",
                                    "Invalid Held Item Slot: " + slot);
                            return;
                        }
                    } catch (Exception ignored) {
                    }
                }

                // ==========================================
                // BLOCK INTERACT SPAM (Fast Place / Fast Dig)
                // ==========================================
                if (type == PacketType.Play.Client.BLOCK_PLACE) {
                    // Fast Block Place check
                    if (guard.getFastInteractGuard().checkFastPlace(player)) {
                        event.setCancelled(true);
                        return;
                    }
                    try {
                        // The first integer is read as the face direction: 0 to 5 are the six
                        // faces and 255 is also accepted, so direction 6 is cancelled while 255
                        // passes.
                        int direction = packet.getIntegers().readSafely(0);
                        // Out-of-range values are cancelled silently with no kick or report,
                        // unlike the held-slot check above.
                        if (direction < 0 || direction > 5) {
                            if (direction != 255) {
                                event.setCancelled(true);
                                return;
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }

                // Fast Block Break check (BLOCK_DIG packet with STOP_DESTROY action)
                if (type == PacketType.Play.Client.BLOCK_DIG) {
                    try {
                        // START records when digging began and STOP is compared against that
                        // record, so the break check relies on the start packet having passed
                        // through this listener first.
                        EnumWrappers.PlayerDigType action = packet.getPlayerDigTypes().readSafely(0);
                        if (action != null) {
                            if (action == EnumWrappers.PlayerDigType.START_DESTROY_BLOCK) {
                                // Record dig start time
                                guard.getFastInteractGuard().recordDigStart(player);
                            } else if (action == EnumWrappers.PlayerDigType.STOP_DESTROY_BLOCK) {
                                // Check for fast breaking by analyzing block position
                                BlockPosition blockPos = packet.getBlockPositionModifier().readSafely(0);
                                // The block is resolved in the player's current world from the
                                // packet position; a missing position skips the fast-break check.
                                if (blockPos != null && player.getWorld() != null) {
                                    Block targetBlock = player.getWorld().getBlockAt(
                                        blockPos.getX(), blockPos.getY(), blockPos.getZ());

                                    // checkFastBreak gets the actual block so the guard can judge
                                    // timing against that block; a true result drops the stop
                                    // packet silently.
                                    if (guard.getFastInteractGuard().checkFastBreak(player, targetBlock)) {
                                        event.setCancelled(true);
                                        return;
                                    }
                                }
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }

                // ==========================================
                // CLICK PATTERN DETECTION (Auto-clicker)
                // ==========================================
                if (type == PacketType.Play.Client.ARM_ANIMATION) {
                    // Swings are fed to click analysis before the global rate check, so a swing
                    // cancelled here never reaches the rate limiter.
                    if (guard.getClickAnalysisGuard().analyzeClick(player, "ARM_ANIMATION")) {
                        event.setCancelled(true);
                        return;
                    }
                }

                // ==========================================
                // GLOBAL RATE LIMIT PROTECTION
                // ==========================================
                if (limiter.checkGlobalPacketRate(player.getUniqueId(), cfg.getMaxPacketsPerSecond())) {
                    // Reached only by packets that survived every earlier check; exceeding the
                    // configured per-second total cancels, kicks and reports through all three
                    // channels.
                    event.setCancelled(true);
                    guard.kickPlayer(player, cfg.getKickMessagePacketFlood());
                    guard.alertAdmins(player.getName() + " packet flood limit reached.");
                    guard.getStatsManager().recordIncident(player.getName(), "PACKET_FLOOD",
                            "Global Limit (" + cfg.getMaxPacketsPerSecond() + "+/s)");
                    guard.getDiscordWebhook().sendAlert("Packet Flood Blocked", player.getName(),
                            "Excessive Packet Rate", "Limit: " + cfg.getMaxPacketsPerSecond() + "/s", 0xFF0000);
                    return;
                }

                // ==========================================
                // SPECIFIC PACKET TYPE RATE LIMITS (Micro Throttling)
                // ==========================================
                Map<String, Integer> specLimits = cfg.getPacketSpecificLimits();
                // Only types listed in the config map get a per-type limit; other types are
                // governed solely by the global rate above.
                if (specLimits.containsKey(typeName)) {
                    // The per-type limiter is keyed by player id and type name, so each listed
                    // type has its own independent counter per player.
                    int specLimit = specLimits.get(typeName);
                    if (limiter.checkSpecificPacketRate(player.getUniqueId(), typeName, specLimit)) {
                        event.setCancelled(true);
                        guard.alertAdmins(player.getName() + " excessive " + typeName + " packets.");
                        guard.getStatsManager().recordIncident(player.getName(), "PACKET_FLOOD",
                                "Micro Limit: " + typeName);
                        return;
                    }
                }

                // ==========================================
                // INVALID MOVEMENT / NAN / INFINITY
                // ==========================================
                if (cfg.isCheckInvalidPositions() && isPositionPacket(type)) {
                    // Any exception while reading fields counts as invalid here, so a position
                    // packet with missing fields leads to a kick.
                    if (checkInvalidMovement(packet, type)) {
                        event.setCancelled(true);
                        guard.kickPlayer(player, cfg.getKickMessageExploit());
                        guard.alertAdmins(player.getName() + " invalid coordinates/angles (Crash exploit blocked)");
                        guard.getStatsManager().recordIncident(player.getName(), "CRASH",
                                "NaN/Infinity Position Exploit");
                        guard.getDiscordWebhook().sendAlert("Crash Exploit Blocked", player.getName(),
                                "Invalid Coordinate/Angle Packet", "Packet: " + typeName, 0xFF0000);
                        return;
                    }
                }

                // ==========================================
                // VEHICLE EXPLOIT PACKETS
                // ==========================================
                if (cfg.isCheckVehicleMovement() && (typeName.equals("VEHICLE_MOVE") || typeName.equals("STEER_VEHICLE"))) {
                    if (checkVehicleMovement(packet)) {
                        event.setCancelled(true);
                        guard.alertAdmins(player.getName() + " invalid vehicle movement packet.");
                        guard.getStatsManager().recordIncident(player.getName(), "CRASH", "Invalid Vehicle Packet");
                        return;
                    }
                }

                // ==========================================
                // CUSTOM PAYLOADS (BOOKS, SIGNS, COMMANDS)
                // ==========================================
                if (type == PacketType.Play.Client.CUSTOM_PAYLOAD) {
                    // The helper does its own kicking and alerting; this caller only adds the
                    // incident record, which is written for every rejection reason including a
                    // read failure.
                    if (checkCustomPayload(packet, player, cfg, nbtValidator)) {
                        event.setCancelled(true);
                        guard.getStatsManager().recordIncident(player.getName(), "NBT_EXPLOIT",
                                "Payload/Book Overflow");
                        return;
                    }
                }

                // ==========================================
                // SIGN EDITING EXPLOIT (UPDATE_SIGN)
                // ==========================================
                if (typeName.equals("UPDATE_SIGN")) {
                    // Sign rejections always record an incident, but only the Log4J case inside
                    // checkUpdateSign kicks.
                    if (checkUpdateSign(packet, player, cfg, nbtValidator)) {
                        event.setCancelled(true);
                        guard.getStatsManager().recordIncident(player.getName(), "NBT_EXPLOIT", "Sign Crash Packet");
                        return;
                    }
                }

                // ==========================================
                // TAB COMPLETE EXPLOITS
                // ==========================================
                if (type == PacketType.Play.Client.TAB_COMPLETE) {
                    // When enabled, every tab-complete request is dropped silently, regardless of
                    // its content.
                    if (cfg.isBlockTabComplete()) {
                        event.setCancelled(true);
                        return;
                    }
                }

                // ==========================================
                // CREATIVE TAB EXPLOITS / INJECTED ITEMS
                // ==========================================
                if (type == PacketType.Play.Client.SET_CREATIVE_SLOT) {
                    // With the option off, creative slot packets skip both the game-mode check and
                    // the item scan.
                    if (cfg.isBlockCreativePackets()) {
                        // A creative-slot packet from a player not in creative mode is treated as
                        // injection and kicks immediately.
                        if (player.getGameMode() != GameMode.CREATIVE) {
                            event.setCancelled(true);
                            guard.kickPlayer(player, cfg.getKickMessageExploit());
                            guard.alertAdmins(player.getName() + " Creative packet injection (Survival mode)");
                            guard.getStatsManager().recordIncident(player.getName(), "NBT_EXPLOIT",
                                    "Creative Slot Injection");
                            guard.getDiscordWebhook().sendAlert("Illegal Item Injection", player.getName(),
                                    "Survival Mode Creative Packet", "Packet: SET_CREATIVE_SLOT", 0xFF5500);
                            return;
                        } else {
                            try {
                                // Creative players keep the packet unless the item is present and
                                // the validator flags it; reading failures let the packet through.
                                ItemStack injected = packet.getItemModifier().readSafely(0);
                                if (injected != null && nbtValidator.isIllegalItem(injected)) {
                                    event.setCancelled(true);
                                    guard.alertAdmins(player.getName() + " Creative illegal NBT item blocked.");
                                    guard.getStatsManager().recordIncident(player.getName(), "NBT_EXPLOIT",
                                            "Creative Illegal Item");
                                    return;
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }

                // ==========================================
                // INVALID WINDOW / INVENTORY CLICKS
                // ==========================================
                if (type == PacketType.Play.Client.WINDOW_CLICK) {
                    // The config flag is tested first, so checkInvalidWindowClick is never invoked
                    // when window checks are off.
                    if (cfg.isCheckWindowClicks() && checkInvalidWindowClick(packet, nbtValidator)) {
                        event.setCancelled(true);
                        guard.kickPlayer(player, cfg.getKickMessageExploit());
                        guard.alertAdmins(player.getName() + " invalid window click packet - KICK");
                        guard.getStatsManager().recordIncident(player.getName(), "CRASH", "Invalid Window Click");
                        return;
                    }
                }

                // ==========================================
                // USE_ENTITY / KILL AURA / REACH PACKETS
                // ==========================================
                if (type == PacketType.Play.Client.USE_ENTITY) {
                    // Auto click packet check
                    if (guard.getClickAnalysisGuard().analyzeClick(player, "USE_ENTITY")) {
                        event.setCancelled(true);
                        return;
                    }

                    try {
                        // First integer is the target entity id; targeting one's own id is dropped
                        // silently.
                        int entityId = packet.getIntegers().readSafely(0);
                        if (entityId == player.getEntityId()) {
                            event.setCancelled(true);
                            return;
                        }

                        // Attempt direct reach verification (other world or beyond 7 blocks)
                        Entity targetEntity = packet.getEntityModifier(event).readSafely(0);
                        // getEntityModifier resolves the id through the event's world; an unknown
                        // id yields null and skips the distance test.
                        if (targetEntity != null) {
                            // Squared distance avoids a square root: 49 is 7 squared, so a target
                            // 8 blocks away gives 64 and is cancelled, while one 7 blocks away
                            // gives 49 and passes.
                            if (!targetEntity.getWorld().equals(player.getWorld())
                                    || player.getLocation().distanceSquared(targetEntity.getLocation()) > 49.0D) {
                                event.setCancelled(true);
                                guard.alertAdmins(player.getName() + " excessive distance entity interaction.");
                                guard.getStatsManager().recordIncident(player.getName(), "CRASH", "Distant USE_ENTITY");
                                return;
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }

                // ==========================================
                // USE_ITEM AUTOCLICK
                // ==========================================
                if (typeName.equals("USE_ITEM") || typeName.equals("BLOCK_PLACE_HELD")) {
                    if (guard.getClickAnalysisGuard().analyzeClick(player, "USE_ITEM")) {
                        event.setCancelled(true);
                        return;
                    }
                }
            }
        });

        // The handshake hook: the connecting address's arrival time, for the timing check at login.
        protocolManager.addPacketListener(new PacketAdapter(guard, ListenerPriority.MONITOR, PacketType.Handshake.Client.SET_PROTOCOL) {
            @Override
            public void onPacketReceiving(PacketEvent event) {
                guard.getThreatIntelligence().recordHandshake(event.getPlayer().getAddress());
            }
        });
    }

    /**
     * Fallback lookup of a PacketType constant by its public static field name, skipping names
     * that are absent or unsupported.
     */
    private void addPacketIfAvailable(List<PacketType> list, String fieldName) {
        try {
            // getField only finds public fields, and a missing name throws NoSuchFieldException,
            // which is swallowed below.
            java.lang.reflect.Field f = PacketType.Play.Client.class.getField(fieldName);
            // The field is static, so the instance argument is null.
            PacketType t = (PacketType) f.get(null);
            if (t != null && t.isSupported()) {
                list.add(t);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * FLYING is included so it reaches checkInvalidMovement, but that method checks neither
     * position nor angles for it, so FLYING always passes.
     */
    private boolean isPositionPacket(PacketType type) {
        return type == PacketType.Play.Client.POSITION ||
                type == PacketType.Play.Client.POSITION_LOOK ||
                type == PacketType.Play.Client.FLYING ||
                type == PacketType.Play.Client.LOOK;
    }

    /**
     * Returns true when coordinates or angles cannot be represented in the world, and also when
     * reading any field throws.
     */
    private boolean checkInvalidMovement(PacketContainer packet, PacketType type) {
        try {
            // Only these two types carry coordinates; the three doubles are read by index as x, y
            // and z.
            if (type == PacketType.Play.Client.POSITION || type == PacketType.Play.Client.POSITION_LOOK) {
                double x = packet.getDoubles().readSafely(0);
                double y = packet.getDoubles().readSafely(1);
                double z = packet.getDoubles().readSafely(2);

                if (Double.isNaN(x) || Double.isNaN(y) || Double.isNaN(z)
                        || Double.isInfinite(x) || Double.isInfinite(y) || Double.isInfinite(z)) {
                    return true;
                }

                // Limit to 30 million coords
                if (Math.abs(x) > 3.0E7 || Math.abs(y) > 3.0E7 || Math.abs(z) > 3.0E7) {
                    return true;
                }
            }

            // Only these two types carry rotation; the first two floats are read as yaw and pitch.
            if (type == PacketType.Play.Client.LOOK || type == PacketType.Play.Client.POSITION_LOOK) {
                float yaw = packet.getFloat().readSafely(0);
                float pitch = packet.getFloat().readSafely(1);

                if (Float.isNaN(yaw) || Float.isNaN(pitch) || Float.isInfinite(yaw) || Float.isInfinite(pitch)) {
                    return true;
                }

                // Pitch must lie within plus or minus 90 degrees: -90 passes and 91 fails, while
                // yaw may take any finite value.
                if (Math.abs(pitch) > 90.0f) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Failing closed: a packet whose fields cannot be read counts as invalid and the
            // caller kicks.
            return true;
        }
        return false;
    }

    /**
     * Applies the same NaN, infinity and 30-million bounds as player movement to the first three
     * doubles of a vehicle packet.
     */
    private boolean checkVehicleMovement(PacketContainer packet) {
        try {
            double x = packet.getDoubles().readSafely(0);
            double y = packet.getDoubles().readSafely(1);
            double z = packet.getDoubles().readSafely(2);

            if (Double.isNaN(x) || Double.isNaN(y) || Double.isNaN(z)
                    || Double.isInfinite(x) || Double.isInfinite(y) || Double.isInfinite(z)) {
                return true;
            }

            if (Math.abs(x) > 3.0E7 || Math.abs(y) > 3.0E7 || Math.abs(z) > 3.0E7) {
                return true;
            }
        } catch (Exception ignored) {
        }
        // Unlike checkInvalidMovement, read failures here fall through to false, so unreadable
        // vehicle packets are allowed.
        return false;
    }

    /**
     * Returns true to drop a plugin-message packet, running the channel, size, translation, book,
     * command-block and item-name rules in that order and stopping at the first hit.
     */
    private boolean checkCustomPayload(PacketContainer packet, Player player, ConfigManager cfg,
            NbtValidator nbtValidator) {
        try {
            // The first string is taken as the channel name; a packet with no channel string is
            // allowed.
            String channel = packet.getStrings().readSafely(0);
            if (channel == null)
                return false;

            // Limit channel key size and check path traversal
            if (channel.contains("..") || channel.length() > 128) {
                guard.alertAdmins(player.getName() + " suspicious payload channel: " + channel);
                return true;
            }

            // Stays null when the packet exposes no byte array, and every size rule below is
            // skipped in that case.
            byte[] payloadBytes = null;
            try {
                // Read separately so a missing or unreadable byte field does not abort the whole
                // check.
                payloadBytes = packet.getByteArrays().readSafely(0);
            } catch (Exception ignored) {
            }

            // Oversized payloads kick; the size limit comes from config and applies to every
            // channel.
            if (payloadBytes != null) {
                // Limit maximum payload size to the configured threshold
                if (payloadBytes.length > cfg.getMaxCustomPayloadSize()) {
                    guard.kickPlayer(player, cfg.getKickMessageExploit());
                    guard.alertAdmins(player.getName() + " payload overflow (" + payloadBytes.length + " bytes, channel: "
                            + channel + ")");
                    return true;
                }

                // Translatable NBT / Payload exploit blocker
                if (cfg.isBlockTranslationCrash() && payloadBytes.length < 4096) {
                    // Only payloads under 4096 bytes are decoded and scanned, so a 5000-byte
                    // payload below the configured maximum skips the translation scan; decoding
                    // uses the platform default charset.
                    String payloadStr = new String(payloadBytes);
                    if (nbtValidator.containsTranslationCrash(payloadStr)) {
                        guard.kickPlayer(player, cfg.getKickMessageExploit());
                        guard.alertAdmins(player.getName() + " payload translation crash attack");
                        return true;
                    }
                }
            }

            // Lower-cased once so the channel substring tests below are case-insensitive.
            String chanLower = channel.toLowerCase();

            // Book binary injections (MC|BEdit, MC|BSign)
            if (chanLower.contains("bedit") || chanLower.contains("bsign") || chanLower.contains("bopen")) {
                // A book channel is accepted only while the player's held item has a material name
                // containing BOOK; anything else, including an empty hand, is rejected with an
                // alert.
                ItemStack item = Compatibility.getItemInHand(player);
                // The item test comes before the size test, so a player without a book is never
                // kicked on this path, only blocked.
                if (item == null || !item.getType().name().contains("BOOK")) {
                    guard.alertAdmins(
                            player.getName() + " sent book payload without holding a book (" + channel + ")");
                    return true;
                }

                // Book payloads over 8192 bytes kick even when they are under the configured
                // maximum checked earlier.
                if (payloadBytes != null && payloadBytes.length > 8192) {
                    guard.kickPlayer(player, cfg.getKickMessageExploit());
                    guard.alertAdmins(player.getName() + " Book/Lectern exploit (" + payloadBytes.length + " bytes)");
                    return true;
                }
            }

            // Command block syntax injections (mc|advcdm)
            if (chanLower.contains("advcdm")) {
                // Command-block channels are allowed only for players the admin manager accepts;
                // others are blocked with an alert but no kick.
                if (!guard.getAdminManager().isPlayerAdmin(player)) {
                    guard.alertAdmins(player.getName() + " unauthorized command block payload (" + channel + ")");
                    return true;
                }
            }

            // Lectern / Item stack rename NBT overflow (item_name, lectern)
            if (chanLower.contains("item_name") || chanLower.contains("lectern")) {
                // Same 8192-byte cap as books; smaller item-name or lectern payloads pass.
                if (payloadBytes != null && payloadBytes.length > 8192) {
                    guard.kickPlayer(player, cfg.getKickMessageExploit());
                    guard.alertAdmins(player.getName() + " Lectern/Item exploit (" + payloadBytes.length + " bytes)");
                    return true;
                }
            }

        } catch (Exception ignored) {
            // Any exception during the checks rejects the packet, and the caller then records an
            // incident.
            return true;
        }
        return false;
    }

    /**
     * Returns true to drop a sign update when any line's JSON is too long, carries a translation
     * crash, a Log4J lookup, or an unauthorised run_command click event.
     */
    private boolean checkUpdateSign(PacketContainer packet, Player player, ConfigManager cfg,
            NbtValidator nbtValidator) {
        try {
            // The lines are read as chat components and checked in order; the first failing line
            // ends the scan.
            WrappedChatComponent[] lines = packet.getChatComponentArrays().readSafely(0);
            if (lines != null) {
                for (WrappedChatComponent comp : lines) {
                    if (comp != null) {
                        String text = comp.getJson();
                        if (text != null) {
                            // 1. Limit sign json string length
                            if (text.length() > 256) {
                                // A line of 257 JSON characters is rejected; 256 passes.
                                guard.alertAdmins(player.getName() + " invalid sign packet (UPDATE_SIGN blocked)");
                                return true;
                            }

                            // Translatable text key in sign JSON check
                            if (cfg.isBlockTranslationCrash() && nbtValidator.containsTranslationCrash(text)) {
                                // Only active when translation-crash blocking is enabled in
                                // config.
                                guard.alertAdmins(player.getName() + " invalid sign packet (UPDATE_SIGN blocked)");
                                return true;
                            }

                            // This is the only sign rule that kicks; the others just block and
                            // alert.
                            if (nbtValidator.containsLog4jExploit(text)) {
                                guard.kickPlayer(player, cfg.getKickMessageExploit());
                                guard.alertAdmins(player.getName() + " sign Log4J attack blocked.");
                                return true;
                            }

                            // Parse json textual patterns (malicious commands)
                            String textLower = text.toLowerCase();
                            // Both substrings must appear in the same line's lower-cased JSON, and
                            // admins are exempt.
                            if (textLower.contains("clickevent") && textLower.contains("run_command")) {
                                if (!guard.getAdminManager().isPlayerAdmin(player)) {
                                    guard.alertAdmins(
                                            player.getName() + " unauthorized 'run_command' JSON injection blocked.");
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // Read failures are swallowed and fall through here, so an unreadable sign packet is
        // allowed.
        return false;
    }

    /**
     * Returns true when window id, action, button or the carried item fall outside accepted
     * values; integer fields are read by position.
     */
    private boolean checkInvalidWindowClick(PacketContainer packet, NbtValidator nbtValidator) {
        try {
            // Index 1 is read as the window id; any value from -999 to 256 is accepted, so 257
            // fails.
            int windowId = packet.getIntegers().readSafely(1);
            if (windowId < -999 || windowId > 256) {
                return true;
            }

            // Both values are read before either is tested; action must be 0 to 6 and button 0 to
            // 40, so button 41 fails.
            int clickedButton = packet.getIntegers().readSafely(2);
            int action = packet.getIntegers().readSafely(3);

            if (action < 0 || action > 6) {
                return true;
            }

            if (clickedButton < 0 || clickedButton > 40) {
                return true;
            }

            // Check clicked/passed item stack
            ItemStack injected = packet.getItemModifier().readSafely(0);
            // The item is validated only when present, and only after all numeric fields passed.
            if (injected != null) {
                if (nbtValidator.isIllegalItem(injected)) {
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        // A missing integer field throws on unboxing, and the swallowed exception makes the click
        // count as valid.
        return false;
    }

    /**
     * Sanitize a string for safe use in log messages.
     * Prevents Log4j-style exploits even in our own log output.
     */
    private static String sanitizeForLog(String input) {
        // Null input becomes the literal text "null" so callers can concatenate without checks.
        if (input == null) {
            return "null";
        }

        // Replace dangerous characters
        String sanitized = input
                .replace("$", "\uFF04")  // Full-width dollar sign to prevent ${jndi:...} patterns
                .replace("{", "\uFF5B")  // Full-width left brace
                .replace("}", "\uFF5D"); // Full-width right brace

        // Truncate if too long (prevent log explosion)
        if (sanitized.length() > 100) {
            // Truncation happens after substitution, so a 150-character message becomes its first
            // 100 replaced characters plus "...", 103 characters in all.
            sanitized = sanitized.substring(0, 100) + "...";
        }

        // Only the three listed characters are replaced; all other characters, including control
        // characters, pass through unchanged.
        return sanitized;
    }

}
