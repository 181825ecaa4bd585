/*
 * Starts a fresh game in a given folder with the mod's compiled classes loaded, and lets tests
 * drive it through script lines and read back chat, drawn frames, the open screen and the saved
 * config. The certificates are made before the game starts, because the mod's HTTPS client needs
 * the trust store in place. Every read goes straight to the live game or to the file on disk, so
 * it reflects the state at the moment of the call.
 */
package com.example.donutqueue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.client.gui.screens.Screen;
import standin.Game;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** Starts the mod (target/classes) in the stand-in game, in a game dir of its own, and drives it. */
final class TestGame {
    final Path dir;
    final Game game;

    TestGame(Path dir) throws Exception {
        // This must come first, before the game loads the mod and its HTTP client.
        makeCertificates();
        this.dir = dir;
        // The game uses a 427×240 window and loads the mod from target/classes.
        this.game = new Game(dir, 427, 240, List.of(Path.of("target/classes").toUri().toURL()));
    }

    /** Runs script lines, as the player would type them. */
    TestGame run(String... lines) throws Exception {
        for (String line : lines) game.run(line);
        return this;
    }

    List<String> chat() {
        return game.minecraft.gui.chat;
    }

    String lastChat() {
        // This throws if nothing has been written to chat yet.
        return chat().get(chat().size() - 1);
    }

    /** The text drawn in a new frame. */
    List<String> frame() {
        // Drawing first makes the returned text belong to this frame rather than to an older one.
        game.draw(1);
        return game.lastFrameText;
    }

    BufferedImage image() {
        return game.draw(1);
    }

    Screen screen() {
        return game.screen();
    }

    JsonObject config() throws IOException {
        // The file is read on each call, so unsaved in-game state does not show until the mod
        // writes it.
        return JsonParser.parseString(Files.readString(dir.resolve("config/donutqueue.json"))).getAsJsonObject();
    }

    /**
     * The self-signed certificate of the stand-in skin server and the trust store that the test JVM
     * is pointed at (pom.xml). Made before anything creates the default SSL context.
     */
    static synchronized void makeCertificates() throws Exception {
        // The existing trust store short-circuits later calls, and synchronized keeps two callers
        // from running keytool at once.
        if (Files.exists(Path.of("target/skins-trust.p12"))) return;
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        // A 2048-bit RSA key valid for 3650 days, whose SAN list covers both host names the mod
        // contacts, so the HTTPS checks accept the local server.
        keytool(keytool, "-genkeypair", "-alias", "skins", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=api.mojang.com", "-ext", "SAN=dns:api.mojang.com,dns:sessionserver.mojang.com",
                "-keystore", "target/skins.p12", "-storetype", "PKCS12", "-storepass", "changeit");
        keytool(keytool, "-exportcert", "-rfc", "-alias", "skins", "-keystore", "target/skins.p12", "-storepass", "changeit", "-file", "target/skins.crt");
        // The exported certificate goes into a separate store, which the test JVM is configured to
        // trust.
        keytool(keytool, "-importcert", "-noprompt", "-alias", "skins", "-file", "target/skins.crt",
                "-keystore", "target/skins-trust.p12", "-storetype", "PKCS12", "-storepass", "changeit");
    }

    private static void keytool(String... command) throws Exception {
        Process process = new ProcessBuilder(command).inheritIO().start();
        // A nonzero exit stops setup and reports the full command that failed.
        if (process.waitFor() != 0) throw new IllegalStateException("keytool failed: " + String.join(" ", command));
    }
}
