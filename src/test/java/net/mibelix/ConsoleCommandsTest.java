package net.mibelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;

import net.mibelix.api.Compatibility;

class ConsoleCommandsTest extends ServerTest {

    private String text(List<String> out) {
        return String.join("\n", out);
    }

    @Test
    void enablesOnAFreshFolderAndDisablesOnStop() throws Exception {
        String config = Files.readString(new File(h.dataFolder, "config.yml").toPath());
        assertTrue(config.startsWith("# active language: en (english)"));
        for (String f : new String[] {"lang/messages_en.yml", "admins.yml", "admin_codes.yml"}) {
            assertTrue(new File(h.dataFolder, f).isFile(), f);
        }
        assertTrue(h.lines.contains("[MibeLix] MibeLix Enterprise v1.0.0 Enabled. Language: EN"));
        // The two-second TPS poller reacts to the TPS the server reports.
        Bukkit.getServer().setTps(12.0);
        h.await("Low TPS detected (12.00). Emergency Lag Mode activated.", 3000);
        assertTrue(h.run("stop").contains("[MibeLix] MibeLix disabled."));
    }

    @Test
    void languageFollowsConfigOnReloadAndTheLangFileOverrides() throws Exception {
        h.config("language", "tr");
        assertTrue(text(h.run("guard reload")).contains("Yapılandırma ve güvenlik listeleri başarıyla yenilendi."));
        File trFile = new File(h.dataFolder, "lang/messages_tr.yml");
        assertTrue(trFile.isFile());
        assertTrue(text(h.run("guard")).contains("Language: TR"));

        YamlConfiguration tr = YamlConfiguration.loadConfiguration(trFile);
        tr.set("admin_added", "&aEklendi: {player}");
        tr.save(trFile);
        h.run("guard reload");
        assertEquals(List.of("Eklendi: Steve"), h.run("guard-add Steve"));

        h.config("language", "es");
        assertTrue(text(h.run("guard reload")).contains("Configuración y listas de seguridad recargadas con éxito."));
    }

    @Test
    void guardAddStoresValidNamesLowercaseAndRefusesTheRest() throws Exception {
        assertTrue(text(h.run("guard-add Steve_01")).contains("Player Steve_01 has been added"));
        assertTrue(text(h.run("guard-add steve_01")).contains("is already an authorized administrator"));
        assertTrue(text(h.run("guard-add ab")).contains("Invalid player username"));
        assertTrue(text(h.run("guard-add bad-name")).contains("Invalid player username"));
        assertEquals(List.of("Usage: /guard-add <username>"), h.run("guard-add"));
        assertEquals(List.of("steve_01"),
                YamlConfiguration.loadConfiguration(new File(h.dataFolder, "admins.yml")).getStringList("authorized-admins"));
        h.restart();
        assertTrue(h.run("guard-list").contains("» steve_01"));
    }

    @Test
    void guardRemoveAndGuardList() {
        h.run("guard-add Steve");
        h.run("guard-add Alex");
        List<String> list = h.run("guard-list");
        assertTrue(list.get(0).endsWith("Authorized MibeLix Administrators (2):"));
        assertTrue(list.containsAll(List.of("» steve", "» alex")));
        assertTrue(text(h.run("guard-remove STEVE")).contains("Player STEVE has been removed"));
        assertTrue(text(h.run("guard-remove Steve")).contains("was not found in the administrator list"));
        assertEquals(List.of("Usage: /guard-remove <username>"), h.run("guard-remove"));
        assertEquals(List.of("[TCG-Security] Authorized MibeLix Administrators (1):", "» alex"), h.run("guard-list"));
    }

    @Test
    void guardCodeResetByNameAliasAndSubcommand() {
        String none = "[TCG-Security] Player Steve does not have a registered GuardCode.";
        String done = "[TCG-Security] GuardCode for player Steve has been reset.";
        for (String line : new String[] {"guardcode-reset Steve", "gcode-reset Steve", "guard resetcode Steve"}) {
            MibeLix.getInstance().getGuardCodeManager().setCode("Steve", "abcd");
            assertEquals(List.of(done), h.run(line), line);
            assertEquals(List.of(none), h.run(line), line);
        }
        assertEquals(List.of("Usage: /guardcode-reset <username>"), h.run("guardcode-reset"));
        assertEquals(List.of("Usage: /guard resetcode <username>"), h.run("guard resetcode"));
    }

    @Test
    void dashboardAndStats() throws Exception {
        List<String> dash = h.run("guard");
        assertEquals(dash, h.run("mibelix"));
        assertTrue(dash.containsAll(List.of("» Version: 1.21 (Universal)", "» Language: EN", "» Max Packets/s: 300",
                "» Anti-Bot: Active", "» Force-OP Guard: Active", "» Attack Mode: Normal", "» Total Blocked: 0")));
        MibeLix.getInstance().getStatsManager().recordIncident("Steve", "LOG4J", "test");
        List<String> stats = h.run("guard stats");
        assertTrue(stats.containsAll(List.of("» Blocked Crashes: 1", "» Blocked Bots: 0", "» Total Blocked: 1")));
        assertEquals(List.of("This command can only be executed by in-game players."), h.run("guard gui"));

        // The version is read once, as Compatibility loads: load it anew under a 1.21.10 server.
        String name = Compatibility.class.getName();
        try (URLClassLoader fresh = new URLClassLoader(new URL[] {new File("target/classes").toURI().toURL()}, getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String n, boolean resolve) throws ClassNotFoundException {
                return n.equals(name) ? findClass(n) : super.loadClass(n, resolve);
            }
        }) {
            Bukkit.setServer(new Server(System.out) {
                @Override
                public String getBukkitVersion() { return "1.21.10-R0.1-SNAPSHOT"; }
            });
            assertEquals(21, fresh.loadClass(name).getMethod("getServerVersion").invoke(null));
        } finally {
            Bukkit.setServer(h.server);
        }
    }

    @Test
    void reloadRereadsConfigAdminsPatternAndWhitelist() throws Exception {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        assertTrue(MibeLix.getInstance().getAntiBotManager().checkConnection("Alice_1", local) == null);
        h.config("anti-bot.name-regex", "^[A-Za-z]{2,16}$");
        h.config("packet-protection.max-packets-per-second", 123);
        h.config("force-op-protection.whitelisted-ops", List.of("Alex"));
        YamlConfiguration admins = new YamlConfiguration();
        admins.set("authorized-admins", List.of("Notch"));
        admins.save(new File(h.dataFolder, "admins.yml"));

        h.run("guard reload");
        assertTrue(h.run("guard").contains("» Max Packets/s: 123"));
        assertTrue(h.run("guard-list").contains("» notch"));
        h.run("op Alex");
        h.run("op Bob");
        h.await("Unexpected OP modification detected! Player: Bob", 6000);
        h.await("OP permission revoked for Bob", 1000); // printed once op is taken
        assertTrue(h.matching("Player: Alex").isEmpty());
        assertTrue(Bukkit.getServer().getKnownPlayer("Alex").isOp());
        assertFalse(Bukkit.getServer().getKnownPlayer("Bob").isOp());
        // The recompiled pattern refuses what the default one let through.
        assertTrue(MibeLix.getInstance().getAntiBotManager().checkConnection("Alice", local) == null);
        assertTrue(MibeLix.getInstance().getAntiBotManager().checkConnection("Alice_1", local) != null);
    }
}
