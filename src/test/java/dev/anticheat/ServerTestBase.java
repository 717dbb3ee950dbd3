package dev.anticheat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInServer;

/** Starts the stand-in server with the built plugin jar for each test, the way the example does. */
abstract class ServerTestBase {

    @TempDir
    Path dir;

    StandInServer server;

    @BeforeEach
    void startServer() {
        server = StandInServer.start(new File(System.getProperty("plugin.jar", "target/AntiCheat.jar")), dir.toFile());
    }

    @AfterEach
    void stopServer() {
        if (server != null) server.stop();
    }

    /** Joins a player and waits out the join grace (3 s), standing on the floor at spawn. */
    StandInPlayer joinPastGrace(String name) {
        StandInPlayer player = server.join(name);
        sleep(3100);
        return player;
    }

    File dataFile(String name) {
        return dir.resolve("plugins/AntiCheat").resolve(name).toFile();
    }

    boolean flagged(String check) {
        return server.log().stream().anyMatch(l -> l.contains(" FLAG: ") && l.contains("(raw: " + check));
    }

    /** The default punishment (temp ban): flag line with the check name, kicked and name-banned. */
    void assertPunished(StandInPlayer player, String check) {
        assertTrue(flagged(check), () -> "no " + check + " flag in " + server.log());
        assertFalse(player.isOnline(), "still online");
        assertTrue(Bukkit.getBanList(BanList.Type.NAME).isBanned(player.getName()), "not banned");
    }

    void assertNotPunished(StandInPlayer player) {
        assertTrue(server.log().stream().noneMatch(l -> l.contains(" FLAG: ")), () -> "flagged: " + server.log());
        assertTrue(player.isOnline(), "kicked");
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
