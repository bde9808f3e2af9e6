/*
 * Tests that the plug-in's proxy bridge sends kicks, staff alerts and attack-mode signals through
 * the proxy only while their settings allow it. Each test drives the server through the harness h
 * and reads the lines it prints. A "[proxy]" line marks a message handed to the proxy. Each check
 * turns one setting off with h.config, applies it with "guard reload" or a restart, and then
 * asserts that the next event produces no such line.
 */
package net.mibelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

import org.bukkit.configuration.file.YamlConfiguration;

class ProxyBridgeTest extends ServerTest {

    @Test
    void kicksGoToTheNetworkOnlyWhenAskedAndSomeoneIsOnline() throws Exception {
        // With nobody online, kicking an unknown name must produce no proxy line at all.
        MibeLix.getInstance().getProxyBridge().kickFromNetwork("Ghost", "gone");
        assertTrue(h.matching("[proxy]").isEmpty());

        h.run("join Steve");
        // The chat text is a lookup pattern the plug-in treats as an attack, so Steve is kicked
        // both across the network through the proxy and on this server.
        h.run("chat Steve ${jndi:ldap://evil/a}");
        h.await("[proxy] KickPlayer Steve [Security] Invalid packet or exploit detected.", 2000);
        h.await("Steve was kicked: [Security] Invalid packet or exploit detected.", 2000);

        // With kick-from-network off, the kick stays local. Bob joins so that someone is still
        // online after Alex is kicked, so a missing proxy line is down to the setting and not to
        // an empty server.
        h.config("proxy-bridge.kick-from-network", false);
        h.run("guard reload");
        h.run("join Alex 10.0.0.2");
        h.run("join Bob 10.0.0.3");
        h.run("chat Alex ${jndi:ldap://evil/a}");
        h.await("Alex was kicked", 2000);
        assertTrue(h.matching("[proxy] KickPlayer Alex").isEmpty());
    }

    @Test
    void staffAlertsAreBroadcastWhileTheSettingIsOn() throws Exception {
        h.run("join Steve");
        // "/pl" typed in chat counts as a probe command, and the staff alert goes to ALL servers
        // through the proxy.
        h.run("chat Steve /pl");
        h.await("[proxy] Message ALL [TCG-NETWORK] Steve tried probe command: /pl", 1000);

        h.config("proxy-bridge.broadcast-staff-alerts", false);
        // The cooldown is set to 0 so that a second probe right after the first one raises its own
        // alert.
        h.config("command-protection.cooldown-ms", 0);
        h.run("guard reload");
        h.run("chat Steve /version");
        // The alert still prints locally. Only the network broadcast stops.
        h.await("[MibeLix] [TCG-Security] Steve tried probe command: /version", 3000);
        assertTrue(h.matching("[proxy] Message ALL [TCG-NETWORK] Steve tried probe command: /version").isEmpty());
    }

    @Test
    void attackModeStartedHereIsForwardedToTheNetwork() throws Exception {
        // With a limit of 1 join per subnet per minute, Bot2 shares Bot1's subnet and is refused.
        // That starts attack mode, which is forwarded on the mibelix:bridge channel.
        h.config("anti-bot.subnet-protection.max-joins-per-subnet-per-minute", 1);
        h.run("guard reload");
        h.run("join Steve");
        h.run("join Bot1 203.0.113.1");
        h.run("join Bot2 203.0.113.2");
        h.await("Bot2 could not join", 1000);
        h.await("[proxy] Forward ALL mibelix:bridge ATTACK_MODE_START", 1000);

        h.config("proxy-bridge.sync-attack-mode-network", false);
        h.run("guard reload");
        // Threat state is cleared so the second pair of bots triggers attack mode again, and the
        // number of forward lines taken here must not grow.
        MibeLix.getInstance().getThreatIntelligence().clearAll();
        int forwards = h.matching("[proxy] Forward").size();
        h.run("join Bot3 198.51.100.1");
        h.run("join Bot4 198.51.100.2");
        h.await("Bot4 could not join", 1000);
        assertEquals(forwards, h.matching("[proxy] Forward").size());
    }

    @Test
    void aForwardedAttackSignalStartsAttackModeHereOnlyInBungeeCordMode() throws Exception {
        h.run("join Steve");
        // A forwarded payload other than ATTACK_MODE_START leaves attack mode at Normal.
        h.run("forward SOMETHING_ELSE");
        assertTrue(h.run("guard").contains("» Attack Mode: Normal"));
        h.run("forward ATTACK_MODE_START");
        h.await("[TCG-Network] Cross-server Attack Signal received! Attack Shield active.", 1000);
        assertTrue(h.run("guard").contains("» Attack Mode: 🚨 ACTIVE"));

        // With no proxy in front (not in BungeeCord mode), the message can only come from a client.
        h.run("stop");
        // Writing spigot.yml with settings.bungeecord false before the restart takes the server
        // out of BungeeCord mode.
        YamlConfiguration spigot = new YamlConfiguration();
        spigot.set("settings.bungeecord", false);
        spigot.save(new File(folder, "spigot.yml"));
        h.start();
        h.run("join Steve");
        h.run("forward ATTACK_MODE_START");
        assertTrue(h.run("guard").contains("» Attack Mode: Normal"));
    }

    @Test
    void aDisabledBridgeRegistersNoChannelAndSendsNothing() throws Exception {
        // A restart rather than a reload is used, and exactly one line reporting bridge channels
        // is expected afterwards. The forwarded signal then starts no attack mode, and the exploit
        // kick stays local.
        h.config("proxy-bridge.enabled", false);
        h.restart();
        List<String> registered = h.matching("bridge channels registered.");
        assertEquals(1, registered.size());
        h.run("join Steve");
        h.run("forward ATTACK_MODE_START");
        h.run("chat Steve ${jndi:ldap://evil/a}");
        h.await("Steve was kicked", 2000);
        assertTrue(h.matching("[proxy]").isEmpty());
        assertFalse(MibeLix.getInstance().getThreatIntelligence().isUnderAttack());
    }
}
