/*
 * Checks that player heads drawn in the queue and bidding boxes come from downloaded skins. The
 * test writes coloured skin files, serves them over HTTPS with SkinServer using the certificate
 * from TestGame, and polls the rendered image until the head colour shows. A player with no skin
 * keeps the placeholder colour.
 */
package com.example.donutqueue;

import com.sun.net.httpserver.HttpsServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.SkinServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Player heads, fetched from the stand-in profile and skin servers (pointed at by stubs/hosts). */
class HeadsTest {
    @TempDir
    Path dir;

    private static void skin(Path file, int faceColor) throws Exception {
        // A 64×64 transparent skin with only the 8×8 face square, x and y from 8 to 15, filled, so
        // any face pixel drawn shows the chosen colour.
        BufferedImage skin = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        for (int x = 8; x < 16; x++) for (int y = 8; y < 16; y++) skin.setRGB(x, y, faceColor);
        ImageIO.write(skin, "png", file.toFile());
    }

    /** Ticks until the pixel shows the expected colour, for up to 10 s. */
    private static int pixelAfterFetch(TestGame g, int x, int y, int expected) throws Exception {
        int rgb = 0;
        // At most 200 rounds of 50 ms each. The loop stops as soon as the colour matches and
        // otherwise returns the last value read, so the assertion reports the colour actually
        // seen.
        for (int i = 0; i < 200 && rgb != expected; i++) {
            g.game.tick(1);
            rgb = g.image().getRGB(x, y);
            Thread.sleep(50);
        }
        return rgb;
    }

    @Test
    void headsOfKnownPlayersReplaceThePlaceholder() throws Exception {
        TestGame g = new TestGame(dir);
        Path skins = dir.resolve("skins");
        java.nio.file.Files.createDirectories(skins);
        skin(skins.resolve("Steve.png"), 0xFFCC0000);
        skin(skins.resolve("Carl.png"), 0xFF0000CC);
        // The server takes the skins folder, the keystore made by makeCertificates and port 443,
        // the standard HTTPS port.
        HttpsServer server = SkinServer.start(skins, Path.of("target/skins.p12"), "changeit", 443);
        try {
            g.run("/bidding start 5m", "chat steve paid you $2k", "chat Carl paid you $5k");
            // Queue head at (16, 30), 20 px; bidding leader head at (26, 134), 24 px.
            assertEquals(0xFFCC0000, pixelAfterFetch(g, 26, 40, 0xFFCC0000));
            assertEquals(0xFF0000CC, pixelAfterFetch(g, 38, 146, 0xFF0000CC));
            // Serving steve and then Carl leaves Nobody first. Nobody has no skin file, so after
            // the wait the queue head shows the placeholder 0xFF2B2B2B.
            g.run("/dq next", "chat Nobody paid you $1k", "/dq next", "wait 1");
            assertEquals(0xFF2B2B2B, g.image().getRGB(26, 40));
        } finally {
            // Stopping with delay 0 frees the port at once, even if an assertion failed.
            server.stop(0);
        }
    }
}
