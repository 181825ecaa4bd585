/*
 * Opens the Mod Menu before each test, then drives the Starting Bal, Bidding and Anti Gamble Skip
 * settings screens through clicks, typing and mouse moves on the 427×240 window. Each test checks
 * the drawn text or the saved config after the interaction.
 */
package com.example.donutqueue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The settings screens' buttons and fields, opened from Mod Menu and clicked as a player would. */
class ScreenRulesTest {
    @TempDir
    Path dir;
    TestGame g;

    @BeforeEach
    void start() throws Exception {
        // Every test starts on the Mod Menu screen in a fresh game folder.
        g = new TestGame(dir).run("modmenu");
    }

    @Test
    void startingBalScreenSetsChecksAndTracks() throws Exception {
        g.run("click 213 70", "click 150 144", "type lots", "click 300 144");
        // An unreadable goal is refused with a hint, and nothing is saved.
        assertTrue(g.frame().contains("Type a valid goal amount first (e.g. 500m)."));
        g.run("click 150 144", "type 5m", "click 300 144", "click 250 168");
        // 5m is parsed to a goal of 5,000,000 with nothing earned yet.
        assertTrue(g.frame().contains("Earned so far: $0 / $5000000"));
        g.run("click 150 168", "click 250 168");
        assertTrue(g.frame().contains("No goal set yet."));
        g.run("click 213 192", "escape", "chat You have 2,500");
        // After tracking starts from the screen, the next "You have" line becomes the starting
        // balance.
        assertEquals("[DonutQueue] Starting balance captured: $2500. Tracking earn/spend messages from here now.", g.lastChat());
    }

    @Test
    void biddingScreenColourToggleAndBlacklist() throws Exception {
        g.run("click 213 98", "click 150 106", "type nope", "click 290 106");
        // "nope" is not a colour, so the bidding box keeps its earlier colour.
        assertEquals(0xFFFFAA33, g.config().get("biddingBoxColor").getAsInt());
        g.run("click 150 106", "type 00FF00", "click 290 106", "click 213 68", "click 150 144", "type Steve", "click 290 144",
                "click 150 144", "type steve", "click 290 144");
        assertEquals(0xFF00FF00, g.config().get("biddingBoxColor").getAsInt());
        assertTrue(g.config().get("biddingBoxEnabled").getAsBoolean());
        // Steve and steve are one name to the blacklist, so only one entry is saved.
        assertEquals(1, g.config().getAsJsonArray("biddingBlacklist").size());
        g.run("click 213 170");
        assertTrue(g.config().getAsJsonArray("biddingBlacklist").isEmpty());
        assertTrue(g.frame().contains("Nobody is blacklisted yet"));
    }

    @Test
    void moverCarriesTheBoxWithTheMouseInsideTheScreen() throws Exception {
        g.run("click 213 42", "click 213 44", "click 213 200", "mouse 300 100", "tick");
        // The box follows the mouse: 205, 76 is the pointer at 300, 100 minus 95 and 24.
        assertTrue(g.frame().contains("Position: 205, 76"));
        g.run("mouse 420 5", "tick", "click 213 200");
        assertEquals(237, g.config().get("hudX").getAsInt());
        // The move is clamped to the window: 237 is 427 less the 190-pixel box width, and y is
        // held at 0 instead of going negative.
        assertEquals(0, g.config().get("hudY").getAsInt());
        g.run("escape");
        // Escape returns to the settings screen that launched the move.
        assertTrue(g.frame().contains("Anti Gamble Skip - Settings"));
    }
}
