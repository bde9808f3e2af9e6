/*
 * Exercises connection screening and in-game protections through the harness. It covers name and
 * per-IP checks, global and subnet join floods with attack mode, server-list pings, command and
 * chat filters, honeypot commands, and how alerts are routed. The static helpers set, incidents,
 * text and join are shared with PlayerAdminTest. set writes config pairs and then reloads once,
 * and incidents reads the stats manager's recent records instead of the database. The tests check
 * console lines, per-player messages and those records.
 */
package net.mibelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;

import org.bukkit.Bukkit;
import org.bukkit.event.player.PlayerLoginEvent;

import net.mibelix.modules.StatsManager;

/** Connection screening, subnet floods, pings, command and chat protection, honeypot, alerts. */
class PlayersTest extends ServerTest {
    static final String EXPLOIT = "[Security] Invalid packet or exploit detected.";
    static final String BOT = "[Security] Connection rejected (Anti-Bot Protection). Please retry.";
    static final String SUBNET = "[TCG-Shield] Too many connections from your subnet. Please wait 2 minutes.";
    /**
     * The server's own reply to an unknown command; blocked commands give this same reply.
     */
    static final String UNKNOWN = "Unknown command. Type /help for help.";
    static final String SPAM = "[TC-Guard] [Security] Chat or packet spam detected.";


    /** Writes path/value pairs into config.yml and reloads. */
    static void set(Harness h, Object... pairs) throws Exception {
        // Takes alternating path and value arguments; an odd count fails at pairs[i + 1], and the
        // single reload after all the writes applies them together.
        for (int i = 0; i < pairs.length; i += 2) h.config((String) pairs[i], pairs[i + 1]);
        h.run("guard reload");
    }

    /** "player details" of the recorded incidents of that type. */
    static List<String> incidents(String type) {
        List<String> out = new ArrayList<>();
        // Reads the stats manager's in-memory incidents, which the tests check without polling,
        // unlike the database history the packet tests wait for.
        for (StatsManager.IncidentRecord r : MibeLix.getInstance().getStatsManager().getRecentIncidents()) {
            // Each entry is the player name, a space and the details, for example "Steve Forbidden
            // Command: /pl".
            if (r.getType().equals(type)) out.add(r.getPlayerName() + " " + r.getDetails());
        }
        return out;
    }

    static String text(List<String> out) {
        return String.join("\n", out);
    }

    static void join(Harness h, String name, String ip) {
        // Fails, naming the player, if the join output has no "joined the game" line.
        assertTrue(h.run("join " + name + " " + ip).contains(name + " joined the game"), name);
    }

    @Test
    void screeningRefusesBadNamesAndIpFloodsThenQuarantines() throws Exception {
        set(h, "anti-bot.max-global-joins-per-second", 100);
        // A hyphen and a two-letter name both fail the default name rule.
        assertEquals(List.of("bad-name could not join: " + EXPLOIT), h.run("join bad-name"));
        assertEquals(List.of("ab could not join: " + EXPLOIT), h.run("join ab"));
        join(h, "Steve", "10.0.0.9");
        // Kim is the fourth join from the same address, after Steve, and is refused.
        for (String n : new String[] {"Alex", "Sam", "Kim"}) h.run("join " + n + " 10.0.0.9");
        assertTrue(h.lines.contains("Kim could not join: " + BOT));
        assertTrue(h.lines.contains("[MibeLix] [TCG-Security] Anti-Bot: Excessive joins from 10.0.0.9"));
        assertTrue(incidents("BOT").stream().anyMatch(i -> i.endsWith(" IP Rate Exceeded: 10.0.0.9")));
        // The per-IP count is checked before the quarantine: lift the limit to reach it.
        set(h, "anti-bot.max-joins-per-ip-per-minute", 100);
        String quarantined = h.run("join Kim 10.0.0.9").get(0);
        // The remaining quarantine time must read between 100 and 119 s.
        assertTrue(quarantined.matches("Kim could not join: \\[TCG-Shield] Your IP is temporarily quarantined "
                + "due to suspicious bot activity \\(1[01]\\ds\\)\\."), quarantined);
    }

    @Test
    void screeningBranchesInvisibleNamesProxiesGlobalFloodAndAdminLoginStage() throws Exception {
        set(h, "anti-bot.max-global-joins-per-second", 2);
        // With a global limit of two joins a second, the first of four quick joins gets in and the
        // fourth is refused.
        for (int i = 1; i <= 4; i++) h.run("join Gg" + i + " 10.0.1." + i + " 0");
        assertTrue(h.lines.contains("Gg1 joined the game"));
        assertTrue(h.lines.contains("Gg4 could not join: " + BOT));
        assertTrue(text(h.lines).contains("[MibeLix] [TCG-Security] Anti-Bot: Global join flood ("));
        assertTrue(incidents("BOT").stream().anyMatch(i -> i.startsWith("BotSwarm Global Join Flood (")));

        // A looser regex lets the hyphen in, but an invisible character still refuses the name.
        set(h, "anti-bot.max-global-joins-per-second", 100, "anti-bot.name-regex", "^.{3,16}$");
        // A zero-width space inside the name is refused even under the looser regex.
        assertEquals(List.of("Bad\u200BName could not join: " + EXPLOIT), h.run("join Bad\u200BName 10.0.1.5"));
        join(h, "bad-name", "10.0.1.6");

        // The template's list lets the local ranges in, 10. among them.
        set(h, "anti-bot.enforce-proxy-only", true);
        join(h, "Tom", "10.3.0.1");
        // A full address admits only itself.
        set(h, "anti-bot.allowed-proxy-ips", List.of("10.1.", "10.2.0.1"));
        assertEquals(List.of("Steve could not join: [TCG-Security] Direct connection disallowed. Please join through "
                + "the network proxy."), h.run("join Steve 10.2.0.12"));
        // A prefix entry admits any address that begins with it.
        join(h, "Steve", "10.1.0.1");
        // The login stage skips roster admins; the pre-login stage above screens everyone.
        h.run("guard-add Admin1");
        InetAddress outside = InetAddress.getByName("10.2.0.2");
        // Calling PlayerLoginEvent directly runs only the login stage; the address is on neither
        // proxy entry.
        PlayerLoginEvent admin = new PlayerLoginEvent(Bukkit.getServer().getKnownPlayer("Admin1"), outside);
        PlayerLoginEvent other = new PlayerLoginEvent(Bukkit.getServer().getKnownPlayer("Alex"), outside);
        Bukkit.getPluginManager().callEvent(admin);
        Bukkit.getPluginManager().callEvent(other);
        assertEquals(PlayerLoginEvent.Result.ALLOWED, admin.getResult());
        // The login stage refuses with KICK_OTHER, while the roster admin stays ALLOWED.
        assertEquals(PlayerLoginEvent.Result.KICK_OTHER, other.getResult());
    }

    @Test
    void subnetFloodQuarantinesAndRunsAttackModeUntilItEnds() throws Exception {
        set(h, "anti-bot.max-global-joins-per-second", 100, "anti-bot.attack-mode.duration-seconds", 3);
        // The seventh join from one /24 hits the subnet limit and turns attack mode on exactly
        // once.
        for (int i = 1; i <= 7; i++) h.run("join Bot" + i + " 203.0.113." + i);
        assertTrue(h.lines.contains("Bot1 joined the game"));
        assertTrue(h.lines.contains("Bot7 could not join: " + SUBNET));
        assertEquals(1, h.matching("[MibeLix] [TCG-Security] 🚨 [TCG-Security] Dynamic Attack Mode Activated.").size());
        assertTrue(h.lines.contains("[MibeLix] [TCG-Security] [Anti-Bot] 203.0.113.0/24 distributed botnet flood blocked."));
        assertTrue(incidents("BOTNET_SUBNET").contains("Bot7 Subnet Limit: 203.0.113.0/24"));
        // The refused address is also quarantined, and the remaining time starts with 17.
        assertTrue(h.run("join Bot7 203.0.113.7").get(0).contains("quarantined due to suspicious bot activity (17"));
        assertTrue(h.run("guard").contains("» Attack Mode: 🚨 ACTIVE"));
        // While attack mode is active, pings get the shield text and keep the real max players.
        assertEquals(List.of("Ping from 8.8.8.8: [TCG] Attack Shield Active (max players 20)"), h.run("ping 8.8.8.8"));
        // Under attack every subnet gets max-joins-under-attack (2): a third join is one too many.
        h.run("join Net1 198.51.100.1");
        h.run("join Net2 198.51.100.2");
        assertTrue(h.run("join Net3 198.51.100.3").contains("Net3 could not join: " + SUBNET));
        // Time after the last refused join; the wait below goes more than 3 s past it, the
        // configured duration.
        long extended = System.currentTimeMillis();
        // Local addresses skip the subnet count.
        for (int i = 1; i <= 4; i++) join(h, "Lan" + i, "192.168.5." + i);

        // With no ping or dashboard, the first join past duration-seconds ends attack mode, and a
        // new subnet's second join is within the normal limit again.
        while (System.currentTimeMillis() <= extended + 3000) Thread.sleep(20);
        join(h, "Late1", "192.0.2.1");
        join(h, "Late2", "192.0.2.2");
        // The end message appears exactly once.
        assertEquals(List.of("[MibeLix] [TCG-Security] 🛡️ [TCG-Security] Attack ended. Normal mode restored."),
                h.matching("[MibeLix] [TCG-Security] 🛡️ [TCG-Security] Attack ended."));
    }

    @Test
    void twoPingsWithin80msGetTheShield() {
        // Two pings from one address in quick succession: the second gets the shield with max
        // players 0, and a ping from another address still gets the normal reply.
        assertEquals(List.of("Ping from 1.2.3.4: A Minecraft Server (max players 20)",
                "Ping from 1.2.3.4: Server Security Shield (max players 0)"), h.run("ping 1.2.3.4 2"));
        assertEquals(List.of("Ping from 1.2.3.5: A Minecraft Server (max players 20)"), h.run("ping 1.2.3.5"));
    }

    @Test
    void commandProtection() throws Exception {
        join(h, "Steve", "10.0.2.1");
        // A JNDI lookup in a command argument kicks, and the incident keeps only the command name.
        h.run("chat Steve /say ${jndi:ldap://x/a}");
        h.await("Steve was kicked: " + EXPLOIT, 3000);
        assertTrue(h.lines.contains("[MibeLix] [TCG-Security] [LOG4J] Steve command JNDI attack blocked: /say"));
        assertEquals(List.of("Steve Command JNDI: /say"), incidents("LOG4J"));

        join(h, "Steve", "10.0.2.2");
        assertEquals(List.of("[Steve] Unknown command"), h.run("chat Steve /spawn"));
        // A second command straight away hits the default cooldown.
        assertEquals(List.of("[Steve] [TCG-Security] You are sending commands too quickly!"), h.run("chat Steve /spawn"));
        set(h, "command-protection.cooldown-ms", 0);
        // A colon counts in the command name only.
        assertEquals(List.of("[Steve] Unknown command"), h.run("chat Steve /msg Alex 12:30"));
        // A namespaced command, version probes, an upper-case plugin list and a double-slash form
        // all get the unknown reply; the incidents record them in lower case, with //ver as /ver.
        for (String c : new String[] {"/minecraft:help", "/version", "/PL", "//ver"}) {
            assertTrue(h.run("chat Steve " + c).contains("[Steve] " + UNKNOWN), c);
        }
        assertEquals(List.of("Steve Colon Syntax: minecraft:help", "Steve Forbidden Command: /version",
                "Steve Forbidden Command: /pl", "Steve Forbidden Command: /ver"), incidents("COMMAND"));
        assertTrue(h.lines.contains("[MibeLix] [TCG-Security] Steve tried probe command: /version"));

        set(h, "command-protection.use-whitelist", true);
        // With the whitelist on, /spawn still reaches the server while /warp gets the unknown
        // reply.
        assertEquals(List.of("[Steve] Unknown command"), h.run("chat Steve /spawn"));
        assertEquals(List.of("[Steve] " + UNKNOWN), h.run("chat Steve /warp home"));
    }

    @Test
    void adminsSkipCooldownWhitelistAndProbeBlocks() throws Exception {
        set(h, "command-protection.use-whitelist", true);
        h.run("guard-add Admin1");
        join(h, "Admin1", "10.0.2.9");
        h.await("[Admin1] [TCG-Security] You MUST set your administrator GuardCode!", 3000);
        h.run("chat Admin1 /guardcode set abcd");
        // After setting its code, the admin skips the cooldown, whitelist and probe block: the
        // repeated /warp and /pl all reach the server.
        for (String c : new String[] {"/warp home", "/warp home", "/pl"}) {
            assertEquals(List.of("[Admin1] Unknown command"), h.run("chat Admin1 " + c), c);
        }
    }

    @Test
    void withAuthMeOnlyLoginAndRegisterPassUntilLoggedIn() throws Exception {
        h.authMe = true;
        h.restart();
        set(h, "command-protection.cooldown-ms", 0);
        join(h, "Steve", "10.0.3.1");
        // Before login, other commands are refused; /login gets the auth plug-in's own usage
        // reply, and /l logs in.
        assertEquals(List.of("[Steve] [TCG-Security] Please authenticate first: /login <password>"), h.run("chat Steve /spawn"));
        assertEquals(List.of("[Steve] Usage: /login"), h.run("chat Steve /login"));
        assertEquals(List.of("[Steve] Successful login."), h.run("chat Steve /l Secret99"));
        assertEquals(List.of("[Steve] Unknown command"), h.run("chat Steve /spawn"));
    }

    @Test
    void chatProtection() throws Exception {
        join(h, "Steve", "10.0.4.1");
        join(h, "Alex", "10.0.4.2");
        // Normal chat reaches both online players.
        assertEquals(List.of("[Steve] <Steve> hi", "[Alex] <Steve> hi"), h.run("chat Steve hi"));
        // A 257-character message is refused as spam.
        assertEquals(List.of("[Steve] " + SPAM), h.run("chat Steve " + "x".repeat(257)));
        // Four messages a second pass (with "hi"); the fifth is one too many.
        for (int i = 2; i <= 4; i++) assertEquals(2, h.run("chat Steve m" + i).size());
        assertEquals(List.of("[Steve] " + SPAM), h.run("chat Steve m5"));
        assertEquals(List.of("[MibeLix] [TCG-Security] Steve sent chat translation crash string",
                "[proxy] Message ALL [TCG-NETWORK] Steve sent chat translation crash string"), h.run("chat Steve %s%s%s%s"));
        assertTrue(h.run("chat Steve ${jndi:ldap://x}").contains("[MibeLix] [TCG-Security] [LOG4J] Steve chat JNDI attack blocked"));
        h.await("Steve was kicked: " + EXPLOIT, 3000);
        // Only the JNDI chat stored a LOG4J incident.
        assertEquals(List.of("Steve Chat JNDI Injection"), incidents("LOG4J"));
    }

    @Test
    void honeypotStrikesThenQuarantinesAndKicks() throws Exception {
        h.run("guard-add Admin1");
        join(h, "Admin1", "10.0.5.9");
        join(h, "Steve", "10.0.5.1");
        // A trap command gets the unknown reply and alerts online roster admins with a strike
        // count.
        assertTrue(h.run("chat Steve //calc").contains("[Steve] " + UNKNOWN));
        assertTrue(h.lines.contains("[Admin1] [TCG-Security] 🍯 HONEYPOT TRAP: Steve executed trap command: //calc (Strike: 1/3)"));
        h.run("chat Steve /eval 1+1");
        // An upper-case trap is caught too, and the incident keeps only the command word in lower
        // case.
        h.run("chat Steve /SYSTEM halt");
        assertTrue(h.lines.contains("[MibeLix] [TCG-Security] 🍯 HONEYPOT TRAP: Steve executed trap command: /SYSTEM halt (Strike: 3/3)"));
        h.await("Steve was kicked: [TCG-Security] Repeated suspicious command activity detected.", 3000);
        assertEquals(List.of("Steve Honeypot Trap: //calc", "Steve Honeypot Trap: /eval", "Steve Honeypot Trap: /system"),
                incidents("COMMAND"));
        // The third strike kicks and quarantines the address, with a remaining time that starts
        // with 29.
        assertTrue(text(h.run("join Steve 10.0.5.1")).contains("quarantined due to suspicious bot activity (29"));
        // Admins are not trapped.
        h.run("chat Admin1 //calc");
        // Still three honeypot lines, so the admin's //calc set off no trap.
        assertEquals(3, h.matching("[MibeLix] [TCG-Security] 🍯").size());
    }

    @Test
    void alertsReachOnlyOnlineRosterAdminsAndThePlainLog() throws Exception {
        List<String> logged = new CopyOnWriteArrayList<>();
        // Captures the plug-in logger's raw messages to check the text before any formatting.
        MibeLix.getInstance().getLogger().addHandler(new Handler() {
            @Override public void publish(LogRecord r) { logged.add(r.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        });
        set(h, "force-op-protection.whitelisted-ops", List.of("Opper"), "anti-bot.max-global-joins-per-second", 100);
        h.run("guard-add Admin1");
        h.run("op Opper");
        join(h, "Admin1", "10.0.6.9");
        join(h, "Opper", "10.0.6.8");
        join(h, "Steve", "10.0.6.1");
        h.run("chat Steve /pl");
        // Only Admin1, who is on the roster, gets the alert in game; Opper, a whitelisted op, does
        // not, and the console and proxy lines follow.
        assertEquals(List.of("[Admin1] [TCG-Security] Steve tried probe command: /pl",
                "[MibeLix] [TCG-Security] Steve tried probe command: /pl",
                "[proxy] Message ALL [TCG-NETWORK] Steve tried probe command: /pl"), h.matching("tried probe command"));
        assertTrue(logged.contains("[TCG-Security] Steve tried probe command: /pl"));
        // The logger gets the message without the plug-in name and without § colour codes.
        assertFalse(String.join("", logged).contains("§"));
    }
}
