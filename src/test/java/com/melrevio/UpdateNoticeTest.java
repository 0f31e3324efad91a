/*
 * Makes every https request in the JVM answer 99.0, then checks that the plugin announces an
 * update on the console and to an opped player who joins, but not to a plain player.
 */
package com.melrevio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateNoticeTest {

    @TempDir
    File folder;

    /** There is no network here: in this test run every https address answers as SpigotMC would with version 99.0. */
    @BeforeAll
    static void standInForSpigotsAnswer() {
        // setURLStreamHandlerFactory may be set once per JVM and throws an Error on a second call,
        // hence @BeforeAll; returning null for other protocols keeps their default handlers.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) {
                return new URLConnection(url) {
                    @Override
                    public void connect() {
                    }

                    @Override
                    public InputStream getInputStream() {
                        return new ByteArrayInputStream("99.0".getBytes());
                    }
                };
            }
        });
    }

    @Test
    void theConsoleAndAJoiningOpAreToldOfAnotherVersionAndAPlainPlayerIsNot() throws Exception {
        try (Host host = new Host(folder).start()) {
            Host.eventually(() -> String.valueOf(host.output()
                    .contains("§b[MelreVio] §aUpdate available: §ehttps://www.spigotmc.org/resources/138148")), "true");
            assertTrue(host.run("op alice", "join alice").contains(
                    "[alice] §7[§bMelreVio§7] §aUPDATE available:\n[alice] §bhttps://www.spigotmc.org/resources/138148"));
            // bob is not op, so his join prints nothing at all.
            assertEquals("", host.run("join bob"));
        }
    }
}
