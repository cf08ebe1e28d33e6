// Stand-in for the Paper server API (BoardGames host stand-in): the typed-line console, main class of the stand-in jar.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class Console {
    private Console() {
    }

    /** Usage: java -jar paper-standin-1.0.0-console.jar target/boardgames-1.0.0.jar */
    public static void main(String[] args) throws IOException {
        if (args.length != 1 || !Files.exists(Path.of(args[0]))) {
            System.err.println("usage: java -jar paper-standin-1.0.0-console.jar <plug-in jar or classes folder>");
            System.exit(2);
        }
        System.out.println("Paper server stand-in console: " + args[0] + ", data folder under plugins/ in "
                + Path.of("").toAbsolutePath());
        Host host = Host.start(Path.of("").toAbsolutePath(), Path.of(args[0]).toAbsolutePath(), System.out::println);
        System.out.println("Player Steve stands at 0.5 64 0.5. Type a line (/bg help, use X Y Z, click, menu, ...), or quit.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            try {
                host.run(line);
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
                e.printStackTrace(System.out);
            }
            System.out.flush();
        }
        host.run("quit");
    }
}
