// Stand-in for Brigadier (not served by any registry we reach): a command that could not be parsed.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final int cursor;

    public CommandSyntaxException(String message, int cursor) {
        super(message);
        this.cursor = cursor;
    }

    /** Where in the input the error is: 0 when the first word is no known command. */
    public int getCursor() {
        return cursor;
    }
}
