/*
 * Tests the proxy handler end to end by scripting lines for ProxyServer.run and checking what is
 * printed to standard output. Each test goes through play, which first joins Alex, who holds
 * nexac.proxy.alerts, and Steve on lobby, then plays the test's own lines and returns the captured
 * text. FLAG has Steve's backend send a KillAura flag on nexac:alerts. ALERT is the start of the
 * line Alex then sees, and each test appends the violation level out of three.
 */
package com.lanleria.proxyhandler;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velocitypowered.api.proxy.ProxyServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class NexProxyHandlerTest {
    private static final String FLAG = "send Steve nexac:alerts Steve KillAura";
    private static final String ALERT = "[to Alex] [NexAC] Network Flags » Steve failed KillAura on lobby [Global VL: ";

    // Plays the lines on the stand-in proxy once Alex (staff) and Steve have joined; a blank line waits 81 s
    private static String play(String... lines) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        // Errors go to the same buffer, so the EOFException from a short payload appears in the
        // text the tests check.
        System.setErr(System.out);
        new ProxyServer().run(Stream.concat(Stream.of("join Alex lobby nexac.proxy.alerts", "join Steve lobby"), Stream.of(lines))
                .peek(line -> LockSupport.parkNanos(line.isEmpty() ? 81_000_000_000L : 0)));
        System.setOut(out);
        return buffer.toString();
    }

    @Test
    void flagsAlertStaffAndTheThirdKicks() throws Exception {
        assertTrue(play(FLAG, FLAG, FLAG).endsWith("Bridge Active.\n" + ALERT + "1/3]\n" + ALERT + "2/3]\n" + ALERT
                + "3/3]\nSteve was kicked: [NexAC] Global Network Automation Exploit\n"));
    }

    @Test
    void dropsOtherChannelsClientsOfflinePlayersAndShortPayloads() throws Exception {
        String output = play("send Steve minecraft:brand x", "client Steve nexac:alerts Steve Fly", "send Steve nexac:alerts Bob Fly",
                "send Steve nexac:alerts Steve", FLAG);
        assertTrue(output.contains("Active.\nforwarded minecraft:brand\n[pool-"));
        assertTrue(output.contains("link.\njava.io.EOFException"));
        assertTrue(output.endsWith(")\n" + ALERT + "1/3]\n"));
    }

    @Test
    void commandTogglesAlertsForStaffOnly() throws Exception {
        // While alerts are off, the first FLAG prints nothing for Alex but still counts, so the
        // alert after re-enabling shows 2/3.
        assertTrue(play("run Alex nexproxy alerts", FLAG, "run Alex nexproxy alerts", FLAG, "run Alex nexproxy", "run console nexproxy alerts",
                "run Steve nexproxy alerts", "tab Alex nexproxy a").endsWith("Active.\n[to Alex] [NexAC] Global proxy alerts disabled.\n"
                + "[to Alex] [NexAC] Global proxy alerts enabled.\n" + ALERT + "2/3]\n[to Alex] [NexAC] Usage: /nexproxy [alerts]\n"
                + "[to console] Console cannot toggle client profile tracking states.\n[to Steve] Unknown command.\n[alerts]\n"));
    }

    @Test
    void leavingDropsTheToggleAndViolationLevel() throws Exception {
        assertTrue(play("run Alex nexproxy alerts", FLAG, "leave Alex", "leave Steve", "join Alex lobby nexac.proxy.alerts", "join Steve lobby",
                FLAG).endsWith("disabled.\n" + ALERT + "1/3]\n"));
    }

    @Test
    void aQuietMinuteForgivesTheViolationLevel() throws Exception {
        // The blank line waits longer than a minute, so the second flag starts again at 1/3
        // instead of reaching 2/3.
        assertTrue(play(FLAG, "", FLAG).endsWith(ALERT + "1/3]\n" + ALERT + "1/3]\n"));
    }
}
