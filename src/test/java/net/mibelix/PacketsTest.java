/*
 * Sends client packets for a joined player through the ProtocolLib listeners and checks which are
 * cancelled, which lead to a kick, what is logged and which incidents are stored. Most checks go
 * through the harness packet command, whose printed output says whether the packet was cancelled.
 * A kick shows up in the console a tick later, so the helpers poll for it and rejoin the player
 * before the next step. backToBack instead hands packets straight to the protocol manager so
 * several land together for the per-tick place and break checks. Every test starts with anti-bot
 * off and Steve joined.
 */
package net.mibelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static com.comphenix.protocol.wrappers.EnumWrappers.PlayerDigType.START_DESTROY_BLOCK;
import static com.comphenix.protocol.wrappers.EnumWrappers.PlayerDigType.STOP_DESTROY_BLOCK;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.wrappers.BlockPosition;
import com.comphenix.protocol.wrappers.EnumWrappers;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import standin.WebhookReceiver;

class PacketsTest extends ServerTest {
    /**
     * Kick reason shared by most packet checks; the rate test expects a different one.
     */
    static final String EXPLOIT = "[Security] Invalid packet or exploit detected.";


    @BeforeEach
    void setUp() throws Exception {
        // Rejoins after kicks would trip the anti-bot join limits; the timing test turns it back on.
        h.config("anti-bot.enabled", false);
        h.run("guard reload");
        h.run("join Steve");
    }

    /** Sends packet NAME ... and returns what it printed (a kick may follow it a tick later). */
    private String send(String line) {
        // Joins the command's output lines so callers can search across them; the "Packet " check
        // fails early if the command printed no packet result at all.
        String out = String.join("\n", h.run("packet " + line));
        assertTrue(out.contains("Packet "), line + ": " + out);
        return out;
    }

    private boolean cancelled(String line) {
        // Whether a packet was cancelled is read only from the command's printed text.
        return send(line).contains(" was cancelled");
    }

    /** A packet from Steve that is cancelled; returns what it printed. */
    private String drops(String packet) {
        String out = send("Steve " + packet);
        assertTrue(out.contains(" was cancelled"), packet);
        return out;
    }

    /** A packet from Steve that is cancelled and kicks with the reason; Steve joins again. */
    private String kicks(String packet, String reason) throws Exception {
        // Counts the kick lines already present so the wait below looks for a new kick, not one
        // left over from an earlier step.
        int before = h.matching("Steve was kicked: ").size();
        String out = drops(packet);
        // Polls for up to about five seconds, 20 ms apart, until a new kick line appears.
        for (int i = 0; i < 250 && h.matching("Steve was kicked: ").size() == before; i++) Thread.sleep(20);
        // The first new kick line must carry the given reason; if no new line came, subList throws
        // instead of comparing.
        assertEquals(List.of("Steve was kicked: " + reason), h.matching("Steve was kicked: ").subList(before, before + 1), packet);
        // Rejoins from the local address with a handshake time of 0, which the handshake test
        // shows is accepted for local addresses, so later steps have Steve online again.
        h.run("join Steve 127.0.0.1 0");
        return out;
    }

    /** After a tick or two, Steve was kicked that many times in all. */
    private void kickedInAll(int count) throws Exception {
        // A fixed wait rather than a poll, because the expected total may also be "unchanged"; the
        // count covers every kick since setUp.
        Thread.sleep(300);
        assertEquals(count, h.matching("Steve was kicked: ").size());
    }

    private void awaitIncident(String player, String type, String details) throws Exception {
        for (int i = 0; i < 250; i++) {
            for (var e : MibeLix.getInstance().getDatabaseManager().queryPlayerHistory(player, 50)) {
                // Only the start of the details is compared, so details that end in varying
                // numbers or names still match.
                if (e.threatType.equals(type) && e.details.startsWith(details)) return;
            }
            Thread.sleep(20);
        }
        // Reached only after about five seconds of polling without a match.
        fail("no " + type + " incident " + details + " for " + player);
    }

    /** Passes Steve's packets through the listeners back to back, with no tick between them; which were cancelled. */
    private static List<Boolean> backToBack(PacketContainer... packets) {
        // Each packet goes to the protocol manager in turn, and its cancelled flag is read
        // immediately; the list keeps the order of the packets.
        return Arrays.stream(packets).map(p -> ProtocolLibrary.getProtocolManager().receiveClientPacket(steve(), p).isCancelled()).toList();
    }

    private static PacketContainer dig(EnumWrappers.PlayerDigType action) {
        // Every dig targets the same block position, so whatever setType puts there decides which
        // block is being broken.
        PacketContainer packet = new PacketContainer(PacketType.Play.Client.BLOCK_DIG);
        packet.getPlayerDigTypes().write(0, action);
        packet.getBlockPositionModifier().write(0, new BlockPosition(1, 64, 1));
        return packet;
    }

    private static Player steve() {
        return Bukkit.getServer().getPlayerExact("Steve");
    }

    @Test
    void aZeroMsHandshakeIsRefusedQuarantinedAndReported() throws Exception {
        WebhookReceiver receiver = webhook();
        // Turns anti-bot back on with a high global limit, so only the handshake timing check can
        // refuse these joins.
        h.config("anti-bot.enabled", true);
        h.config("anti-bot.max-global-joins-per-second", 50);
        h.run("guard reload");

        // The last argument is the handshake time in ms; 0 gives the "0.0ms Handshake" in the log
        // line.
        List<String> out = h.run("join Bot 203.0.113.9 0");
        assertTrue(out.get(0).matches("\\[MibeLix\\] \\[TCG-Security\\] \\[Anti-Bot\\] Bot \\(203\\.0\\.113\\.9\\) "
                + "0\\.0ms Handshake Bot blocked \\(\\d{1,2}ms\\)"), out.get(0));
        assertEquals("Bot could not join: [TCG-Shield] Connection was too fast (Bot detected). Please retry.",
                out.get(out.size() - 1));
        String again = h.run("join Bot2 203.0.113.9").get(0);
        // The first refusal quarantines the address, so a second name from it is refused too; a
        // remaining time of 118 or 119 s allows for up to two seconds of test time within a
        // quarantine of about 120 s.
        assertTrue(again.matches("Bot2 could not join: \\[TCG-Shield\\] Your IP is temporarily quarantined .*\\(11[89]s\\)\\."), again);
        awaitIncident("Bot", "BOT", "0ms Handshake Timing (");
        // The webhook arrives asynchronously; this waits up to about five seconds for its first
        // body.
        for (int i = 0; i < 250 && receiver.bodies().isEmpty(); i++) Thread.sleep(20);
        assertTrue(receiver.bodies().get(0).contains("\"title\":\"0ms Handshake Bot Blocked\""));
        // The webhook body carries the address with its last part masked.
        assertTrue(receiver.bodies().get(0).contains("IP: 203.0.113.*** | Elapsed: "));

        // A 25 ms handshake passes, and a 0 ms handshake from a local or private address is let
        // through.
        assertTrue(h.run("join Human 198.51.100.7 25").contains("Human joined the game"));
        assertTrue(h.run("join Local 127.0.0.1 0").contains("Local joined the game"));
        assertTrue(h.run("join Lan 192.168.1.20 0").contains("Lan joined the game"));
    }

    @Test
    void jndiChatKicksAndADeadPlayerMayOnlyRespawnAndKeepAlive() throws Exception {
        // Plain chat passes, as a baseline for the JNDI case.
        assertFalse(cancelled("Steve CHAT strings=hello"));
        // The log line shows the lookup with the dollar sign and braces in their full-width forms.
        assertTrue(kicks("CHAT strings=${jndi:ldap://evil/a}", EXPLOIT)
                .contains("[LOG4J] Steve Log4J/JNDI attack blocked: ＄｛jndi:ldap://evil/a｝"));
        awaitIncident("Steve", "LOG4J", "JNDI Injection: ＄｛jndi:ldap://evil/a｝");

        // While the player is dead, arm swings and moves are dropped but not kicked;
        // CLIENT_COMMAND with 0, the respawn in the test's name, and keep-alive still pass.
        steve().setDead(true);
        assertTrue(cancelled("Steve ARM_ANIMATION"));
        assertTrue(cancelled("Steve POSITION doubles=0,64,0"));
        assertFalse(cancelled("Steve CLIENT_COMMAND ints=0"));
        assertFalse(cancelled("Steve KEEP_ALIVE"));
        // Only the JNDI chat led to a kick.
        kickedInAll(1);
    }

    @Test
    void badSlotsCoordinatesAndAnglesKickAndBadVehicleMovesAreDropped() throws Exception {
        // 8 is the highest hotbar slot and passes, while 9 and -1 both kick.
        assertFalse(cancelled("Steve HELD_ITEM_SLOT ints=8"));
        assertTrue(kicks("HELD_ITEM_SLOT ints=9", EXPLOIT).contains("Steve invalid held item slot (9) exploit blocked - KICK"));
        kicks("HELD_ITEM_SLOT ints=-1", EXPLOIT);

        // Coordinates of plus or minus 30000000 and a pitch of -90 pass, and so does a yaw of 720;
        // below, 30000001 or a pitch of 91 kick.
        assertFalse(cancelled("Steve POSITION doubles=30000000,-64,-30000000"));
        assertFalse(cancelled("Steve LOOK floats=720,-90"));
        // FLYING carries no coordinates and passes.
        assertFalse(cancelled("Steve FLYING"));
        assertTrue(kicks("POSITION doubles=1,NaN,3", EXPLOIT).contains("Steve invalid coordinates/angles (Crash exploit blocked)"));
        kicks("POSITION doubles=0,64,-Infinity", EXPLOIT);
        kicks("POSITION_LOOK doubles=30000001,64,0 floats=0,0", EXPLOIT);
        kicks("POSITION_LOOK doubles=0,64,0 floats=0,91", EXPLOIT);
        kicks("LOOK floats=NaN,0", EXPLOIT);
        // A POSITION packet with no doubles written also kicks, unlike FLYING.
        kicks("POSITION", EXPLOIT);
        awaitIncident("Steve", "CRASH", "NaN/Infinity Position Exploit");

        // Bad vehicle packets, such as a huge coordinate or NaN steering, are only dropped, not
        // kicked; a normal move and one with no values pass.
        assertTrue(drops("VEHICLE_MOVE doubles=0,64,3.0E8").contains("Steve invalid vehicle movement packet."));
        drops("STEER_VEHICLE doubles=NaN,0,0");
        assertFalse(cancelled("Steve VEHICLE_MOVE doubles=5,64,5"));
        assertFalse(cancelled("Steve VEHICLE_MOVE"));
        awaitIncident("Steve", "CRASH", "Invalid Vehicle Packet");
        // Eight kicks: the two slot values plus the six coordinate and angle cases.
        kickedInAll(8);
    }

    @Test
    void customPayloadsGoThroughTheRulesInOrder() throws Exception {
        // The channel rule comes before the size rule, and the size rule before the book rule.
        assertTrue(drops("CUSTOM_PAYLOAD strings=MC|BEdit/../x bytes=40000").contains("Steve suspicious payload channel: MC|BEdit/../x"));
        assertTrue(kicks("CUSTOM_PAYLOAD strings=MC|BEdit bytes=40000", EXPLOIT)
                .contains("Steve payload overflow (40000 bytes, channel: MC|BEdit)"));
        // Format placeholders in the payload bytes kick, even on an ordinary channel.
        assertTrue(kicks("CUSTOM_PAYLOAD strings=minecraft:brand bytes=%s%s%s%s", EXPLOIT)
                .contains("Steve payload translation crash attack"));
        // 9000 bytes on a book channel without a book is dropped; with a writable book in hand,
        // 8192 bytes pass.
        assertTrue(drops("CUSTOM_PAYLOAD strings=MC|BEdit bytes=9000").contains("Steve sent book payload without holding a book (MC|BEdit)"));
        steve().getInventory().setItem(0, new ItemStack(Material.WRITABLE_BOOK));
        assertFalse(cancelled("Steve CUSTOM_PAYLOAD strings=MC|BEdit bytes=8192"));
        // A 9000-byte signing payload kicks even while the book is held.
        assertTrue(kicks("CUSTOM_PAYLOAD strings=MC|BSign bytes=9000", EXPLOIT).contains("Steve Book/Lectern exploit (9000 bytes)"));
        assertTrue(drops("CUSTOM_PAYLOAD strings=MC|AdvCdm bytes=10").contains("Steve unauthorized command block payload (MC|AdvCdm)"));
        assertFalse(cancelled("Steve CUSTOM_PAYLOAD strings=minecraft:lectern bytes=8192"));
        // The lectern and item channels also let 8192 bytes through but kick at 9000.
        assertTrue(kicks("CUSTOM_PAYLOAD strings=mc:item_name bytes=9000", EXPLOIT).contains("Steve Lectern/Item exploit (9000 bytes)"));
        // A payload with no channel or bytes set passes.
        assertFalse(cancelled("Steve CUSTOM_PAYLOAD"));
        awaitIncident("Steve", "NBT_EXPLOIT", "Payload/Book Overflow");
        // Four kicks: the overflow, the placeholders, the book signing and the item name.
        kickedInAll(4);
    }

    @Test
    void signsAndTabComplete() throws Exception {
        // `{"text":"` takes 9 characters and `"}` takes 2, so 245 letters make the line exactly
        // 256 characters long.
        String line256 = "{\"text\":\"" + "a".repeat(256 - 11) + "\"}";
        assertEquals(256, line256.length());
        assertFalse(cancelled("Steve UPDATE_SIGN chat={\"text\":\"hi\"}|" + line256 + "|{}|{}"));
        assertTrue(drops("UPDATE_SIGN chat={}|" + line256.replace("\"}", "a\"}")).contains("Steve invalid sign packet (UPDATE_SIGN blocked)"));
        // Placeholders in a sign line are dropped, not kicked.
        drops("UPDATE_SIGN chat={\"text\":\"%s%s%s%s\"}");
        assertTrue(drops("UPDATE_SIGN chat={\"text\":\"x\",\"clickEvent\":{\"action\":\"run_command\",\"value\":\"/op\"}}")
                .contains("Steve unauthorized 'run_command' JSON injection blocked."));
        // Only the JNDI sign line kicks, which is the single kick counted at the end of the test.
        assertTrue(kicks("UPDATE_SIGN chat={\"text\":\"${jndi:ldap://x}\"}", EXPLOIT).contains("Steve sign Log4J attack blocked."));
        awaitIncident("Steve", "NBT_EXPLOIT", "Sign Crash Packet");

        // Tab completion is blocked by default; with block-tab-complete off and a reload, the same
        // packet passes.
        drops("TAB_COMPLETE strings=/op");
        h.config("packet-protection.block-tab-complete", false);
        h.run("guard reload");
        assertFalse(cancelled("Steve TAB_COMPLETE strings=/op"));
        kickedInAll(1);
    }

    @Test
    void creativeSlotsAndWindowClicks() throws Exception {
        // In survival mode, any creative slot packet kicks.
        assertTrue(kicks("SET_CREATIVE_SLOT items=STONE", EXPLOIT).contains("Steve Creative packet injection (Survival mode)"));
        h.run("gamemode creative Steve");
        // In creative mode, a stack of 64 and an empty slot pass, while bedrock or 65 items are
        // dropped without a kick.
        assertFalse(cancelled("Steve SET_CREATIVE_SLOT items=STONE:64"));
        assertFalse(cancelled("Steve SET_CREATIVE_SLOT"));
        assertTrue(drops("SET_CREATIVE_SLOT items=BEDROCK").contains("Steve Creative illegal NBT item blocked."));
        drops("SET_CREATIVE_SLOT items=STONE:65");
        awaitIncident("Steve", "NBT_EXPLOIT", "Creative Illegal Item");

        // Slot -999 and slot 256 pass, but 257 kicks; the third value passes at 40 and kicks at
        // 41, and the fourth passes at 6 and kicks at 7.
        assertFalse(cancelled("Steve WINDOW_CLICK ints=0,-999,40,6 items=STONE"));
        assertFalse(cancelled("Steve WINDOW_CLICK ints=0,256,0,0"));
        assertTrue(kicks("WINDOW_CLICK ints=0,257,0,0", EXPLOIT).contains("Steve invalid window click packet - KICK"));
        kicks("WINDOW_CLICK ints=0,0,41,0", EXPLOIT);
        kicks("WINDOW_CLICK ints=0,0,0,7", EXPLOIT);
        // A command block as the clicked item kicks, even with valid numbers.
        kicks("WINDOW_CLICK ints=0,0,0,0 items=COMMAND_BLOCK", EXPLOIT);
        awaitIncident("Steve", "CRASH", "Invalid Window Click");
        // Five kicks: the survival creative packet and four window clicks.
        kickedInAll(5);
    }

    @Test
    void usingOneselfOrAnEntityPastSevenBlocksIsDropped() throws Exception {
        // Joined players stand at 0.5, 64, 0.5, as the GuardCode test prints, so near is 7 blocks
        // away along x and far is 8 blocks away along z.
        Entity near = new Entity(new Location(steve().getWorld(), 7.5, 64, 0.5));
        Entity far = new Entity(new Location(steve().getWorld(), 0.5, 64, 8.5));
        // Adding each entity to its chunk's list lets the use check find it by id.
        for (Entity e : new Entity[] {near, far}) e.getLocation().getChunk().entities().add(e);

        // Using one's own entity id is dropped.
        drops("USE_ENTITY ints=" + steve().getEntityId());
        assertFalse(cancelled("Steve USE_ENTITY ints=" + near.getEntityId()));
        assertTrue(drops("USE_ENTITY ints=" + far.getEntityId()).contains("Steve excessive distance entity interaction."));
        // An id that matches no entity passes.
        assertFalse(cancelled("Steve USE_ENTITY ints=987654"));
        awaitIncident("Steve", "CRASH", "Distant USE_ENTITY");
        kickedInAll(0);
    }

    @Test
    void theGlobalRateKicksAndAListedTypeIsThrottled() throws Exception {
        // Allows six packets a second in all and two CLOSE_WINDOW packets.
        h.config("packet-protection.max-packets-per-second", 6);
        h.config("packet-protection.limits.CLOSE_WINDOW", 2);
        h.run("guard reload");
        assertFalse(cancelled("Steve CLOSE_WINDOW"));
        assertFalse(cancelled("Steve CLOSE_WINDOW"));
        // The third CLOSE_WINDOW breaks the per-type limit and is only dropped.
        assertTrue(drops("CLOSE_WINDOW").contains("Steve excessive CLOSE_WINDOW packets."));
        for (int i = 0; i < 3; i++) assertFalse(cancelled("Steve SETTINGS"));
        // Three CLOSE_WINDOW and three SETTINGS make six packets sent, so this seventh goes over
        // the global limit of six and kicks with its own reason.
        assertTrue(kicks("SETTINGS", "[Security] Packet limit exceeded.").contains("Steve packet flood limit reached."));
        awaitIncident("Steve", "PACKET_FLOOD", "Micro Limit: CLOSE_WINDOW");
        awaitIncident("Steve", "PACKET_FLOOD", "Global Limit (6+/s)");
    }

    @Test
    void rosterAdminsBypassEveryCheck() throws Exception {
        // guard-add puts Steve on the admin roster; even while he is dead, none of the seven
        // packets below is cancelled, and none kicks.
        h.run("guard-add Steve");
        steve().setDead(true);
        for (String p : new String[] {"CHAT strings=${jndi:ldap://x}", "HELD_ITEM_SLOT ints=9", "POSITION doubles=NaN,0,0",
                "CUSTOM_PAYLOAD strings=a..b", "TAB_COMPLETE", "SET_CREATIVE_SLOT items=STONE", "WINDOW_CLICK ints=0,0,99,0"}) {
            assertFalse(cancelled("Steve " + p), p);
        }
        kickedInAll(0);
    }

    @Test
    void fastPlaceAndFastBreakAreDropped() throws Exception {
        // Two places per tick are allowed, so the third place sent back to back is cancelled.
        h.config("packet-protection.fast-interact.max-places-per-tick", 2);
        h.run("guard reload");
        PacketContainer place = new PacketContainer(PacketType.Play.Client.BLOCK_PLACE);
        assertEquals(List.of(false, false, true), backToBack(place, place, place));
        assertTrue(h.lines.contains("[MibeLix] [TCG-Security] Steve FastPlace blocked (3 blocks/tick)"));
        awaitIncident("Steve", "FAST_PLACE", "Fast Place: 3/tick");
        // Waits long enough for the per-tick place count to start over before the single places
        // below.
        Thread.sleep(100);
        drops("BLOCK_PLACE ints=6");
        assertFalse(cancelled("Steve BLOCK_PLACE ints=255"));

        // Stone at the dig position and a torch next to it.
        steve().getWorld().setType(1, 64, 1, Material.STONE, null);
        steve().getWorld().setType(2, 64, 1, Material.TORCH, null);
        // A stop sent right after a start on stone is cancelled as too fast.
        assertEquals(List.of(false, true), backToBack(dig(START_DESTROY_BLOCK), dig(STOP_DESTROY_BLOCK)));
        assertFalse(h.matching("Steve FastBreak detected (STONE broken in ").isEmpty());
        awaitIncident("Steve", "FAST_BREAK", "Fast Break (");
        // Breaking the torch at once passes, and so does a stone break with 100 ms between start
        // and stop.
        assertFalse(cancelled("Steve BLOCK_DIG dig=START_DESTROY_BLOCK positions=2,64,1"));
        assertFalse(cancelled("Steve BLOCK_DIG dig=STOP_DESTROY_BLOCK positions=2,64,1"));
        assertFalse(cancelled("Steve BLOCK_DIG dig=START_DESTROY_BLOCK positions=1,64,1"));
        Thread.sleep(100);
        assertFalse(cancelled("Steve BLOCK_DIG dig=STOP_DESTROY_BLOCK positions=1,64,1"));
        steve().getWorld().setType(1, 64, 1, Material.WHEAT, null);
        // Wheat at the dig position breaks at once without being cancelled.
        assertEquals(List.of(false, false), backToBack(dig(START_DESTROY_BLOCK), dig(STOP_DESTROY_BLOCK)));
        // None of the place or break checks kicks.
        kickedInAll(0);
    }
}
