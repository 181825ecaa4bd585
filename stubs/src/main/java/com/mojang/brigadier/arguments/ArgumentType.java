// Stand-in for Brigadier (not served by any registry we reach): an argument parsed from one word.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Brigadier's ArgumentType parses from a StringReader, not one word.
 */
public interface ArgumentType<T> {
    T parse(String word) throws CommandSyntaxException;
}
