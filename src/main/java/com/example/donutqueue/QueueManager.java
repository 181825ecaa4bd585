/*
 * Holds waiting payments in one deque served from the front, and pushes each served entry onto the
 * front of a second deque so history reads newest first. Entries join at the back through add.
 * pollNext is the only path into history, so clear and the removal methods drop entries without
 * recording them as served. Nothing here ever empties history.
 */
package com.example.donutqueue;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

/**
 * The in-memory FIFO queue of payments, plus the history of served entries (newest first).
 */
public class QueueManager {
    private final Deque<QueueEntry> queue = new ArrayDeque<>();
    private final Deque<QueueEntry> history = new ArrayDeque<>();

    public void add(QueueEntry entry) {
        queue.addLast(entry);
    }

    public int size() {
        return queue.size();
    }

    /** The first entry, or null when the queue is empty. */
    public QueueEntry peekNext() {
        return queue.peekFirst();
    }

    /** Removes and returns the first entry, or null when empty; a removed entry counts as served. */
    public QueueEntry pollNext() {
        QueueEntry served = queue.pollFirst();
        // The null check is needed because ArrayDeque rejects null elements, so pushing the result
        // of polling an empty queue would throw.
        if (served != null) history.addFirst(served);
        return served;
    }

    /** Removes the earliest entry of that player, ignoring case. */
    public boolean removeByName(String playerName) {
        Iterator<QueueEntry> it = queue.iterator();
        while (it.hasNext()) {
            // The iterator walks in queue order, so only the earliest match goes: with Steve,
            // Alex, STEVE queued, removeByName("steve") drops Steve alone.
            if (it.next().playerName.equalsIgnoreCase(playerName)) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    /** Removes every entry of that player, ignoring case, and returns how many. */
    public int removeAllByName(String playerName) {
        int before = queue.size();
        queue.removeIf(e -> e.playerName.equalsIgnoreCase(playerName));
        // The count comes from the size difference: 4 entries before and 2 after gives 2.
        return before - queue.size();
    }

    public void clear() {
        queue.clear();
    }

    /** A copy, in queue order. */
    public List<QueueEntry> asList() {
        return new ArrayList<>(queue);
    }

    /** Up to n served entries, newest first. */
    public List<QueueEntry> getHistory(int n) {
        // Stream.limit throws IllegalArgumentException for a negative n. An n above the history
        // size just returns all of it.
        return history.stream().limit(n).toList();
    }
}
