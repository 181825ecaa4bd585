/*
 * Runs each player-facing feature end to end on a new TestGame per test: payments read from chat,
 * the HUD boxes, lever and note-block advancing, key bindings, the /dq, /queue, /start_bal and
 * /bidding commands, the Mod Menu screens, and saving the config. Each test feeds script lines
 * through run, then checks the mod's chat replies, the text or pixels of a fresh frame, or the
 * JSON file written to the game folder. Screen coordinates assume the 427×240 window that TestGame
 * creates.
 */
package com.example.donutqueue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** One test a job of ../shared/JOBS.md, driven through the stand-in game as a player would. */
class JobsTest {
    @TempDir
    Path dir;
    TestGame g;

    @BeforeEach
    void start() throws Exception {
        g = new TestGame(dir);
    }

    /**
     * Draws a new frame and requires every given text to be among its drawn strings. The supplier
     * builds the failure message, listing the whole frame, only when the check fails.
     */
    private void assertDrawn(String... texts) {
        List<String> frame = g.frame();
        assertTrue(frame.containsAll(List.of(texts)), () -> "drawn: " + frame);
    }

    @Test
    void paymentLineJoinsTheQueue() throws Exception {
        g.run("chat You have received $1.5k from Steve", "chat Alex paid you $200");
        // Only the mod's replies land in chat(); the incoming payment lines themselves are not
        // recorded there.
        assertEquals(List.of("[DonutQueue] Added Steve ($1.5k) to the queue (position 1)",
                "[DonutQueue] Added Alex ($200) to the queue (position 2)"), g.chat());
    }

    @Test
    void queueBoxShowsTheFirstPlayer() throws Exception {
        assertDrawn("Donut Queue", "Empty - waiting for payments");
        g.run("chat Steve paid you $1.5k", "chat Alex paid you $200", "chat Bob paid you $3");
        // The header counts those behind the first player: three entries give "+2 waiting". The
        // paid amount is shown as it was typed.
        assertDrawn("Donut Queue (+2 waiting)", "Turn: Steve", "Paid: $1.5k");
        g.run("/dq hud 100 50");
        // After the move, the box's top-left pixel at 100, 50 has the unchanged queue box colour.
        assertEquals(0xFF3399FF, g.image().getRGB(100, 50));
        g.run("/dq hud hide");
        assertFalse(g.frame().contains("Turn: Steve"));
    }

    @Test
    void leverAndNoteBlockAdvanceTheQueue() throws Exception {
        g.run("chat Steve paid you $1k", "chat Alex paid you $2k", "use lever 1 64 1");
        // With no block bound and the default of two flicks, one lever use leaves one more.
        assertEquals("[DonutQueue] 1 more flick to advance.", g.lastChat());
        g.run("use lever 1 64 1");
        assertEquals("[DonutQueue] Served Steve ($1k). Now first: Alex", g.lastChat());
        g.run("use note_block 2 64 2");
        // A single note-block use serves Alex at once, without the two flicks the lever needed.
        assertEquals("[DonutQueue] Served Alex ($2k). Queue is now empty.", g.lastChat());
        g.run("use note_block 2 64 2");
        // Advancing an empty queue only reports it.
        assertEquals("[DonutQueue] The queue is already empty.", g.lastChat());

        g.run("chat Bob paid you $1k", "look 2 64 2", "/dq setlever", "use note_block 5 64 5");
        // Once bound to 2 64 2, the note block at 5 64 5 is ignored, so the bind message is still
        // the last reply.
        assertEquals("[DonutQueue] Bound queue advance to the block at 2, 64, 2", g.lastChat());
        g.run("/dq unsetlever", "use note_block 5 64 5");
        // Unbinding lets any lever or note block count again.
        assertEquals("[DonutQueue] Served Bob ($1k). Queue is now empty.", g.lastChat());
        g.run("/queue disable", "use note_block 5 64 5");
        // While the queue is disabled, a use only reports the pause.
        assertEquals("[DonutQueue] Lever/note block skip PAUSED.", g.lastChat());
    }

    @Test
    void keysSkipAndPause() throws Exception {
        g.run("chat Steve paid you $1k", "chat Alex paid you $1k", "use lever 1 64 1", "press key.donutqueue.skipnext");
        assertEquals("[DonutQueue] Served Steve ($1k). Now first: Alex", g.lastChat());
        // The key also dropped the half-done flick.
        g.run("use lever 1 64 1");
        assertEquals("[DonutQueue] 1 more flick to advance.", g.lastChat());
        g.run("press key.donutqueue.togglelever");
        assertEquals("[DonutQueue] Lever skip PAUSED", g.lastChat());
        // The chat size before the use shows that a paused lever use adds no message at all. The
        // pause is also saved to the config.
        int before = g.chat().size();
        g.run("use lever 1 64 1");
        assertEquals(before, g.chat().size());
        assertTrue(g.config().get("leverPaused").getAsBoolean());
    }

    @Test
    void dqCommands() throws Exception {
        g.run("/dq add Steve 5k", "/dq add Alex 1k", "/dq list");
        // Amounts given to /dq add are listed with a $ in front of the text as typed.
        assertEquals("[DonutQueue] Queue: 1. Steve ($5k)  2. Alex ($1k)  ", g.lastChat());
        g.run("/dq remove steve");
        // The reply echoes the name as typed, and matching ignores case.
        assertEquals("[DonutQueue] Removed steve", g.lastChat());
        g.run("/dq remove Nobody");
        assertEquals("[DonutQueue] Nobody was not in the queue.", g.lastChat());
        g.run("/dq next");
        assertEquals("[DonutQueue] Served Alex ($1k). Queue is now empty.", g.lastChat());
        g.run("/dq add Bob 1", "/dq clear", "/dq list");
        assertEquals("[DonutQueue] Queue is empty.", g.lastChat());
        g.run("/dq flicks 3", "/dq debugchat");
        // The flick count is saved to the config at once.
        assertEquals(3, g.config().get("flicksRequired").getAsInt());
        assertEquals("[DonutQueue] Chat debug logging ON - every chat line will be echoed with its exact text.", g.lastChat());
    }

    @Test
    void queueCommands() throws Exception {
        g.run("chat Steve paid you $1k", "chat Alex paid you $2k", "chat Steve paid you $3k", "/dq next", "/dq next", "/queue history 1");
        // Two /dq next calls serve Steve 1k and then Alex 2k, leaving Steve's 3k entry queued. A
        // history of 1 shows only the newest served entry.
        assertEquals(List.of("[DonutQueue] Last 1 served (newest first):", "1. Alex - $2k"), g.chat().subList(g.chat().size() - 2, g.chat().size()));
        g.run("/queue history");
        assertEquals(List.of("[DonutQueue] Last 2 served (newest first):", "1. Alex - $2k", "2. Steve - $1k"), g.chat().subList(g.chat().size() - 3, g.chat().size()));
        g.run("/queue blacklist add STEVE");
        // Blacklisting also removes that player's remaining queued entry, ignoring case.
        assertEquals("[DonutQueue] Blacklisted STEVE and removed them from the queue.", g.lastChat());
        g.run("/queue blacklist add steve");
        // The duplicate check ignores case, and the list keeps the spelling first added.
        assertEquals("[DonutQueue] steve is already blacklisted.", g.lastChat());
        g.run("/queue blacklist list");
        assertEquals("[DonutQueue] Blacklisted: STEVE", g.lastChat());
        g.run("/queue blacklist remove Steve", "/queue blacklist clear", "/queue blacklist list");
        assertEquals("[DonutQueue] Blacklist is empty.", g.lastChat());
        g.run("/queue minimum 2.5k", "/queue minimum");
        // 2.5k is parsed to 2500 and shown whole.
        assertEquals("[DonutQueue] Current minimum: $2500", g.lastChat());
        g.run("/queue history 26");
        // 26 is over the command argument's upper bound of 25, so the argument parser's own error
        // is what reaches chat.
        assertEquals("Integer must not be more than 25, found 26", g.lastChat());
    }

    @Test
    void goalAndBalanceTracking() throws Exception {
        g.run("/start_bal track", "/bal");
        // Tracking starts by waiting for a /bal reply, and the box prompts for it at 0%.
        assertDrawn("Run /bal now...", "0%");
        g.run("chat You have 2,000,000");
        // A balance reply without a $ is still captured as the starting balance.
        assertEquals("[DonutQueue] Starting balance captured: $2000000. Tracking earn/spend messages from here now.", g.lastChat());
        g.run("chat Steve bought your Diamond Sword for $1.5k", "chat You bought Golden Apple for $500", "/start_bal goal check");
        // Worked figure: 1,500 earned minus 500 spent is 1,000, which shows as $1.0K against a
        // start of $2.0M.
        assertEquals("[DonutQueue] Tracking: $1.0K (started from $2.0M)", g.lastChat());
        assertDrawn("Tracking: $1.0K", "from $2.0M");

        g.run("/start_bal goal set 2k", "chat Alex paid you $2k");
        // With the 2k goal set, one 2k payment brings the box to 100% and shows the
        // congratulations line.
        assertDrawn("Goal Complete!", "$2.0K / $2.0K", "100%", "$$$ CONGRATS YOU REACHED YOUR GOAL!!! $$$");
        g.frame();
        // Drawing the frame plays the vanilla challenge-complete toast exactly once.
        assertEquals(List.of("minecraft:ui.toast.challenge_complete"), g.game.minecraft.getSoundManager().played);
    }

    @Test
    void biddingRound() throws Exception {
        // A short wait lets the clock move past the start, so the countdown is below the full time.
        g.run("/bidding start 1", "chat Steve paid you $5k", "chat Alex paid you $7k", "wait 0.05");
        // 0.95 s remain and show as 0:00, so the countdown drops partial seconds. The higher bid,
        // Alex's 7k, leads.
        assertDrawn("Bidding - 0:00 left", "Alex", "$7.0K");
        g.run("wait 1.1");
        // After the round ends the box names the winner and the winning bid.
        assertDrawn("Bidding Ended!", "Winner:", "Alex ($7.0K)");
        g.run("/bidding blacklist add Bob", "/bidding blacklist list");
        assertEquals("[DonutQueue] Bidding blacklist: Bob", g.lastChat());
        g.run("/bidding blacklist remove Bob", "/bidding blacklist list");
        assertEquals("[DonutQueue] Bidding blacklist is empty.", g.lastChat());
        g.run("/bidding start 5m", "wait 0.05");
        // 5m is converted to 300 seconds.
        assertEquals("[DonutQueue] Bidding started for 300 seconds. Whoever pays the most wins.", g.lastChat());
        // 299.95 s left shows as 4:59.
        assertDrawn("Bidding - 4:59 left", "No bids yet");
        g.run("/bidding stop");
        // Stopping leaves the box up with a no-bidding message, while hiding removes it.
        assertDrawn("No bidding running");
        g.run("/bidding hide");
        assertFalse(g.frame().contains("No bidding running"));
    }

    @Test
    void infoBoxShowsTheSavedRowsScaled() throws Exception {
        // Before any edits the info box draws its labels and placeholder rows.
        assertDrawn("IGN: ", "Min: ", "Max: ", "Game: ", "-", "Any additional info");
        g.run("modmenu", "click 213 120", "click 150 145", "type Steve", "click 150 225", "type Giveaway at 5",
                "click 213 40", "escape", "click 300 80", "click 300 80", "escape");
        // The typed IGN and extra-info text are drawn in the box once saved.
        assertTrue(g.frame().containsAll(List.of("Steve", "Giveaway at 5")));
        g.run("escape");
        // Escape from the Mod Menu closes all screens.
        assertNull(g.screen());
        // Scaled 1.2x from the top-left corner (8, 160): the 190 px box now reaches x 235.
        assertEquals(0xFFFF66FF, g.image().getRGB(8 + 227, 160));
        // The typed IGN is written to the config.
        assertEquals("Steve", g.config().get("infoIgn").getAsString());
    }

    @Test
    void settingsScreensFromModMenu() throws Exception {
        g.run("modmenu");
        assertTrue(g.frame().containsAll(List.of("DonutSMP Streamer Utility's", "Anti Gamble Skip", "Starting Bal", "Bidding", "Info Display", "Done")));
        g.run("click 213 42", "click 213 68", "click 150 130", "type #FF0000", "click 290 130",
                "click 150 168", "type 1.5k", "click 290 168", "click 150 206", "type Griefer", "click 290 206");
        assertTrue(g.frame().containsAll(List.of("Anti Gamble Skip - Settings", "HUD Box: Hidden", "Griefer  (click to remove)")));
        // The typed #FF0000 is saved with an opaque alpha as 0xFFFF0000.
        assertEquals(0xFFFF0000, g.config().get("queueBoxColor").getAsInt());
        // 1.5k is stored as the number 1500.0, not as the text typed.
        assertEquals(1500.0, g.config().get("minimumAmount").getAsDouble());
        assertEquals("Griefer", g.config().getAsJsonArray("blacklist").get(0).getAsString());
        g.run("click 213 230");
        // Clicking the listed name removes it from the saved blacklist.
        assertTrue(g.config().getAsJsonArray("blacklist").isEmpty());
        g.run("click 213 236");
        assertTrue(g.frame().contains("DonutSMP Streamer Utility's"));
        g.run("click 213 162");
        // The Done button closes the menu, leaving no screen open.
        assertNull(g.screen());
    }

    @Test
    void configIsSavedAndReadBack() throws Exception {
        // A box still being carried is only saved by the game quitting.
        g.run("/dq flicks 5", "/queue blacklist add Bob", "modmenu", "click 213 42", "click 213 44", "click 213 200", "mouse 300 100", "tick");
        // Until the quit, the file still holds the earlier hudX of 8.
        assertEquals(8, g.config().get("hudX").getAsInt());
        g.game.stop();
        // Stopping the game saves the carried box at its new x, 205.
        assertEquals(205, g.config().get("hudX").getAsInt());
        TestGame next = new TestGame(dir).run("chat Bob paid you $1k", "chat Alex paid you $1k", "use lever 1 64 1");
        // A second game in the same folder reads back the blacklist and the five flicks: one use
        // leaves 4.
        assertEquals(List.of("[DonutQueue] Ignored Bob - blacklisted", "[DonutQueue] Added Alex ($1k) to the queue (position 1)",
                "[DonutQueue] 4 more flicks to advance."), next.chat());

        // The file is cut off mid-object, so it is no longer valid JSON.
        Files.writeString(dir.resolve("config/donutqueue.json"), "{ \"flicksRequired\": 5,");
        TestGame broken = new TestGame(dir).run("chat Bob paid you $1k");
        assertEquals("[DonutQueue] Added Bob ($1k) to the queue (position 1)", broken.lastChat());
        // The unreadable file gives way to defaults, with no blacklist and two flicks, and is
        // written out again as valid JSON holding 2.
        assertEquals(2, broken.config().get("flicksRequired").getAsInt());
    }
}
