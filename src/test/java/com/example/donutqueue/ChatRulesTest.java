/*
 * Drives chat lines, commands and block uses through a fresh TestGame in its own temporary folder,
 * then checks the mod's last chat reply, the drawn frame, the saved config or the sounds played.
 * Each test starts from an empty config, so the defaults seen here, such as two flicks, are the
 * mod's own.
 */
package com.example.donutqueue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules behind payments, levers, bidding and tracking, through the stand-in game. */
class ChatRulesTest {
    @TempDir
    Path dir;
    TestGame g;

    @BeforeEach
    void start() throws Exception {
        g = new TestGame(dir);
    }

    @Test
    void defaultPaymentPatternsTakeOneEntryALine() throws Exception {
        // "Dave sent you a message" matches no payment pattern, so it adds nothing to the list.
        g.run("chat You have received $1.5k from Steve_1", "chat You received 250 from Alex", "chat Bob has paid you $2,000",
                "chat Carl paid you $3m", "chat Dave sent you a message", "/dq list");
        // "Bob has paid you" also matches "<player> paid you" with player "has": one line, one entry.
        assertEquals("[DonutQueue] Queue: 1. Steve_1 ($1.5k)  2. Alex ($250)  3. Bob ($2,000)  4. Carl ($3m)  ", g.lastChat());
    }

    @Test
    void blacklistAndMinimumRefusePayments() throws Exception {
        g.run("/queue blacklist add steve", "chat Steve paid you $5k");
        // The blacklist check ignores case: "steve" refuses Steve.
        assertEquals("[DonutQueue] Ignored Steve - blacklisted", g.lastChat());
        g.run("/queue minimum 1k", "chat Alex paid you $999");
        assertEquals("[DonutQueue] Ignored Alex ($999) - below minimum $1000", g.lastChat());
        g.run("chat Alex paid you $1k");
        // The minimum is inclusive: $999 is refused under a 1k minimum while exactly $1k joins.
        assertEquals("[DonutQueue] Added Alex ($1k) to the queue (position 1)", g.lastChat());
        g.run("/queue minimum 0", "chat Bob paid you $1");
        assertEquals("[DonutQueue] Added Bob ($1) to the queue (position 2)", g.lastChat());
    }

    @Test
    void flicksCountOnlyOnTheBoundBlockWithTheMainHand() throws Exception {
        // With three flicks required, only the main-hand lever use counts. The off-hand use and
        // the stone are ignored, so 2 remain.
        g.run("chat Steve paid you $1k", "/dq flicks 3", "use lever 1 64 1", "use lever 1 64 1 offhand", "use stone 1 1 1");
        assertEquals("[DonutQueue] 2 more flicks to advance.", g.lastChat());
        // After binding to 1 64 1, the lever at 9 64 9 and the note block at 8 64 8 no longer
        // count. Binding keeps the earlier flick, so this use leaves 1.
        g.run("look 1 64 1", "/dq setlever", "use lever 9 64 9", "use note_block 8 64 8", "use lever 1 64 1");
        assertEquals("[DonutQueue] 1 more flick to advance.", g.lastChat());
        g.run("use lever 1 64 1");
        assertEquals("[DonutQueue] Served Steve ($1k). Queue is now empty.", g.lastChat());
        g.run("look none", "/dq setlever");
        assertEquals("[DonutQueue] Look directly at a lever or note block first.", g.lastChat());
        // A refused bind leaves the earlier binding saved, with leverX still 1.
        assertEquals(1, g.config().get("leverX").getAsInt());
    }

    @Test
    void biddingLeaderNeedsAStrictlyHigherBidInTime() throws Exception {
        // Carl's 9k is ignored because he is on the bidding blacklist. Alex's equal 5k does not
        // take the lead from Steve, and Dan's 0 adds nothing.
        g.run("/bidding start 60", "/bidding blacklist add carl", "chat Steve paid you $5k", "chat Alex paid you $5k",
                "chat Carl paid you $9k", "chat Dan paid you 0");
        assertEquals("Steve", g.config().get("biddingLeaderName").getAsString());
        assertTrue(g.frame().containsAll(List.of("Steve", "$5.0K")));
        // Dan pays after the 1-second round has ended, so his 9k is not a bid and the round ends
        // empty.
        g.run("/bidding start 1", "wait 1.1", "chat Dan paid you $9k");
        assertTrue(g.frame().containsAll(List.of("Bidding Ended!", "No bids received")));
        // A zero duration is refused with usage examples.
        g.run("/bidding start 0");
        assertEquals("[DonutQueue] Give a valid time, e.g. /bidding start 60, /bidding start 5m, /bidding start 1h", g.lastChat());
    }

    @Test
    void balCaptureAndEarnSpendCounting() throws Exception {
        // Before the /bal reply is captured, earn lines don't count.
        g.run("/start_bal track", "chat Steve bought your Sword for $5k", "/start_bal goal check");
        assertEquals("[DonutQueue] Still waiting on your /bal response to capture a starting balance.", g.lastChat());
        // A /bal reply with a "$", captured or later, is not counted as earnings.
        g.run("chat You have $1,000", "/start_bal goal check");
        // The start is the captured $1,000, and the sword sale made before the capture is not
        // counted.
        assertEquals("[DonutQueue] Tracking: $0 (started from $1.0K)", g.lastChat());
        g.run("chat Steve paid you $100", "chat You paid Bob $300", "chat You have $5,000", "/start_bal goal check");
        // Worked figure: +100 received, −300 paid, and the later "You have $5,000" ignored, gives
        // −200.
        assertEquals("[DonutQueue] Tracking: $-200 (started from $1.0K)", g.lastChat());
        g.run("/start_bal goal clear", "chat Steve paid you $5k", "/start_bal goal check");
        // Clearing the goal also stops tracking, so later payments are not counted and check
        // reports no goal.
        assertEquals("[DonutQueue] No goal set yet. Use /start_bal goal set <amount> or /start_bal track", g.lastChat());
        g.run("/start_bal goal set nothing");
        assertEquals("[DonutQueue] Give a valid goal amount, e.g. /start_bal goal set 500m", g.lastChat());
    }

    @Test
    void goalCelebratesOncePerGoal() throws Exception {
        g.run("/start_bal goal set 1k", "chat Steve paid you $600");
        g.frame();
        // $600 is under the 1k goal, so drawing a frame plays nothing.
        assertTrue(g.game.minecraft.getSoundManager().played.isEmpty());
        g.run("chat Alex paid you $600", "tick", "chat Bob paid you $600", "tick");
        // The second $600 crosses 1k and celebrates once. The third payment and the tick that
        // follows do not play it again.
        assertEquals(1, g.game.minecraft.getSoundManager().played.size());
        g.run("/start_bal goal set 500", "chat Bob paid you $600", "tick");
        // Setting a new goal re-arms the celebration, so the next payment and tick play it a
        // second time.
        assertEquals(2, g.game.minecraft.getSoundManager().played.size());
    }
}
