package com.example.donutqueue;

/**
 * A single payment received by the user, recorded from a chat message.
 */
public class QueueEntry {
    public String playerName;
    public String amount;
    public long timestamp;

    /**
     * No-arg constructor for reflection-based builders. The fields then stay null or 0.
     */
    public QueueEntry() {}

    public QueueEntry(String playerName, String amount, long timestamp) {
        this.playerName = playerName;
        this.amount = amount;
        this.timestamp = timestamp;
    }
}
