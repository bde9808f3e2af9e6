/*
 * Test helper: runs the stand-in server with the plug-in from target/classes in a test's folder,
 * drives it with console lines and collects every line it prints.
 */
package net.mibelix;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.configuration.file.YamlConfiguration;

import standin.StandinServer;

public final class Harness implements AutoCloseable {
    public final File folder;
    public final File dataFolder;
    public final List<String> lines = new CopyOnWriteArrayList<>();
    public StandinServer server;

    public Harness(File folder) {
        this.folder = folder;
        this.dataFolder = new File(folder, "plugins/MibeLix");
    }

    public boolean authMe;

    public Harness start() throws Exception {
        PrintStream out = new PrintStream(OutputStream.nullOutputStream()) {
            @Override
            public void println(String line) {
                lines.add(line);
                System.out.println(line);
            }
        };
        server = new StandinServer(folder, out);
        server.start(new File("target/classes"), authMe);
        return this;
    }

    public Harness restart() throws Exception {
        run("stop");
        return start();
    }

    /** Runs a console line and returns what was printed while it ran. */
    public List<String> run(String line) {
        int from = lines.size();
        server.console(line);
        return since(from);
    }

    /** The lines printed from that index on: the whole list copied once (worker threads still add), then cut. */
    public List<String> since(int from) {
        List<String> all = new ArrayList<>(lines);
        return all.subList(from, all.size());
    }

    /** Sets a value in config.yml; it takes effect at the next reload or restart. */
    public void config(String path, Object value) throws Exception {
        File file = new File(dataFolder, "config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        config.set(path, value);
        config.save(file);
    }

    /** Waits up to ms for a printed line that contains the text, and returns it. */
    public String await(String text, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            for (String l : lines) if (l.contains(text)) return l;
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return fail("not printed within " + ms + " ms: " + text);
    }

    /** The printed lines that contain the text. */
    public List<String> matching(String text) {
        List<String> out = new ArrayList<>();
        for (String l : lines) if (l.contains(text)) out.add(l);
        return out;
    }

    @Override
    public void close() {
        if (server != null && server.isRunning()) server.console("stop");
    }
}
