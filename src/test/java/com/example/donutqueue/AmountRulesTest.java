/*
 * Checks the static parsers and formatters of DonutQueueClient and DonutQueueConfigScreen against
 * fixed inputs, one test per family of rules. The static block runs once before any test, so the
 * certificate files exist before the client class is first touched.
 */
package com.example.donutqueue;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/** The parsing and formatting rules that commands, chat lines and boxes rest on. */
class AmountRulesTest {
    static {
        try {
            // DonutQueueClient makes its HTTP client (and so the JVM's SSL context) when it loads.
            TestGame.makeCertificates();
        } catch (Exception e) {
            // Rethrowing unchecked makes class initialisation fail, so every test here errors
            // instead of running against the wrong SSL setup.
            throw new IllegalStateException(e);
        }
    }

    @Test
    void parseAmount() {
        assertEquals(500, DonutQueueClient.parseAmount("500"));
        // The suffixes k, m and b scale by a thousand, a million and a billion in either case, so
        // 1.5k gives 1500 and 2M gives 2,000,000. Commas are dropped, so 1,500 gives 1500.
        assertEquals(1500, DonutQueueClient.parseAmount("1.5k"));
        assertEquals(2_000_000, DonutQueueClient.parseAmount("2M"));
        assertEquals(1_000_000_000, DonutQueueClient.parseAmount("1b"));
        assertEquals(1500, DonutQueueClient.parseAmount("1,500"));
        assertEquals(4_100_000, DonutQueueClient.parseAmount("4.1m"));
        // Unreadable input gives 0 rather than an exception: "?", null, a word, or a number with
        // an unknown suffix such as 5x.
        assertEquals(0, DonutQueueClient.parseAmount("?"));
        assertEquals(0, DonutQueueClient.parseAmount(null));
        assertEquals(0, DonutQueueClient.parseAmount("lots"));
        assertEquals(0, DonutQueueClient.parseAmount("5x"));
    }

    @Test
    void parseDurationSeconds() {
        assertEquals(60, DonutQueueClient.parseDurationSeconds("60"));
        // The units m and h, in either case, scale to seconds; a bare number or an s suffix means
        // seconds. For example 1.5m gives 90 and 4.1m gives 246.
        assertEquals(300, DonutQueueClient.parseDurationSeconds("5m"));
        assertEquals(3600, DonutQueueClient.parseDurationSeconds("1H"));
        assertEquals(90, DonutQueueClient.parseDurationSeconds("1.5m"));
        assertEquals(246, DonutQueueClient.parseDurationSeconds("4.1m"));
        assertEquals(10, DonutQueueClient.parseDurationSeconds("10s"));
        // Half a second gives 0, the same value as an empty or unreadable text.
        assertEquals(0, DonutQueueClient.parseDurationSeconds("0.5"));
        assertEquals(0, DonutQueueClient.parseDurationSeconds("soon"));
        assertEquals(0, DonutQueueClient.parseDurationSeconds(""));
    }

    @Test
    void formatAmountAndCompact() {
        // Whole values lose their ".0" and fractions keep their digits.
        assertEquals("1500", DonutQueueClient.formatAmount(1500.0));
        assertEquals("1.25", DonutQueueClient.formatAmount(1.25));
        // Values under 1000 stay whole. Larger ones get one decimal and K, M or B, so 1500 gives
        // 1.5K.
        assertEquals("500", DonutQueueClient.formatCompact(500));
        assertEquals("1.5K", DonutQueueClient.formatCompact(1500));
        assertEquals("2.0M", DonutQueueClient.formatCompact(2_000_000));
        assertEquals("3.0B", DonutQueueClient.formatCompact(3_000_000_000.0));
        // Negative values are not compacted: -1500 stays "-1500".
        assertEquals("-1500", DonutQueueClient.formatCompact(-1500));
    }

    @Test
    void parseHexColor() {
        // Six hex digits, with an optional # and surrounding spaces, in either case, get an opaque
        // alpha: 3399FF gives 0xFF3399FF.
        assertEquals(0xFF3399FF, DonutQueueConfigScreen.parseHexColor("#3399FF"));
        assertEquals(0xFF3399FF, DonutQueueConfigScreen.parseHexColor(" 3399ff "));
        // Five digits, eight digits, non-hex letters and null all give null rather than a colour.
        assertNull(DonutQueueConfigScreen.parseHexColor("3399F"));
        assertNull(DonutQueueConfigScreen.parseHexColor("FF3399FF"));
        assertNull(DonutQueueConfigScreen.parseHexColor("GGGGGG"));
        assertNull(DonutQueueConfigScreen.parseHexColor(null));
    }
}
