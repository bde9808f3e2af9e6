/*
 * The stand-in server: loads a plug-in from its jar (or classes folder) by its plugin.yml, makes
 * its data folder under plugins/, enables it, ticks a main thread 20 times a second and runs
 * console lines on that thread between ticks. A console line is a verb (see Players and the
 * other line classes) or else a command: the server fires ServerCommandEvent, then runs a
 * plug-in command by name or alias, or its own op, deop, gamemode or stop.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import com.comphenix.protocol.ProtocolLibrary;

import fr.xephi.authme.api.v3.AuthMeApi;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public class StandinServer extends Server {
    private final File folder;
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final BlockingQueue<Runnable> mainQueue = new LinkedBlockingQueue<>();
    private final Thread mainThread = new Thread(this::loop, "Server thread");
    private final Map<String, Consumer<String[]>> verbs = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private volatile boolean running = true;
    private JavaPlugin plugin;

    public StandinServer(File folder, PrintStream out) {
        super(out);
        this.folder = folder;
        Bukkit.setServer(this);
    }

    /** Registers the companion stand-ins, then loads and enables the plug-in on the main thread. */
    public void start(File pluginFile, boolean authMe) throws Exception {
        Players.register(this);
        Proxy.register(this);
        WorldLines.register(this);
        PacketLines.register(this);
        ServerPlayer.register(this);
        if (authMe) enablePlugin(new AuthMeApi(), AuthMeApi.description());
        ProtocolLibrary protocolLib = new ProtocolLibrary();
        protocolLib.init(new PluginDescriptionFile("ProtocolLib", "5.3.0", ProtocolLibrary.class.getName()),
                new File(folder, "plugins/ProtocolLib"));
        getPluginManager().addPlugin(protocolLib);
        ProtocolLibrary.getProtocolManager().removeAllListeners();
        // spigot.yml, made at the first start in BungeeCord mode: the server stands behind the proxy stand-in.
        File spigot = new File(folder, "spigot.yml");
        if (!spigot.exists()) {
            spigotConfig.set("settings.bungeecord", true);
            spigotConfig.save(spigot);
        }
        spigotConfig = YamlConfiguration.loadConfiguration(spigot);

        URLClassLoader loader = new URLClassLoader(new URL[] {pluginFile.toURI().toURL()}, getClass().getClassLoader());
        PluginDescriptionFile description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new PluginDescriptionFile(in);
        }
        plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        mainThread.start();
        enablePlugin(plugin, description);
    }

    /** Makes the plugin's data folder, registers the plugin and enables it on the main thread. */
    private void enablePlugin(JavaPlugin p, PluginDescriptionFile description) {
        File dataFolder = new File(folder, "plugins/" + description.getName());
        dataFolder.mkdirs();
        p.init(description, dataFolder);
        getPluginManager().addPlugin(p);
        plugins.add(p);
        if (mainThread.isAlive()) onMainThread(p::onEnable);
        else p.onEnable();
    }

    @Override
    public void pluginMessage(Player via, String channel, byte[] message) {
        super.pluginMessage(via, channel, message);
        try {
            Proxy.received(this, channel, message);
        } catch (IOException e) {
            print("[proxy] unreadable message on " + channel);
        }
    }

    /** Adds a console line verb: the action gets the words after it. */
    public void verb(String name, Consumer<String[]> action) { verbs.put(name, action); }

    public JavaPlugin getPlugin() { return plugin; }

    /** Runs a console line on the main thread and returns once it has run. */
    public void console(String line) { onMainThread(() -> runLine(line.trim())); }

    public boolean isRunning() { return running; }

    private void onMainThread(Runnable task) {
        FutureTask<Void> future = new FutureTask<>(task, null);
        if (Thread.currentThread() == mainThread) {
            future.run();
        } else {
            mainQueue.add(future);
        }
        try {
            future.get();
        } catch (Exception e) {
            print("Error: " + e.getCause());
            e.printStackTrace();
        }
    }

    private void loop() {
        long next = System.nanoTime();
        try {
            while (running) {
                // Tasks and console lines run as they come; a tick runs every 50 ms between them.
                Runnable task = mainQueue.poll(next - System.nanoTime(), TimeUnit.NANOSECONDS);
                if (task != null) {
                    task.run();
                } else if (running) {
                    getScheduler().tick();
                    next += 50_000_000L;
                }
            }
        } catch (InterruptedException e) {
            return;
        }
        for (Runnable rest : mainQueue) rest.run();
    }

    private void runLine(String line) {
        if (line.isEmpty()) return;
        String[] words = line.split("\\s+");
        Consumer<String[]> verb = verbs.get(words[0].toLowerCase(Locale.ROOT));
        if (verb != null) {
            verb.accept(Arrays.copyOfRange(words, 1, words.length));
            return;
        }
        ServerCommandEvent event = new ServerCommandEvent(line);
        getPluginManager().callEvent(event);
        if (!event.isCancelled()) dispatchCommand(console, event.getCommand());
    }

    /** Runs a command line (no leading slash) as the sender. */
    public void dispatchCommand(CommandSender sender, String line) {
        String[] parts = line.trim().split("\\s+");
        String label = parts[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        Command command = findCommand(label);
        boolean operator = !(sender instanceof Player) || ((Player) sender).isOp();
        if (command != null && command.getExecutor() != null) {
            if (!command.getExecutor().onCommand(sender, command, label, args)) sender.sendMessage("Usage: /" + label);
        } else if (!operator) {
            sender.sendMessage("Unknown command");
        } else if (label.equals("stop")) {
            stop();
        } else if ((label.equals("op") || label.equals("deop")) && args.length == 1) {
            Player target = getKnownPlayer(args[0]);
            target.setOp(label.equals("op"));
            sender.sendMessage(label.equals("op") ? "Made " + target.getName() + " a server operator"
                    : "Made " + target.getName() + " no longer a server operator");
        } else if (label.equals("gamemode") && args.length == 2 && getPlayerExact(args[1]) != null) {
            Player target = getPlayerExact(args[1]);
            target.setGameMode(GameMode.valueOf(args[0].toUpperCase(Locale.ROOT)));
            sender.sendMessage("Set " + target.getName() + "'s game mode to " + target.getGameMode());
        } else {
            sender.sendMessage("Unknown command");
        }
    }

    private Command findCommand(String label) {
        for (JavaPlugin p : plugins) {
            for (Command c : p.getCommands().values()) {
                if (c.getName().equalsIgnoreCase(label) || c.getAliases().stream().anyMatch(label::equalsIgnoreCase)) return c;
            }
        }
        return null;
    }

    /** Disables the plug-in, stops the scheduler and the main thread. */
    public void stop() {
        if (!running) return;
        for (Player p : getOnlinePlayers()) p.kickPlayer("Server closed");
        plugin.onDisable();
        getScheduler().shutdown();
        running = false;
    }
}
