/*
 * Holds every persisted setting and tracking counter as public fields that Gson maps directly onto
 * config/donutqueue.json. load() builds one instance from the file, or a freshly saved default
 * one, and save() writes the whole object back. Callers change fields in place and must call
 * save() themselves, because nothing is written until they do. Pattern lists, box positions and
 * colors, and goal and bidding state all share this one file.
 */
package com.example.donutqueue;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Everything the mod remembers, saved as a plain JSON file at
 * config/donutqueue.json.
 */
public class ModConfig {

    /**
     * Pretty printing keeps the file readable for hand edits. With HTML escaping off, characters
     * such as < and > in the regex patterns are written literally instead of as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final Path PATH = FabricLoader.getInstance().getConfigDir().resolve("donutqueue.json");

    /**
     * Each pattern is a case-insensitive regex with the named groups amount and player. An amount
     * is digits with commas or dots plus an optional k, m or b suffix, such as "1.5k". A player is
     * 2 to 16 letters, digits or underscores.
     */
    public List<String> chatPatterns = new ArrayList<>(List.of(
            "(?i)you\\s+have\\s+received\\s+\\S*?\\s*(?<amount>[0-9][0-9.,]*[kmb]?)\\s+from\\s+(?<player>[a-zA-Z0-9_]{2,16})",
            "(?i)you\\s+received\\s+\\S*?\\s*(?<amount>[0-9][0-9.,]*[kmb]?)\\s+from\\s+(?<player>[a-zA-Z0-9_]{2,16})",
            "(?i)(?<player>[a-zA-Z0-9_]{2,16})\\s+has\\s+paid\\s+you\\s+\\S*?\\s*(?<amount>[0-9][0-9.,]*[kmb]?)",
            "(?i)(?<player>[a-zA-Z0-9_]{2,16})\\s+paid\\s+you\\s+\\S*?\\s*(?<amount>[0-9][0-9.,]*[kmb]?)"));
    public int hudX = 8;
    public int hudY = 8;
    public boolean hudEnabled = true;
    public int flicksRequired = 2;
    public boolean restrictLever = false;
    public int leverX = 0;
    public int leverY = 0;
    public int leverZ = 0;
    public boolean leverPaused = false;

    public List<String> blacklist = new ArrayList<>();

    public double minimumAmount = 0.0;

    /** 0 when no goal is active. */
    public double goalAmount = 0.0;
    public double earnedTotal = 0.0;
    public boolean trackingEnabled = false;
    public boolean goalReachedNotified = false;

    /** Wall-clock time in ms. */
    public long celebrationEndTimeMillis = 0;

    public int startBalBoxX = 8;
    public int startBalBoxY = 60;
    public boolean startBalBoxEnabled = true;

    /** transient = never written to JSON. */
    public transient boolean awaitingBalCapture = false;
    /**
     * Only meaningful when hasStartingBalance is true, since 0.0 on its own can't tell "no
     * capture" apart from a real zero balance.
     */
    public double startingBalance = 0.0;
    public boolean hasStartingBalance = false;

    /**
     * The pattern is anchored to the end of the line, so the balance line must finish with the
     * number: "You have $1,234.50" yields amount 1,234.50.
     */
    public List<String> balPatterns =
            new ArrayList<>(List.of("(?i)you\\s+have\\s+\\$?\\s*(?<amount>[0-9][0-9,]*(?:\\.[0-9]+)?)\\s*$"));
    /**
     * The last earn pattern has no player group. It matches any line with at most ten characters
     * before a dollar amount that ends the line.
     */
    public List<String> earnPatterns = new ArrayList<>(List.of(
            "(?i)(?<player>[a-zA-Z0-9_]{2,16})\\s+bought\\s+your\\s+.+?\\s+for\\s+\\$\\s*(?<amount>[0-9.,]+[kmb]?)",
            "(?i)(?<player>[a-zA-Z0-9_]{2,16})\\s+paid\\s+you\\s+\\$\\s*(?<amount>[0-9.,]+[kmb]?)",
            "(?i)(?<player>[a-zA-Z0-9_]{2,16})\\s+has\\s+paid\\s+you\\s+\\$\\s*(?<amount>[0-9.,]+[kmb]?)",
            "(?i)you\\s+have\\s+received\\s+\\$\\s*(?<amount>[0-9.,]+[kmb]?)\\s+from\\s+(?<player>[a-zA-Z0-9_]{2,16})",
            "^.{0,10}\\$\\s*(?<amount>[0-9.,]+[kmb]?)\\s*$"));
    public List<String> spendPatterns = new ArrayList<>(List.of(
            "(?i)you\\s+bought\\s+.+?\\s+for\\s+\\$\\s*(?<amount>[0-9.,]+[kmb]?)",
            "(?i)you\\s+paid\\s+(?<player>[a-zA-Z0-9_]{2,16})\\s+\\$\\s*(?<amount>[0-9.,]+[kmb]?)"));

    public int queueBoxColor = 0xFF3399FF;

    public int startBalBoxColor = 0xFF33CC66;

    public boolean biddingBoxEnabled = false;
    public int biddingBoxX = 8;
    public int biddingBoxY = 112;
    public int biddingBoxColor = 0xFFFFAA33;
    public boolean biddingActive = false;
    public boolean biddingFinished = false;
    public long biddingEndTimeMillis = 0L;
    public long biddingTotalDurationMillis = 0L;
    public String biddingLeaderName = null;
    public double biddingLeaderAmount = 0;
    public List<String> biddingBlacklist = new ArrayList<>();

    public boolean infoBoxEnabled = true;
    public int infoBoxX = 8;
    public int infoBoxY = 160;
    public int infoBoxColor = 0xFFFF66FF;
    public float infoBoxScale = 1.0F;
    public String infoIgn = "";
    public String infoMin = "";
    public String infoMax = "";
    public String infoGame = "";
    public String infoCustomText = "";

    public static ModConfig load() {
        if (Files.exists(PATH)) {
            try (Reader reader = Files.newBufferedReader(PATH, StandardCharsets.UTF_8)) {
                // Fields missing from an older saved file keep their defaults above.
                ModConfig config = GSON.fromJson(reader, ModConfig.class);
                // Gson returns null for an empty file, which then falls through to the defaults
                // below, just like a read error.
                if (config != null) return config;
            } catch (Exception e) {
                // A broken file falls back to defaults, but the cause is printed to the log.
                System.err.println("[DonutQueue] Couldn't read config/donutqueue.json (check it's valid JSON - a missing comma or bracket from hand-editing is the usual cause). Using defaults instead. Error: " + e);
            }
        }
        // This is reached when the file is absent, empty or unreadable. Saving at once writes the
        // defaults to disk, replacing the contents of an unreadable file.
        ModConfig fresh = new ModConfig();
        fresh.save();
        return fresh;
    }

    public void save() {
        try {
            // The parent folder is created first so that opening the writer can't fail on a
            // missing config directory.
            Files.createDirectories(PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(PATH, StandardCharsets.UTF_8)) {
                GSON.toJson(this, writer);
            }
        } catch (IOException e) {
            // A failure is only printed. Callers get no signal that the save was lost, and the
            // in-memory values stay as they were set.
            e.printStackTrace();
        }
    }
}
