package com.example.donutqueue;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Tests QueueManager on its own: serving order, history kept newest first and untouched by clear
 * or by removal, and case-insensitive removal by name. The names helper turns entries into "name
 * amount" strings so that a whole list compares in one assertion.
 */
class QueueManagerTest {
    private static List<String> names(List<QueueEntry> entries) {
        return entries.stream().map(e -> e.playerName + " " + e.amount).toList();
    }

    @Test
    void servesInOrderAndKeepsHistoryNewestFirst() {
        QueueManager queue = new QueueManager();
        // Polling an empty queue gives null and records nothing, so the history later holds
        // exactly the two served entries.
        assertNull(queue.pollNext());
        queue.add(new QueueEntry("Steve", "1k", 1));
        queue.add(new QueueEntry("Alex", "2k", 2));
        queue.add(new QueueEntry("Bob", "3k", 3));
        assertEquals("Steve", queue.peekNext().playerName);
        assertEquals("Steve", queue.pollNext().playerName);
        assertEquals("Alex", queue.pollNext().playerName);
        assertEquals(List.of("Alex 2k", "Steve 1k"), names(queue.getHistory(10)));
        assertEquals(List.of("Alex 2k"), names(queue.getHistory(1)));
        assertEquals(List.of("Bob 3k"), names(queue.asList()));
        queue.clear();
        assertEquals(0, queue.size());
        // clear empties only the waiting queue; both served entries stay in the history.
        assertEquals(2, queue.getHistory(10).size());
    }

    @Test
    void removesByNameIgnoringCase() {
        QueueManager queue = new QueueManager();
        queue.add(new QueueEntry("Steve", "1k", 1));
        queue.add(new QueueEntry("Alex", "2k", 2));
        queue.add(new QueueEntry("STEVE", "3k", 3));
        queue.add(new QueueEntry("steve", "4k", 4));
        assertTrue(queue.removeByName("steve"));
        // Only the earliest case-insensitive match, "Steve 1k", is removed.
        assertEquals(List.of("Alex 2k", "STEVE 3k", "steve 4k"), names(queue.asList()));
        assertFalse(queue.removeByName("Notch"));
        // Both remaining spellings, STEVE and steve, match "Steve", so the count is 2.
        assertEquals(2, queue.removeAllByName("Steve"));
        assertEquals(List.of("Alex 2k"), names(queue.asList()));
        // Removal never counts as serving, so the history stays empty.
        assertTrue(queue.getHistory(10).isEmpty());
    }
}
