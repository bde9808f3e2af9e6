/*
 * Checks the admin-side guards end to end through the harness. These are revoking unexpected
 * operator status, password and lockout rules under the auth plug-in, the admin IP lock, per-admin
 * GuardCode verification, and commands limited to the console or roster admins. Tests change
 * config with PlayersTest.set, join players from distinct addresses, and read outcomes from
 * console lines, kick messages, the stats incident list and the stored code file. Several checks
 * await or poll, because the op snapshot check and kicks happen on later ticks.
 */
package net.mibelix;

import static net.mibelix.PlayersTest.incidents;
import static net.mibelix.PlayersTest.join;
import static net.mibelix.PlayersTest.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

import net.mibelix.modules.AuthSecurityGuard;

/** Force-OP guard, auth security, GuardCode and the permissions on the plug-in's commands. */
class PlayerAdminTest extends ServerTest {
    /**
     * Expected replies; a leading "[Name]" marks a line sent to that player, and its absence marks
     * a console reply.
     */
    static final String ONLY_CONSOLE = "[TCG-Security] This command can ONLY be executed from the server CONSOLE!";
    static final String SET_PROMPT = "[Admin1] [TCG-Security] You MUST set your administrator GuardCode! Usage: /guardcode set <pin>";
    static final String ENTER_PROMPT = "[Admin1] [TCG-Security] Security verification required! Please enter your GuardCode: /guardcode <pin>";
    static final String WRONG = "[Admin1] [TCG-Security] Incorrect GuardCode! Please try again: /guardcode <pin>";
    static final String ALREADY_SET = "[Admin1] [TCG-Security] You have already set a GuardCode! To reset, use console: "
            + "guardcode-reset <username>";


    private boolean onRoster(String name) {
        // Roster names are stored in lower case, which is why the checks below look up "carl" and
        // "alex".
        return MibeLix.getInstance().getAdminManager().getAuthorizedAdmins().contains(name);
    }

    @Test
    void forceOpGuard() throws Exception {
        set(h, "force-op-protection.whitelisted-ops", List.of("Alex"));
        // Alex is whitelisted as an op, so later only Bob's op is unexpected.
        join(h, "Steve", "10.0.7.1");
        join(h, "Bob", "10.0.7.2");
        // A player typing /op gets the unknown-command reply, the attempt is logged and recorded,
        // and Steve stays without op.
        assertTrue(h.run("chat Steve /op Steve").contains("[Steve] " + PlayersTest.UNKNOWN));
        assertTrue(h.lines.contains("[MibeLix] [TCG-Security] [ForceOP] Steve unauthorized OP command attempt: /op Steve"));
        assertEquals(List.of("Steve Unauthorized OP: /op"), incidents("COMMAND"));
        assertFalse(Bukkit.getServer().getKnownPlayer("Steve").isOp());

        // A console op is logged, but Bob is not whitelisted, so the periodic check revokes him
        // within 12 s and kicks him.
        assertTrue(h.run("op Bob").contains("[MibeLix] [TCG-Security] [Console] OP Command: op Bob"));
        h.run("op Alex");
        h.await("[MibeLix] [TCG-Security] ⚠ ALARM: Unexpected OP modification detected! Player: Bob", 12000);
        h.await("Bob was kicked: [TCG-Security] Unauthorized OP modification detected.", 3000);
        assertTrue(h.lines.contains("[MibeLix] [TCG-Security] ✓ OP permission revoked for Bob"));
        assertEquals(List.of("Bob Unauthorized Force-OP"), incidents("CRASH"));
        assertFalse(Bukkit.getServer().getKnownPlayer("Bob").isOp());
        // The whitelisted Alex keeps op through the same check.
        assertTrue(Bukkit.getServer().getKnownPlayer("Alex").isOp());
        // Made op again after the revoke, Bob is new to the snapshot once more.
        h.run("op Bob");
        // Waits up to about 12 s for a second revoke line for Bob.
        for (int i = 0; i < 120 && h.matching("[MibeLix] [TCG-Security] ✓ OP permission revoked for Bob").size() < 2; i++) Thread.sleep(100);
        assertFalse(Bukkit.getServer().getKnownPlayer("Bob").isOp());

        h.run("guard-add Carl");
        // Deopping a roster admin from the console also drops him from the roster.
        assertTrue(h.run("deop Carl").contains("[MibeLix] [TCG-Security] [Console] OP Command: deop Carl"));
        assertFalse(onRoster("carl"));
        // Alex loses op by other means: the next snapshot check drops him from the roster.
        h.run("guard-add Alex");
        // setOp changes op without any command, so only the periodic snapshot check can notice the
        // change.
        Bukkit.getServer().getKnownPlayer("Alex").setOp(false);
        for (int i = 0; i < 120 && onRoster("alex"); i++) Thread.sleep(100);
        assertFalse(onRoster("alex"));
    }

    @Test
    void authSecurityPasswordsAndBruteForceLockout() throws Exception {
        // Restarting with the auth plug-in on makes /register and /login available.
        h.authMe = true;
        h.restart();
        set(h, "command-protection.cooldown-ms", 0, "anti-bot.max-joins-per-ip-per-minute", 10);
        // Cooldown 0 lets commands follow each other directly, and a per-IP join limit of 10
        // allows the rejoin below.
        join(h, "Steve", "10.0.8.1");
        // Each weak password is refused: a common word, one of only 5 characters, one containing
        // the player's name, and a repeated letter.
        for (String weak : new String[] {"password", "abc12", "xSteve99", "aaaaaaaa"}) {
            assertEquals(List.of("[Steve] [TCG-Security] Weak or commonly leaked password! Choose a safer password "
                    + "(min 6 characters, no simple sequences)."), h.run("chat Steve /register " + weak + " " + weak), weak);
        }
        assertEquals(List.of("[Steve] Successfully registered."), h.run("chat Steve /register Tr0ub4dor&3 Tr0ub4dor&3"));

        AuthSecurityGuard guard = MibeLix.getInstance().getAuthSecurityGuard();
        Player steve = Bukkit.getServer().getPlayerExact("Steve");
        // Three failed logins reach the lockout, which kicks the player at once.
        for (int i = 0; i < 3; i++) guard.recordFailedLogin(steve);
        h.await("Steve was kicked: [TCG-Security] Account locked for 10 minutes due to multiple failed login attempts.", 3000);
        assertTrue(h.lines.contains("[MibeLix] [TCG-Security] [BruteForce] Steve (10.0.8.1) locked out for 10 minutes (3 failed attempts)"));
        assertEquals(List.of("Steve Lockout: 10.0.8.1"), incidents("BRUTE_FORCE"));
        join(h, "Steve", "10.0.8.1");
        String locked = h.run("chat Steve /login Tr0ub4dor&3").get(0);
        // A ten-minute lockout is 600 s, so after a few seconds of test time the remaining time
        // reads 590 to 599 s.
        assertTrue(locked.matches("\\[Steve] \\[TCG-Security] Too many failed authentication attempts\\. Locked for 59\\ds\\."), locked);
        assertEquals(List.of("[Steve] Unknown command"), h.run("chat Steve /spawn"));
        // A successful login clears the lockout, so the same password now logs in.
        guard.recordSuccessfulLogin(steve);
        assertEquals(List.of("[Steve] Successful login."), h.run("chat Steve /login Tr0ub4dor&3"));

        // An expired lockout that cleanup prunes takes its failures along: one more is no lockout.
        set(h, "auth-security.brute-force.lockout-minutes", 0);
        for (int i = 0; i < 3; i++) guard.recordFailedLogin(steve);
        long lockedAt = System.currentTimeMillis();
        while (System.currentTimeMillis() <= lockedAt) Thread.sleep(1);
        guard.cleanup();
        guard.recordFailedLogin(steve);
        // Only the first lockout and the three failures after it count, so 1 + 1 gives 2; the
        // single failure after cleanup starts a fresh count.
        assertEquals(2, incidents("BRUTE_FORCE").size());
    }

    @Test
    void adminIpLockKicksAnAdminFromAnUntrustedIp() throws Exception {
        // 127.0.0.1 is a full address, no prefix; "10.0.8." is one.
        set(h, "auth-security.admin-ip-lock.enabled", true, "auth-security.admin-ip-lock.trusted-ips", List.of("127.0.0.1", "10.0.8."));
        h.run("guard-add Admin2");
        join(h, "Admin2", "10.0.8.9");
        // Admin2 joins from an address starting with the trusted prefix and sets a code without
        // being kicked.
        assertTrue(String.join("\n", h.run("chat Admin2 /guardcode set abcd")).contains("GuardCode successfully set!"));
        h.run("guard-add Admin1");
        // This address only begins with the full trusted entry, so it is not trusted, and setting
        // the code leads to a kick.
        join(h, "Admin1", "127.0.0.19");
        assertTrue(h.run("chat Admin1 /guardcode").contains(SET_PROMPT));
        h.run("chat Admin1 /guardcode set abcd");
        h.await("Admin1 was kicked: [TCG-Security] Untrusted IP address for Administrator account.", 3000);
        assertTrue(h.lines.contains("[MibeLix] [TCG-Security] [AdminSecurity] Unauthorized IP (127.0.0.19) tried to access Admin account Admin1"));
        assertEquals(List.of("Admin1 Untrusted IP: 127.0.0.19"), incidents("ADMIN_IP_BREACH"));
        // The code set from the untrusted address is not kept.
        assertFalse(MibeLix.getInstance().getGuardCodeManager().hasCodeSet("Admin1"));
    }

    @Test
    void guardCode() throws Exception {
        h.run("guard-add Admin1");
        // The join output has no prompt; the prompt comes a moment later.
        assertFalse(String.join("\n", h.run("join Admin1 10.0.9.1")).contains("GuardCode"));
        h.await(SET_PROMPT, 3000);
        // Until verified: moving to another block is undone, other commands are cancelled, prompts
        // come at most every 2.5 s.
        assertEquals(List.of("Admin1 is at 0.5 64.0 0.5"), h.run("move Admin1 5 64 5"));
        // Within 2.5 s of the first prompt, a blocked command prints nothing; after 2.6 s, the
        // same command brings the prompt back.
        assertEquals(List.of(), h.run("chat Admin1 /guard"));
        Thread.sleep(2600);
        assertEquals(List.of(SET_PROMPT), h.run("chat Admin1 /guard"));
        assertEquals(List.of("[Admin1] " + ONLY_CONSOLE), h.run("chat Admin1 /guardcode reset"));
        // Three characters is below the minimum of four.
        assertEquals(List.of("[Admin1] [TCG-Security] GuardCode must be at least 4 characters long."), h.run("chat Admin1 /guardcode set abc"));
        assertEquals(List.of("[Admin1] [TCG-Security] GuardCode successfully set! Your session is now verified."),
                h.run("chat Admin1 /guardcode set abcd"));
        // /2fa reaches the same handler and gets the same refusal.
        assertEquals(List.of(ALREADY_SET), h.run("chat Admin1 /2fa set wxyz"));
        String stored = YamlConfiguration.loadConfiguration(new File(h.dataFolder, "admin_codes.yml")).getString("codes.admin1");
        // The code is stored under the lower-case name as 64 lower-case hex digits, never as the
        // plain pin.
        assertTrue(stored.matches("[0-9a-f]{64}"), stored);
        // Once the session is verified, the move is kept.
        assertEquals(List.of("Admin1 is at 5.0 64.0 5.0"), h.run("move Admin1 5 64 5"));

        h.run("quit Admin1");
        // A new session from another address asks for the existing code instead of a new one.
        h.run("join Admin1 10.0.9.2");
        h.await(ENTER_PROMPT, 3000);
        assertEquals(List.of(ALREADY_SET), h.run("chat Admin1 /guardcode set wxyz"));
        assertEquals(List.of(WRONG), h.run("chat Admin1 /guardcode nope"));
        assertEquals(List.of("[Admin1] [TCG-Security] GuardCode verified! Full administrator access unlocked."),
                h.run("chat Admin1 /guardcode abcd"));
        // The reset sends the online admin the set prompt again, before the console's
        // confirmation.
        assertEquals(List.of(SET_PROMPT, "[TCG-Security] GuardCode for player Admin1 has been reset."),
                h.run("guardcode-reset Admin1"));

        join(h, "Steve", "10.0.9.5");
        // Steve is neither on the roster nor an op, so GuardCode is refused to him.
        assertEquals(List.of("[Steve] [TCG-Security] You do not have permission to use this."), h.run("chat Steve /guardcode"));
        assertEquals(List.of("This command can only be executed by in-game players."), h.run("guardcode 1234"));
    }

    @Test
    void fifthWrongGuardCodeKicksAndOpsAreAskedToo() throws Exception {
        set(h, "force-op-protection.whitelisted-ops", List.of("Opper"), "command-protection.cooldown-ms", 0);
        h.run("op Opper");
        MibeLix.getInstance().getGuardCodeManager().setCode("Opper", "abcd");
        join(h, "Opper", "10.0.9.7");
        h.await("[Opper] [TCG-Security] Security verification required!", 3000);
        // Each of five wrong codes gets its own reply, and the fifth leads to a kick and an
        // incident.
        for (int i = 1; i <= 5; i++) h.run("chat Opper /guardcode wrong" + i);
        assertEquals(5, h.matching("[Opper] [TCG-Security] Incorrect GuardCode!").size());
        h.await("Opper was kicked: [TCG-Security] Too many failed GuardCode verification attempts.", 3000);
        assertTrue(h.lines.contains("[MibeLix] [TCG-Security] [GuardCode] Opper failed GuardCode verification 5 times! Kicking..."));
        assertEquals(List.of("Opper Failed code attempts: 5"), incidents("GUARDCODE_FAIL"));
    }

    @Test
    void consoleOnlyAndRosterOnlyCommands() throws Exception {
        set(h, "command-protection.cooldown-ms", 0);
        join(h, "Steve", "10.0.9.9");
        // For a player, both reset spellings and the roster commands answer that only the console
        // may use them.
        for (String c : new String[] {"/guard-add Alex", "/guard-remove Alex", "/guard-list", "/guardcode-reset Alex", "/resetcode Alex"}) {
            assertEquals(List.of("[Steve] " + ONLY_CONSOLE), h.run("chat Steve " + c), c);
        }
        // /guard stats needs a permission that Steve lacks.
        assertEquals(List.of("[Steve] [TCG-Security] You do not have permission to use this."), h.run("chat Steve /guard stats"));
    }
}
