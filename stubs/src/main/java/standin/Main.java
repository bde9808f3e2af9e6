/*
 * Entry point of the stand-in server's runnable jar: java -jar standin-server.jar [--authme]
 * PLUGIN_JAR starts the server in the current folder (with the AuthMe stand-in if asked) and runs
 * each line of standard input as a console line until stop or the end of input.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class Main {
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java -jar standin-server.jar [--authme] PLUGIN_JAR");
            System.exit(2);
        }
        StandinServer server = new StandinServer(new File("."), System.out);
        server.start(new File(args[args.length - 1]), args[0].equals("--authme"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (server.isRunning() && (line = in.readLine()) != null) server.console(line);
        if (server.isRunning()) server.console("stop");
        System.exit(0);
    }
}
