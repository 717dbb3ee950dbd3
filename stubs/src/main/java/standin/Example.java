// Stand-in start: runs the stand-in server with a plugin jar and plays the console from standard input.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class Example {
    private Example() {}

    /** args: [plugin jar (target/AntiCheat.jar)] [server dir (run)]; reads console commands until "stop" or end of input. */
    public static void main(String[] args) throws Exception {
        File jar = new File(args.length > 0 ? args[0] : "target/AntiCheat.jar");
        File dir = new File(args.length > 1 ? args[1] : "run");
        DiscordReceiver discord = DiscordReceiver.start();
        DiscordRouting.install(discord.uri());
        System.out.println("[Discord stand-in] listening on " + discord.uri());

        StandInServer server = StandInServer.start(jar, dir);
        server.run(() -> {
            server.log().forEach(System.out::println);
            server.onLog(System.out::println);
            server.console().onMessage(m -> System.out.println(m.replaceAll("§[0-9a-fk-orA-FK-OR]", "")));
        });
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) continue;
                if (line.equals("stop")) break;
                System.out.println("> " + line);
                server.dispatch(server.console(), line);
                server.tick(10); // half a second for replies from async work (e.g. the Discord test)
            }
        } finally {
            server.stop();
            discord.stop();
        }
    }
}
