/*
 * Drives players' channels through the server's embedded Netty pipeline to check the plug-in's
 * pipeline handler. The tests check where the handler sits, how it reacts to a malformed frame or
 * an ordinary disconnect error, and when it is removed or never added. Each test joins players
 * through the harness commands and takes the EmbeddedChannel behind a player to inspect or drive
 * its pipeline. It then checks console lines and the NETTY_FRAME incidents in the database,
 * polling for those because worker threads store them.
 */
package net.mibelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import io.netty.channel.embedded.EmbeddedChannel;

import org.bukkit.Bukkit;

class NettyTest extends ServerTest {
    /**
     * Pipeline name the tests look the handler up by; if it differed from the name the plug-in
     * uses, the get calls would return null and the order check would fail.
     */
    static final String HANDLER = "mibelix_pipeline_handler";
    /**
     * Start of the console warning; the tests append the player name and the exception in
     * parentheses.
     */
    static final String WARNING = "[MibeLix] [NettyGuard] Corrupt frame exception intercepted for ";


    @BeforeEach
    void setUp() throws Exception {
        // Rejoins would trip the anti-bot join limits.
        h.config("anti-bot.enabled", false);
        // Reloading applies the disabled anti-bot setting before any join in the test.
        h.run("guard reload");
    }

    private static EmbeddedChannel channel(String name) {
        // Goes through the server player's handle to reach the EmbeddedChannel, so a test can read
        // its pipeline and fire events into it.
        return Bukkit.getServer().getPlayerExact(name).getHandle().channel();
    }

    /** Waits until the worker threads have stored that many NETTY_FRAME incidents of the player. */
    private void incidents(String player, long count) throws Exception {
        long stored = -1;
        // Polls up to 250 times, 20 ms apart, for about five seconds, and stops as soon as the
        // count matches; the first query runs without sleeping, and only the last 50 history
        // entries are looked at.
        for (int i = 0; i < 250 && stored != count; i++) {
            if (i > 0) Thread.sleep(20);
            stored = MibeLix.getInstance().getDatabaseManager().queryPlayerHistory(player, 50).stream()
                    .filter(e -> e.threatType.equals("NETTY_FRAME")).count();
        }
        // The loop stops only on equality, so a count that stays too low, or one that is already
        // too high, fails here with the last value seen.
        assertEquals(count, stored);
    }

    @Test
    void aMalformedFrameClosesTheChannelAndIsReportedOncePerTenSeconds() throws Exception {
        h.run("join Steve");
        EmbeddedChannel steve = channel("Steve");
        // The handler must sit directly after the decoder and before packet_handler, because Netty
        // passes an exception thrown by the decoder on to the next handlers in order.
        assertEquals(List.of("decoder", HANDLER, "packet_handler"), steve.pipeline().names().subList(0, 3));
        // A well-formed frame is handled and leaves the channel open.
        assertEquals(List.of("Steve's channel is open (frames handled: 1)"), h.run("frame Steve 0300ab01"));
        // A bad frame makes the decoder throw, and the handler prints one warning and closes the
        // channel; only the first two lines are compared because more output may follow.
        assertEquals(List.of(WARNING + "Steve (CorruptedFrameException: length wider than 21 bits)",
                "Steve's channel is closed (frames handled: 1)"), h.run("frame Steve ffffff0f").subList(0, 2));
        // The closed channel ends the connection at the next tick (it may come before run returns),
        // and quitting forgets the last report.
        h.await("Steve left the game", 5000);
        // One malformed frame gives exactly one stored incident.
        incidents("Steve", 1);

        // Two empty frames: the decoder throws again on the second as the channel closes, an error
        // within 10 s that is not reported again.
        h.run("join Steve");
        assertEquals(List.of(WARNING + "Steve (CorruptedFrameException: empty frame)",
                "Steve's channel is closed (frames handled: 0)"), h.run("frame Steve 0000").subList(0, 2));
        // The second decoder error in the same connection adds no incident, so the total reaches 2
        // rather than 3.
        incidents("Steve", 2);
    }

    @Test
    void ordinaryDisconnectErrorsCloseTheChannelQuietly() throws Exception {
        // Each of these errors is raised when the remote side drops the connection; every round
        // rejoins, since the previous channel is already closed.
        for (Throwable t : new Throwable[] {new IOException("Connection reset by peer"), new IOException("Broken pipe"),
                new IOException("An existing connection was forcibly closed"), new ClosedChannelException()}) {
            h.run("join Steve");
            EmbeddedChannel steve = channel("Steve");
            // fireExceptionCaught starts at the head of the pipeline, so the error reaches the
            // handler the same way a decoder error would.
            steve.pipeline().fireExceptionCaught(t);
            assertFalse(steve.isOpen(), t.toString());
            h.run("quit Steve");
        }
        // None of the four errors printed the corrupt-frame warning or stored an incident.
        assertEquals(List.of(), h.matching(WARNING));
        incidents("Steve", 0);
    }

    @Test
    void theHandlerLeavesOnQuitAndOnDisableAndIsNotAddedWhenTheShieldIsOff() throws Exception {
        // With the shield off, a player who joins after the reload gets no handler in the
        // pipeline.
        h.config("packet-protection.netty-pipeline-shield", false);
        h.run("guard reload");
        h.run("join Alex");
        assertNull(channel("Alex").pipeline().get(HANDLER));
        // The frame command still reports a closed channel, but no warning comes before that line.
        assertEquals(List.of("Alex's channel is closed (frames handled: 0)"), h.run("frame Alex 00").subList(0, 1));

        h.config("packet-protection.netty-pipeline-shield", true);
        h.run("guard reload");
        h.run("join Steve");
        h.run("join Bob");
        EmbeddedChannel steve = channel("Steve"), bob = channel("Bob");
        // Quitting takes the handler out of Steve's pipeline and leaves the game's own
        // packet_handler in place.
        h.run("quit Steve");
        assertNull(steve.pipeline().get(HANDLER));
        assertNotNull(steve.pipeline().get("packet_handler"));
        assertNotNull(bob.pipeline().get(HANDLER));
        // Disabling the plug-in also removes the handler from a player who is still online, again
        // leaving packet_handler.
        MibeLix.getInstance().onDisable();
        assertNull(bob.pipeline().get(HANDLER));
        assertNotNull(bob.pipeline().get("packet_handler"));
    }
}
