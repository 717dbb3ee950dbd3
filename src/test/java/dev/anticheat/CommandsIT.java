package dev.anticheat;

import org.junit.jupiter.api.Test;
import standin.StandInPlayer;

class CommandsIT extends ServerTestBase {
    @Test
    void probe() {
        StandInPlayer p = joinPastGrace("Steve");
        p.move(0.5, 67.0, 0.5, false);
        if (p.isOnline()) p.move(0.5, 67.0, 0.5, false);
        if (p.isOnline()) p.move(0.5, 67.0, 0.5, false);
        server.tick(5);
        server.log().forEach(l -> System.out.println("LOG " + l));
        System.out.println("ONLINE " + p.isOnline() + " " + p.getKickReason());
    }
}
