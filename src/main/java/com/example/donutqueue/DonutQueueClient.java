/*
 * Turns incoming chat lines into a queue of paying players, a bidding leader and a running
 * earn/spend total, draws these as HUD boxes, and lets levers, note blocks, keybinds and client
 * commands act on them. A received game message goes to handleChatMessage, which first tries a
 * pending /bal capture, then the payment patterns (bidding, blacklist, minimum, queue, in that
 * order), then the earn/spend patterns. The static config and queue are shared by listeners,
 * render callbacks and commands, and each config change is saved with config.save() where it is
 * made. onInitializeClient must run first, because config is loaded there before the patterns are
 * compiled and before any callback is registered. Player faces are fetched on background threads
 * into static caches that the render code reads.
 */
package com.example.donutqueue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.NoteBlock;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Donut Queue client mod.
 *
 * Features:
 *  - Reads configurable chat messages (regexes with named capture groups) for "payment" events.
 *  - Adds the paying player to an in-memory FIFO queue; while /bidding is active the highest
 *    payment is also tracked as the current leader.
 *  - Draws overlay boxes on the HUD: the queue box (first player + how much they paid), the
 *    starting balance / goal box, the bidding box (leader, countdown ring, winner) and the info box.
 *  - A lever (optionally requiring multiple "flicks") or a note block advances the queue.
 *  - Keybinds toggle pausing the lever skip and advance the queue.
 */
public class DonutQueueClient implements ClientModInitializer {

    /**
     * Static so that the static helpers (advanceQueue, isBlacklisted, showHistory) and every
     * lambda registered below read and write the same settings object; it is assigned in
     * onInitializeClient and holds both user settings and live state such as bidding and earn
     * totals.
     */
    public static ModConfig config;
    /**
     * Shared queue of paying players. Chat payments, /dq add and the advance paths (lever, note
     * block, keybind, /dq next) all operate on this one instance, and the HUD reads its head entry
     * on every frame.
     */
    public static QueueManager queue;

    /** Pre-compiled versions of config.chatPatterns, built at startup. */
    private final List<Pattern> compiledPatterns = new ArrayList<>();

    /**
     * Compiled from config.earnPatterns. A match that has an "amount" group adds that amount to
     * config.earnedTotal while a goal or tracking is active.
     */
    private final List<Pattern> compiledEarnPatterns = new ArrayList<>();

    /**
     * Compiled from config.spendPatterns. These are tried only after no earn pattern gave an
     * amount, and a hit subtracts the amount from config.earnedTotal.
     */
    private final List<Pattern> compiledSpendPatterns = new ArrayList<>();

    /**
     * Compiled from config.balPatterns; captures a balance while a capture is pending, and keeps
     * /bal replies out of the earn/spend count.
     */
    private final List<Pattern> compiledBalPatterns = new ArrayList<>();

    /** How many "flicks" have been counted since the last queue advance. */
    private int flickCount = 0;

    /** Toggled by /dq debugchat and /start_bal goal debugearn. When on, every incoming chat line is logged with its raw text and code points. */
    private static boolean debugChat = false;

    /**
     * True only while a single handleChatMessage call is running. A GAME event raised while it is
     * set returns at once, so one chat line is never processed inside another; the finally block
     * clears the flag even if handling throws.
     */
    private static boolean processingChatMessage = false;

    /**
     * Both key mappings below are listed under this category in the controls screen. It is created
     * in a static initializer, so it exists before onInitializeClient runs.
     */
    private static final KeyMapping.Category DONUTQUEUE_CATEGORY = KeyMapping.Category.register(
            Identifier.fromNamespaceAndPath("donutqueue", "category")
    );

    /**
     * Starts unbound (InputConstants.UNKNOWN), so it does nothing until the user assigns a key.
     * Each press flips config.leverPaused in the tick handler.
     */
    private static final KeyMapping TOGGLE_LEVER_SKIP_KEY = KeyMappingHelper.registerKeyMapping(
            new KeyMapping(
                    "key.donutqueue.togglelever",
                    InputConstants.Type.KEYBOARD,
                    InputConstants.UNKNOWN.getValue(),
                    DONUTQUEUE_CATEGORY
            )
    );

    /**
     * Also unbound by default. Each press resets the flick count and advances the queue once,
     * which skips any lever flicks still outstanding.
     */
    private static final KeyMapping SKIP_NEXT_KEY = KeyMappingHelper.registerKeyMapping(
            new KeyMapping(
                    "key.donutqueue.skipnext",
                    InputConstants.Type.KEYBOARD,
                    InputConstants.UNKNOWN.getValue(),
                    DONUTQUEUE_CATEGORY
            )
    );

    /**
     * The order matters: config is loaded before compilePatterns reads its pattern lists, and
     * config and queue both exist before any listener, HUD element, command or tick callback can
     * fire and use them.
     */
    @Override
    public void onInitializeClient() {
        // Every other step reads from this object, so nothing that touches config may be
        // registered before this line.
        config = ModConfig.load();
        queue = new QueueManager();
        compilePatterns();

        registerChatListener();
        registerHud();
        registerLever();
        registerCommands();
        registerKeybindTick();

        // Save config when the game is quitting.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> config.save());
    }

    /**
     * Rebuilds all four compiled lists from the current config. Each list is cleared first, so a
     * second call replaces the entries rather than appending duplicates. A regex that fails to
     * compile is logged and dropped while the rest of its list still compiles, so one bad entry
     * switches off only itself.
     */
    private void compilePatterns() {
        compiledPatterns.clear();
        for (String raw : config.chatPatterns) {
            try {
                compiledPatterns.add(Pattern.compile(raw));
            } catch (Exception e) {
                System.err.println("[DonutQueue] Skipping invalid chatPatterns regex: " + raw);
            }
        }
        compiledEarnPatterns.clear();
        for (String raw : config.earnPatterns) {
            try { compiledEarnPatterns.add(Pattern.compile(raw)); }
            catch (Exception e) { System.err.println("[DonutQueue] Skipping invalid earnPatterns regex: " + raw); }
        }
        compiledSpendPatterns.clear();
        for (String raw : config.spendPatterns) {
            try { compiledSpendPatterns.add(Pattern.compile(raw)); }
            catch (Exception e) { System.err.println("[DonutQueue] Skipping invalid spendPatterns regex: " + raw); }
        }
        compiledBalPatterns.clear();
        for (String raw : config.balPatterns) {
            try { compiledBalPatterns.add(Pattern.compile(raw)); }
            catch (Exception e) { System.err.println("[DonutQueue] Skipping invalid balPatterns regex: " + raw); }
        }
    }

    // ------------------------------------------------------------------
    // Chat -> queue
    // ------------------------------------------------------------------

    private void registerChatListener() {
        // The GAME event delivers system and game chat. The overlay flag marks action-bar text,
        // which is never treated as a payment or an earning.
        ClientReceiveMessageEvents.GAME.register((Component message, boolean overlay) -> {
            if (overlay) return; // Ignore action bar spam.
            // Re-entry check: a nested event is dropped, not queued, so its text is never matched.
            if (processingChatMessage) return; // Guard against re-entrant calls.
            processingChatMessage = true;
            try {
                handleChatMessage(message.getString());
            } finally {
                processingChatMessage = false;
            }
        });
    }

    /**
     * Runs the capture, payment and earn/spend stages on the same text, in that order. In the
     * payment stage the first pattern that finds a match and has a non-empty "player" group
     * decides the outcome: after bidding is updated, the line is either rejected (blacklist or
     * minimum) or added to the queue, and the loop breaks. That means a single chat line can add
     * at most one queue entry.
     */
    private void handleChatMessage(String text) {
        if (debugChat) {
            StringBuilder codepoints = new StringBuilder();
            // Each code point is printed as U+ plus at least four hex digits, for example 'A' as
            // "U+0041", which makes invisible or look-alike characters visible when tuning
            // regexes.
            text.codePoints().forEach(cp -> codepoints.append(String.format("U+%04X ", cp)));
            System.out.println("[DonutQueue DEBUG] raw=\"" + text + "\"");
            System.out.println("[DonutQueue DEBUG] codepoints=" + codepoints);
        }

        // Capture runs before the payment and earn/spend checks. A /bal line that gets captured is
        // then skipped by handleEarnSpend, like every /bal reply.
        handleBalCapture(text);

        // Patterns are tried in config order, and find() matches anywhere in the line rather than
        // requiring the whole line to match.
        for (Pattern pattern : compiledPatterns) {
            Matcher m = pattern.matcher(text);
            if (!m.find()) continue;

            String player;
            String amount;
            try {
                // m.group(name) throws IllegalArgumentException when the pattern has no such named
                // group. A pattern lacking either "player" or "amount" is therefore skipped as a
                // whole, and the next pattern is tried.
                player = m.group("player");
                amount = m.group("amount");
            } catch (IllegalArgumentException ex) {
                // Pattern doesn't contain the right named groups; skip it silently.
                continue;
            }
            // A named group that exists but took no part in the match returns null. That case, and
            // an empty name, falls through to the next pattern.
            if (player == null || player.isEmpty()) continue;

            // Bidding runs alongside the queue: a payment can be both added to the queue
            // (if large enough) and can win the bid at the same time.
            handleBiddingPayment(player, amount);

            Minecraft client = Minecraft.getInstance();
            // When the payer is blacklisted, break rather than continue: the line counts as
            // handled and later payment patterns are not tried on it.
            if (isBlacklisted(player)) {
                if (client.player != null) {
                    client.player.sendSystemMessage(
                            Component.literal("[DonutQueue] Ignored " + player + " - blacklisted")
                    );
                }
                break;
            }
            // A null or unparseable amount comes out as 0, so with a minimum set such a payment is
            // always rejected. Example: minimum 1000, amount "500" gives 500 < 1000 and the payer
            // is ignored, while "1.5k" gives 1500 and is queued.
            double parsedAmount = parseAmount(amount);
            // A minimumAmount of 0 or less turns the check off completely, so even a payment that
            // parses to 0 is queued.
            if (config.minimumAmount > 0 && parsedAmount < config.minimumAmount) {
                if (client.player != null) {
                    client.player.sendSystemMessage(
                            Component.literal("[DonutQueue] Ignored " + player + " ($" + (amount == null ? "?" : amount) + ") - below minimum $" + formatAmount(config.minimumAmount))
                    );
                }
                break;
            }

            // The entry keeps the raw amount text (for example "1.5k"), not the parsed number, so
            // the HUD, /dq list and history show the amount as written in chat. A missing amount
            // is stored as "?", which parseAmount also reads as 0.
            queue.add(new QueueEntry(player, amount == null ? "?" : amount, System.currentTimeMillis()));

            if (client.player != null) {
                client.player.sendSystemMessage(
                        Component.literal("[DonutQueue] Added " + player + " ($" + (amount == null ? "?" : amount) + ") to the queue (position " + queue.size() + ")")
                );
            }
            break;
        }

        // Goal or track mode: count earn lines up and spend lines down.
        handleEarnSpend(text);
    }

    /** Captures a starting balance from the next chat line matching a bal pattern while a capture is pending. */
    private void handleBalCapture(String text) {
        // Does nothing unless /start_bal track has requested a capture; a capture is consumed by
        // the first bal pattern whose "amount" group gives a value.
        if (!config.awaitingBalCapture) return;
        for (Pattern pattern : compiledBalPatterns) {
            Matcher m = pattern.matcher(text);
            if (!m.find()) continue;
            String amountStr = tryGroup(m, "amount");
            // tryGroup returns null both when the group is missing from the pattern and when it
            // took no part in the match, and either way the next bal pattern is tried.
            if (amountStr == null) continue;

            double amt = parseAmount(amountStr);
            // A successful capture starts a fresh tracking run: it records the balance, turns
            // tracking on, zeroes earnedTotal, clears the goal notice and ends the pending
            // capture, all in one save. Example: a reply whose amount group reads "12.5m" stores
            // 12,500,000 as the starting balance.
            config.startingBalance = amt;
            config.hasStartingBalance = true;
            config.trackingEnabled = true;
            config.earnedTotal = 0;
            config.goalReachedNotified = false;
            config.awaitingBalCapture = false;
            config.save();

            Minecraft client = Minecraft.getInstance();
            if (client.player != null) {
                client.player.sendSystemMessage(Component.literal(
                        "[DonutQueue] Starting balance captured: $" + formatAmount(amt)
                                + ". Tracking earn/spend messages from here now."));
            }
            // Returns after the first capture, so one /bal reply sets the balance only once even
            // if several bal patterns match it.
            return;
        }
    }

    /** Adjusts earnedTotal when an earn (positive) or spend (negative) chat line is seen, goal or track. */
    private void handleEarnSpend(String text) {
        // Active only with a positive goal or with tracking turned on. After /start_bal track and
        // before a /bal capture, neither holds, so earn and spend lines are ignored until the
        // capture lands.
        if (config.goalAmount <= 0 && !config.trackingEnabled) return;
        // A /bal reply states the balance, not an earning, whether or not a capture took it.
        for (Pattern pattern : compiledBalPatterns) {
            // Any bal-pattern match ends processing, so a /bal reply that also fits an earn
            // pattern is never counted as income.
            if (pattern.matcher(text).find()) return;
        }

        // Earn patterns win over spend patterns, and only the first pattern that yields an amount
        // applies, so one line changes the total at most once. Example: total 0, an earn line of
        // "2m" gives 2,000,000, then a spend line of "500k" gives 1,500,000.
        for (Pattern pattern : compiledEarnPatterns) {
            Matcher m = pattern.matcher(text);
            if (!m.find()) continue;
            String amount = tryGroup(m, "amount");
            if (amount == null) continue;
            adjustEarned(parseAmount(amount));
            return;
        }
        for (Pattern pattern : compiledSpendPatterns) {
            Matcher m = pattern.matcher(text);
            if (!m.find()) continue;
            String amount = tryGroup(m, "amount");
            if (amount == null) continue;
            // The parsed amount is negated here, so the total can drop below zero; an unparseable
            // amount gives 0 and changes nothing.
            adjustEarned(-parseAmount(amount));
            return;
        }
    }

    /**
     * Merges the two "no value" cases into null: group missing from the pattern (the caught
     * exception) and group not matched (Matcher returns null).
     */
    private static String tryGroup(Matcher m, String name) {
        try { return m.group(name); }
        catch (IllegalArgumentException e) { return null; }
    }

    /**
     * Saves on every change, so earnedTotal survives a restart; goal completion itself is checked
     * later, while the starting-balance box is drawn.
     */
    private void adjustEarned(double delta) {
        config.earnedTotal += delta;
        config.save();
    }

    /**
     * The name comparison ignores case.
     */
    private static boolean isBlacklisted(String player) {
        // A linear scan of config.blacklist; the blacklist add command uses this same check to
        // avoid duplicates.
        for (String name : config.blacklist) {
            if (name.equalsIgnoreCase(player)) return true;
        }
        return false;
    }

    /** Tracks the highest payer as the /bidding leader while bidding is running. */
    private void handleBiddingPayment(String player, String amount) {
        // The end-time check covers payments that arrive after time runs out but before the render
        // code has turned biddingActive off.
        if (!config.biddingActive) return;
        if (System.currentTimeMillis() >= config.biddingEndTimeMillis) return;
        for (String name : config.biddingBlacklist) {
            if (name.equalsIgnoreCase(player)) return;
        }
        double amt = parseAmount(amount);
        // Zero, negative and unparseable amounts never become the leader.
        if (amt <= 0) return;
        // Strictly greater, so a tie keeps the earlier bidder. Example: the leader paid 1m;
        // another 1m payment changes nothing, while 1.2m takes the lead. The leader is saved at
        // once, so a restart keeps it.
        if (amt > config.biddingLeaderAmount) {
            config.biddingLeaderAmount = amt;
            config.biddingLeaderName = player;
            config.save();
        }
    }

    // ------------------------------------------------------------------
    // Bidding overlay box
    // ------------------------------------------------------------------

    private void renderBiddingBox(GuiGraphicsExtractor guiGraphics) {
        // When the box is hidden this returns before the expiry check below, so the move from
        // active to finished only happens while the box is enabled and drawn.
        if (!config.biddingBoxEnabled) return;
        Minecraft client = Minecraft.getInstance();

        // Expiry is found during rendering: the first frame past the end time turns bidding off,
        // marks it finished and saves, and from then on the box shows the "Bidding Ended!" layout.
        if (config.biddingActive && System.currentTimeMillis() >= config.biddingEndTimeMillis) {
            config.biddingActive = false;
            config.biddingFinished = true;
            config.save();
        }

        int x = config.biddingBoxX;
        int y = config.biddingBoxY;
        int boxWidth = 270;
        int boxHeight = 70;
        guiGraphics.fill(x, y, x + boxWidth, y + boxHeight, 0xA0000000);
        guiGraphics.outline(x, y, boxWidth, boxHeight, config.biddingBoxColor);

        int avatarSize = 24;
        // Layout worked through: avatarSize 24 puts the ring centre at x + 30 and y + 46 with
        // radius 18, so the ring spans y + 28 to y + 64 inside the 70-pixel box, and the leader
        // text starts at x + 56, to the right of it.
        int centerX = x + 8 + 10 + avatarSize / 2; // ring center, left of the leader text
        int centerY = y + boxHeight - 24;
        int ringRadius = avatarSize / 2 + 6;
        int textX = x + 8 + 10 + avatarSize + 14;

        if (config.biddingActive) {
            // Clamped at 0 so a frame drawn just after the end time cannot show a negative time.
            long remainingMs = Math.max(0, config.biddingEndTimeMillis - System.currentTimeMillis());
            long totalSeconds = remainingMs / 1000;
            long minutes = totalSeconds / 60;
            long seconds = totalSeconds % 60;
            // Example: 125,000 ms left gives 125 seconds, which is 2 minutes and 5 seconds, drawn
            // as "2:05"; seconds always have two digits.
            String time = minutes + ":" + String.format("%02d", seconds);
            guiGraphics.text(client.font, "Bidding - " + time + " left", x + 8, y + 6, config.biddingBoxColor, true);

            // The share of the full duration still left, which sets how many ring ticks show.
            // Example: 30 s left of a 60 s bid gives 0.5. A stored duration of 0 gives 0 instead
            // of a division by zero.
            double remainingFraction = config.biddingTotalDurationMillis > 0
                    ? (double) remainingMs / config.biddingTotalDurationMillis
                    : 0;
            renderCountdownRing(guiGraphics, centerX, centerY, ringRadius, remainingFraction, config.biddingBoxColor);
            // With no leader yet, the name is null and renderPlayerHead draws the grey placeholder
            // square.
            renderPlayerHead(guiGraphics, config.biddingLeaderName, centerX - avatarSize / 2, centerY - avatarSize / 2, avatarSize);

            if (config.biddingLeaderName == null) {
                guiGraphics.text(client.font, "No bids yet", textX, centerY - 4, 0xFFAAAAAA, true);
            } else {
                guiGraphics.text(client.font, config.biddingLeaderName, textX, centerY - 10, 0xFF55FF55, true);
                guiGraphics.text(client.font, "$" + formatCompact(config.biddingLeaderAmount), textX, centerY + 1, 0xFFCCCCCC, true);
            }
        } else if (config.biddingFinished) {
            guiGraphics.text(client.font, "Bidding Ended!", x + 8, y + 6, config.biddingBoxColor, true);
            renderPlayerHead(guiGraphics, config.biddingLeaderName, centerX - avatarSize / 2, centerY - avatarSize / 2, avatarSize);
            // When bidding has finished, a static square outline replaces the tick ring, since no
            // time is left to show.
            guiGraphics.outline(centerX - ringRadius, centerY - ringRadius, ringRadius * 2, ringRadius * 2, 0xFF444444);

            if (config.biddingLeaderName == null) {
                guiGraphics.text(client.font, "No bids received", textX, centerY - 4, 0xFFAAAAAA, true);
            } else {
                guiGraphics.text(client.font, "Winner:", textX, centerY - 10, 0xFF55FF55, true);
                guiGraphics.text(client.font, config.biddingLeaderName + " ($" + formatCompact(config.biddingLeaderAmount) + ")", textX, centerY + 1, 0xFFCCCCCC, true);
            }
        } else {
            guiGraphics.text(client.font, "Bidding", x + 8, y + 6, config.biddingBoxColor, true);
            guiGraphics.text(client.font, "No bidding running", x + 8, y + 22, 0xFFAAAAAA, true);
            guiGraphics.text(client.font, "/bidding start <time>", x + 8, y + 33, 0xFFAAAAAA, true);
        }
    }

    // ------------------------------------------------------------------
    // Info overlay box
    // ------------------------------------------------------------------

    /**
     * Info box with rows that have a grey key label and a colored value.
     *
     * Rows (each line):
     * IGN: <value>
     * Min: <value>
     * Max: <value>
     * Game: <value>
     * Custom text (any additional info)
     */
    private void renderInfoBox(GuiGraphicsExtractor guiGraphics) {
        if (!config.infoBoxEnabled) return;
        Minecraft client = Minecraft.getInstance();

        // Each row is {label, value}; a blank config value is shown as "-", so every row is always
        // drawn at the same height.
        String[][] rows = {
                { "IGN: ", config.infoIgn.isBlank() ? "-" : config.infoIgn },
                { "Min: ", config.infoMin.isBlank() ? "-" : config.infoMin },
                { "Max: ", config.infoMax.isBlank() ? "-" : config.infoMax },
                { "Game: ", config.infoGame.isBlank() ? "-" : config.infoGame },
        };

        int lineHeight = 11;
        int localWidth = 190;
        // Room for the four rows plus the custom-text line: 10 + 5 × 11 = 65 units high before
        // scaling.
        int localHeight = 10 + (rows.length + 1) * lineHeight;
        // Clamped to 0.5–3.0. The translate comes before the scale, so infoBoxX/Y place the box in
        // screen coordinates and only its contents are scaled; for example, scale 2 draws the
        // 190-wide box 380 pixels wide.
        float scale = Math.max(0.5F, Math.min(3.0F, config.infoBoxScale));
        // push/pop keep the translate and scale local to this box, so elements drawn after it are
        // not shifted or scaled.
        guiGraphics.pose().pushMatrix();
        guiGraphics.pose().translate(config.infoBoxX, config.infoBoxY);
        guiGraphics.pose().scale(scale, scale);
        guiGraphics.fill(0, 0, localWidth, localHeight, 0xA0000000);
        guiGraphics.outline(0, 0, localWidth, localHeight, config.infoBoxColor);
        int ly = 6;
        int labelColor = 0xFFAAAAAA;
        for (String[] row : rows) {
            String label = row[0];
            String value = row[1];
            guiGraphics.text(client.font, label, 6, ly, labelColor, true);
            // The value starts right after the label's measured width, so labels of different
            // lengths ("IGN: " and "Game: ") do not overlap their values.
            int labelWidth = client.font.width(label);
            guiGraphics.text(client.font, value, 6 + labelWidth, ly, config.infoBoxColor, true);
            ly += lineHeight;
        }
        // Any additional info line
        if (!config.infoCustomText.isBlank()) {
            guiGraphics.text(client.font, config.infoCustomText, 6, ly, config.infoBoxColor, true);
        } else {
            guiGraphics.text(client.font, "Any additional info", 6, ly, 0xFF888888, true);
        }
        guiGraphics.pose().popMatrix();
    }

    /** "60", "5m", "1h" -> seconds. */
    static long parseDurationSeconds(String raw) {
        // A bare number counts as seconds. Examples: "60" gives 60, "5m" gives 300, "1h" gives
        // 3600, and "1.5h" gives 5400. Null, empty or unparseable input gives 0, which /bidding
        // start rejects.
        if (raw == null || raw.isEmpty()) return 0;
        String cleaned = raw.trim().toLowerCase();
        long multiplier = 1;
        // Only the last character is checked for a unit, and only after trim and lower-casing, so
        // "5M" and " 5m " both read as five minutes.
        char suffix = cleaned.charAt(cleaned.length() - 1);
        String numPart = cleaned;
        if (suffix == 's' || suffix == 'm' || suffix == 'h') {
            numPart = cleaned.substring(0, cleaned.length() - 1);
            multiplier = suffix == 's' ? 1 : suffix == 'm' ? 60 : 3600;
        }
        try {
            // Decimal arithmetic, as in parseAmount: "4.1m" is 246 s, not 245.
            return new java.math.BigDecimal(numPart.trim()).multiply(java.math.BigDecimal.valueOf(multiplier)).longValue();
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ------------------------------------------------------------------
    // Amount parsing (500, 1.5k, 2m, 1b)
    // ------------------------------------------------------------------

    /** "500" -> 500.0, "1.5k" -> 1500.0, "2m" -> 2,000,000.0, "1b" -> 1,000,000,000.0 */
    static double parseAmount(String raw) {
        // "?" is the placeholder stored for a payment with no amount, so it parses as 0, the same
        // as null or empty input.
        if (raw == null || raw.isEmpty() || raw.equals("?")) return 0;
        // Thousands separators are removed first, so "1,500" reads as 1500 and "2,5k" as 25,000.
        String cleaned = raw.replace(",", "").trim();
        if (cleaned.isEmpty()) return 0;
        // Upper- and lower-case suffixes are both accepted: "2M" and "2m" both give 2,000,000.
        // Text without k, m or b is parsed as a plain number.
        char suffix = Character.toLowerCase(cleaned.charAt(cleaned.length() - 1));
        double multiplier = 1;
        if (suffix == 'k' || suffix == 'm' || suffix == 'b') {
            cleaned = cleaned.substring(0, cleaned.length() - 1);
            multiplier = suffix == 'k' ? 1_000 : suffix == 'm' ? 1_000_000 : 1_000_000_000;
        }
        try {
            // Decimal arithmetic keeps "4.1m" at exactly 4,100,000, where a double product lands one
            // step off.
            return new java.math.BigDecimal(cleaned.trim()).multiply(java.math.BigDecimal.valueOf(multiplier)).doubleValue();
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Formats an amount as a readable string, without a decimal part for whole numbers. */
    static String formatAmount(double value) {
        // Whole values are printed without ".0" through a long cast: 1500.0 gives "1500", while
        // 1500.5 keeps its decimals and gives "1500.5".
        if (value == Math.floor(value)) return String.valueOf((long) value);
        return String.valueOf(value);
    }

    // ------------------------------------------------------------------
    // Player head rendering (Mojang API fetch, cached)
    // ------------------------------------------------------------------

    private static final java.net.http.HttpClient SKIN_HTTP_CLIENT =
            java.net.http.HttpClient.newHttpClient();

    /** Fetched skin textures, keyed by lowercase username. */
    private static final Map<String, Identifier> skinTextureCache = new ConcurrentHashMap<>();

    /** Usernames currently being fetched, so we never fire off two requests for the same player. */
    private static final Set<String> skinLookupInFlight = ConcurrentHashMap.newKeySet();

    /** Usernames that recently failed to resolve, with the time of the failed attempt. */
    private static final Map<String, Long> skinLookupFailedAt = new ConcurrentHashMap<>();
    /**
     * One minute. After a failed lookup, a name is not fetched again until this much time has
     * passed, although its placeholder is still drawn every frame.
     */
    private static final long SKIN_RETRY_COOLDOWN_MILLIS = 60_000;

    // Starting balance box layout.
    static final int STARTBAL_BOX_WIDTH = 250;
    /**
     * Height of the layout with the ring. The text-only layout is 40 high, and the ring centre
     * sits at half the chosen height.
     */
    static final int STARTBAL_BOX_HEIGHT = 54;
    /**
     * The width of the text-only layout, and also the left edge of the ring section in the wider
     * layout. Example: the ring centre is x + 190 + (250 - 190) / 2 = x + 220.
     */
    private static final int STARTBAL_TEXT_WIDTH = 190;
    /**
     * Fits the 54-high box: a centre at y + 27 with radius 16 puts the ticks between y + 11 and y
     * + 43, plus each tick's own half-size.
     */
    private static final int STARTBAL_RING_RADIUS = 16;

    /**
     * Never blocks a frame: a cached texture is drawn at once; otherwise a background fetch may be
     * started and the placeholder is drawn this frame. Names are lower-cased with Locale.ROOT, so
     * "Steve" and "steve" share one cache entry, one fetch and one failure cooldown.
     */
    private void renderPlayerHead(GuiGraphicsExtractor guiGraphics, String playerName, int x, int y, int size) {
        if (playerName == null) {
            drawPlaceholderHead(guiGraphics, x, y, size);
            return;
        }
        String key = playerName.toLowerCase(java.util.Locale.ROOT);
        Identifier cached = skinTextureCache.get(key);
        if (cached != null) {
            blitFace(guiGraphics, cached, x, y, size);
            return;
        }

        Long failedAt = skinLookupFailedAt.get(key);
        // Example: a fetch failed at time T. Frames before T + 60,001 ms only draw the
        // placeholder, and a frame after that starts a new fetch.
        boolean readyToRetry = failedAt == null || System.currentTimeMillis() - failedAt > SKIN_RETRY_COOLDOWN_MILLIS;
        if (readyToRetry) {
            // Called on every frame that is ready to retry; the in-flight set inside
            // requestSkinAsync keeps these calls from starting more than one fetch at a time.
            requestSkinAsync(playerName, key);
        }
        drawPlaceholderHead(guiGraphics, x, y, size);
    }

    private void drawPlaceholderHead(GuiGraphicsExtractor guiGraphics, int x, int y, int size) {
        guiGraphics.fill(x, y, x + size, y + size, 0xFF2B2B2B);
        guiGraphics.outline(x, y, size, size, 0xFF666666);
    }

    /**
     * Reads from a 64×64 skin texture and scales each 8×8 source region to size × size. The face
     * at (8,8) is drawn first and the hat layer at (40,8) over it, so transparent hat pixels let
     * the face show through.
     */
    private void blitFace(GuiGraphicsExtractor guiGraphics, Identifier texture, int x, int y, int size) {
        // Base face layer (8x8 region at 8,8 of the source texture).
        guiGraphics.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, 8, 8, size, size, 8, 8, 64, 64);
        // Hat layer (8x8 region at 40,8), drawn on top at the same size.
        guiGraphics.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, 40, 8, size, size, 8, 8, 64, 64);
    }

    /**
     * Set.add returns false when the key is already present, so a second caller returns while a
     * fetch for that name is still running.
     */
    private void requestSkinAsync(String playerName, String key) {
        if (!skinLookupInFlight.add(key)) return;

        // Three blocking HTTP calls in order, each with a 5 s timeout: the name-to-profile lookup
        // on the public Mojang API, the session-server profile, then the skin image itself. Any
        // failing status, missing field or exception goes to markFailed, which starts the retry
        // cooldown and frees the name.
        Thread thread = new Thread(() -> {
            try {
                // The name is URL-encoded, so characters outside the URL-safe set cannot break the
                // request path.
                String encodedName = java.net.URLEncoder.encode(playerName, java.nio.charset.StandardCharsets.UTF_8);
                java.net.http.HttpRequest uuidReq = java.net.http.HttpRequest.newBuilder(
                        java.net.URI.create("https://api.mojang.com/users/profiles/minecraft/" + encodedName)
                ).timeout(java.time.Duration.ofSeconds(5)).build();
                java.net.http.HttpResponse<String> uuidResp = SKIN_HTTP_CLIENT.send(uuidReq, java.net.http.HttpResponse.BodyHandlers.ofString());
                if (uuidResp.statusCode() != 200) { markFailed(key); return; }

                // The profile id read from the "id" field becomes the path segment of the
                // session-server request.
                String uuid = JsonParser.parseString(uuidResp.body()).getAsJsonObject().get("id").getAsString();

                java.net.http.HttpRequest profileReq = java.net.http.HttpRequest.newBuilder(
                        java.net.URI.create("https://sessionserver.mojang.com/session/minecraft/profile/" + uuid)
                ).timeout(java.time.Duration.ofSeconds(5)).build();
                java.net.http.HttpResponse<String> profileResp = SKIN_HTTP_CLIENT.send(profileReq, java.net.http.HttpResponse.BodyHandlers.ofString());
                if (profileResp.statusCode() != 200) { markFailed(key); return; }

                JsonObject profileJson = JsonParser.parseString(profileResp.body()).getAsJsonObject();
                // The first property's "value" is Base64-encoded JSON; after decoding,
                // textures.SKIN.url holds the address of the skin image.
                String texturesB64 = profileJson.getAsJsonArray("properties").get(0).getAsJsonObject().get("value").getAsString();
                String texturesJson = new String(Base64.getDecoder().decode(texturesB64), java.nio.charset.StandardCharsets.UTF_8);
                JsonObject texturesObj = JsonParser.parseString(texturesJson).getAsJsonObject();
                JsonObject skinObj = texturesObj.getAsJsonObject("textures").getAsJsonObject("SKIN");
                // A profile with no SKIN entry counts as a failure and is retried after the
                // cooldown.
                if (skinObj == null) { markFailed(key); return; }
                String skinUrl = skinObj.get("url").getAsString();

                java.net.http.HttpRequest imageReq = java.net.http.HttpRequest.newBuilder(java.net.URI.create(skinUrl))
                        .timeout(java.time.Duration.ofSeconds(5)).build();
                java.net.http.HttpResponse<byte[]> imageResp = SKIN_HTTP_CLIENT.send(imageReq, java.net.http.HttpResponse.BodyHandlers.ofByteArray());
                if (imageResp.statusCode() != 200) { markFailed(key); return; }

                // The image is decoded on the worker thread; only registering the texture needs
                // the client thread.
                NativeImage image = NativeImage.read(new java.io.ByteArrayInputStream(imageResp.body()));

                // Texture registration and the cache writes run on the client thread through
                // execute(). The key leaves the in-flight set only here, so no second fetch can
                // start before the cache holds the result.
                Minecraft.getInstance().execute(() -> {
                    DynamicTexture texture = new DynamicTexture(() -> "donutqueue-skin-" + key, image);
                    // Identifier paths allow only a limited character set, so any other character
                    // in the lower-cased name becomes "_"; for example "a b" becomes
                    // "fetchedskin/a_b".
                    Identifier id = Identifier.fromNamespaceAndPath("donutqueue", "fetchedskin/" + key.replaceAll("[^a-z0-9_.-]", "_"));
                    Minecraft.getInstance().getTextureManager().register(id, texture);
                    skinTextureCache.put(key, id);
                    skinLookupInFlight.remove(key);
                });
            } catch (Exception e) {
                markFailed(key);
            }
        }, "DonutQueue-SkinFetch-" + key);
        // A daemon thread cannot keep the game process alive if a request is still waiting when
        // the client exits.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Records the failure time, then frees the name; rendering checks the time to decide when a
     * retry may start.
     */
    private void markFailed(String key) {
        skinLookupFailedAt.put(key, System.currentTimeMillis());
        skinLookupInFlight.remove(key);
    }

    /**
     * Up to 24 dots of 3×3 pixels, starting at the top (angle -π/2) and running clockwise on
     * screen because y grows downward. ceil keeps at least one dot visible until time is fully up.
     * Example: a fraction of 0.5 shows 12 dots on the right half, and a fraction of 0.01 still
     * shows 1 dot.
     */
    private void renderCountdownRing(GuiGraphicsExtractor guiGraphics, int centerX, int centerY, int radius, double remainingFraction, int color) {
        int tickCount = 24;
        double clamped = Math.max(0, Math.min(1, remainingFraction));
        int visibleTicks = (int) Math.ceil(tickCount * clamped);
        for (int i = 0; i < visibleTicks; i++) {
            double angle = (2 * Math.PI * i / tickCount) - Math.PI / 2;
            int tx = centerX + (int) Math.round(Math.cos(angle) * radius);
            int ty = centerY + (int) Math.round(Math.sin(angle) * radius);
            guiGraphics.fill(tx - 1, ty - 1, tx + 2, ty + 2, color);
        }
    }

    // ------------------------------------------------------------------
    // HUD overlay
    // ------------------------------------------------------------------

    private void registerHud() {
        // Draw the boxes just before the vanilla chat layer.
        HudElementRegistry.attachElementBefore(
            VanillaHudElements.CHAT,
            Identifier.fromNamespaceAndPath("donutqueue", "boxes"),
            (GuiGraphicsExtractor guiGraphics, DeltaTracker tickCounter) -> {
                    // Each box method checks its own enabled flag. Drawing order sets the
                    // layering: later boxes cover earlier ones where they overlap, and the
                    // celebration text goes last so it stays on top.
                    renderHud(guiGraphics);
                    renderStartBalBox(guiGraphics);
                    renderBiddingBox(guiGraphics);
                    renderInfoBox(guiGraphics);
                    renderCelebration(guiGraphics);
            }
        );
    }

    /**
     * Shows only the head of the queue. The amount is printed exactly as stored in the entry, so a
     * missing amount appears as "$?".
     */
    private void renderHud(GuiGraphicsExtractor guiGraphics) {
        if (!config.hudEnabled) return;
        Minecraft client = Minecraft.getInstance();
        QueueEntry first = queue.peekNext();
        int remaining = queue.size();

        int x = config.hudX;
        int y = config.hudY;
        int boxWidth = 190;
        int boxHeight = 48;

        // Background + outline in the user's queue-box color.
        guiGraphics.fill(x, y, x + boxWidth, y + boxHeight, 0xA0000000);
        guiGraphics.outline(x, y, boxWidth, boxHeight, config.queueBoxColor);

        // The count excludes the player being shown. Example: 3 entries give "Donut Queue (+2
        // waiting)", and with 1 or 0 entries the suffix is left out.
        String header = "Donut Queue" + (remaining > 1 ? " (+" + (remaining - 1) + " waiting)" : "");
        guiGraphics.text(client.font, header, x + 6, y + 6, config.queueBoxColor, true);

        if (first == null) {
            guiGraphics.text(client.font, "Empty - waiting for payments", x + 6, y + 22, 0xFFAAAAAA, true);
            return;
        }
        // Head icon
        int avatarSize = 20;
        int avatarX = x + 8;
        int avatarY = y + 22;
        renderPlayerHead(guiGraphics, first.playerName, avatarX, avatarY, avatarSize);
        // Player text
        int textX = avatarX + avatarSize + 8;
        guiGraphics.text(client.font, "Turn: " + first.playerName, textX, avatarY + 2, 0xFF55FF55, true);
        guiGraphics.text(client.font, "Paid: $" + first.amount, textX, avatarY + 12, 0xFFCCCCCC, true);
    }

    // ------------------------------------------------------------------
    // Goal / earn-tracking overlay box (/start_bal)
    // ------------------------------------------------------------------

    private void renderStartBalBox(GuiGraphicsExtractor guiGraphics) {
        // Shows goal progress, plain tracking, a pending capture or a prompt to set a goal.
        // Rendering also triggers the once-only goal celebration through checkGoalReached.
        if (!config.startBalBoxEnabled) return;
        Minecraft client = Minecraft.getInstance();

        int x = config.startBalBoxX;
        int y = config.startBalBoxY;

        boolean hasGoal = config.goalAmount > 0;
        double earned = config.earnedTotal;
        boolean completed = hasGoal && earned >= config.goalAmount;
        // The ring is drawn while a goal is set, while tracking is on, or while a capture is
        // pending (at 0%). Otherwise the narrower text-only box is used.
        boolean showRing = hasGoal || config.trackingEnabled || config.awaitingBalCapture;

        // goalAmount set: % of goal. Otherwise, with a starting balance: earned as % of the
        // starting balance.
        double percentBase;
        if (hasGoal) {
            percentBase = config.goalAmount;
        } else if (config.hasStartingBalance) {
            percentBase = config.startingBalance;
        } else {
            percentBase = 0;
        }
        // With a goal the base is the goal: 250m earned toward 500m gives 0.5, shown as 50%. With
        // tracking only, earnings are measured against the starting balance: 250k earned from a 1m
        // start gives 25%. Negative earnings clamp to 0 and anything over the base clamps to 1.
        double fraction = (config.awaitingBalCapture || percentBase <= 0) ? 0 : (earned / percentBase);
        double clampedFraction = Math.max(0, Math.min(1, fraction));

        // The ring layout is 250 by 54 (the text area plus a 60 px ring section). The text-only
        // layout is 190 by 40.
        int boxWidth = showRing ? STARTBAL_BOX_WIDTH : STARTBAL_TEXT_WIDTH;
        // The taller layout with the ring leaves room for a third text line, the "from $..."
        // starting balance.
        int boxHeight = showRing ? STARTBAL_BOX_HEIGHT : 40;
        guiGraphics.fill(x, y, x + boxWidth, y + boxHeight, 0xA0000000);
        guiGraphics.outline(x, y, boxWidth, boxHeight, config.startBalBoxColor);

        String title = completed ? "Goal Complete!" : "Starting Bal";
        guiGraphics.text(client.font, title, x + 6, y + 6, completed ? 0xFF33FF33 : config.startBalBoxColor, true);

        // Big left-hand line: either the actual earn-vs-goal, or a prompt to set a goal.
        if (config.awaitingBalCapture) {
            guiGraphics.text(client.font, "Run /bal now...", x + 6, y + 20, 0xFFFFCC66, true);
        } else if (hasGoal) {
            String line = "$" + formatCompact(earned) + " / $" + formatCompact(config.goalAmount);
            guiGraphics.text(client.font, line, x + 6, y + 20, 0xFFCCCCCC, true);
        } else if (config.trackingEnabled) {
            String line = "Tracking: $" + formatCompact(earned);
            guiGraphics.text(client.font, line, x + 6, y + 20, 0xFFCCCCCC, true);
            if (config.hasStartingBalance) {
                guiGraphics.text(client.font, "from $" + formatCompact(config.startingBalance), x + 6, y + 31, 0xFF888888, true);
            }
        } else {
            guiGraphics.text(client.font, "No goal set - /start_bal goal set", x + 6, y + 20, 0xFFAAAAAA, true);
        }

        if (showRing) {
            // Progress ring on the right of the box, lives next to either text layout above.
            int ringCenterX = x + STARTBAL_TEXT_WIDTH + (boxWidth - STARTBAL_TEXT_WIDTH) / 2;
            int ringCenterY = y + boxHeight / 2;
            int ringColor = completed ? 0xFF33FF33 : config.startBalBoxColor;
            renderProgressRing(guiGraphics, ringCenterX, ringCenterY, STARTBAL_RING_RADIUS, clampedFraction, ringColor, 0xFF555555);

            // Rounded to whole percent; drawScaledCentered at 0.75 scale keeps the label inside
            // the ring's 16-pixel radius.
            String pctText = config.awaitingBalCapture ? "0%" : ((int) Math.round(clampedFraction * 100) + "%");
            drawScaledCentered(guiGraphics, pctText, ringCenterX, ringCenterY - 4, 0.75F, completed ? 0xFF33FF33 : 0xFFFFFFFF);
        }

        // Only in goal mode. Because this runs from the render path, a goal is only noticed while
        // the starting-balance box is enabled and drawn.
        if (hasGoal) checkGoalReached(earned);
    }

    /**
     * A 28-dot ring whose first round(28 × fraction) dots are filled: filled dots are 5×5 (half
     * 2), empty ones 3×3 (half 1). Example: a fraction of 0.5 fills 14 dots, and 0.98 rounds to 27
     * filled dots.
     */
    private void renderProgressRing(GuiGraphicsExtractor guiGraphics, int centerX, int centerY, int radius, double fraction, int fillColor, int emptyColor) {
        int tickCount = 28;
        double clamped = Math.max(0, Math.min(1, fraction));
        int filledTicks = (int) Math.round(tickCount * clamped);
        for (int i = 0; i < tickCount; i++) {
            double angle = (2 * Math.PI * i / tickCount) - Math.PI / 2;
            int tx = centerX + (int) Math.round(Math.cos(angle) * radius);
            int ty = centerY + (int) Math.round(Math.sin(angle) * radius);
            boolean filled = i < filledTicks;
            int half = filled ? 2 : 1;
            guiGraphics.fill(tx - half, ty - half, tx + half + 1, ty + half + 1, filled ? fillColor : emptyColor);
        }
    }

    /**
     * Fires once per goal: goalReachedNotified is saved to true, so restarts and later frames do
     * not repeat the sound or banner, and only goal set or clear resets it.
     */
    private void checkGoalReached(double earned) {
        if (config.goalReachedNotified) return;
        if (earned < config.goalAmount) return;

        config.goalReachedNotified = true;
        // The banner shows for 6 seconds. The end time is saved in config, so a restart inside
        // that window still shows the rest of it.
        config.celebrationEndTimeMillis = System.currentTimeMillis() + 6000;
        config.save();
        SoundPlayer.playCelebrationSound();
    }

    private void renderCelebration(GuiGraphicsExtractor guiGraphics) {
        // The banner is drawn on every frame up to and including the stored end time, whichever
        // box settings are in effect.
        if (System.currentTimeMillis() > config.celebrationEndTimeMillis) return;
        Minecraft client = Minecraft.getInstance();
        int screenWidth = client.getWindow().getGuiScaledWidth();
        int screenHeight = client.getWindow().getGuiScaledHeight();

        String msg = "$$$ CONGRATS YOU REACHED YOUR GOAL!!! $$$";
        int centerX = screenWidth / 2;
        int y = screenHeight / 2 - 40;
        drawScaledCentered(guiGraphics, msg, centerX, y, 2.0F, 0xFF33FF33);
    }

    /** Draws scaled text centered horizontally at centerX using an affine pose matrix. */
    private void drawScaledCentered(GuiGraphicsExtractor guiGraphics, String text, int centerX, int y, float scale, int color) {
        Minecraft client = Minecraft.getInstance();
        int textWidth = client.font.width(text);
        // Centring uses the scaled width. Example: text 100 wide at scale 0.75 covers 75 pixels,
        // so it starts 37.5 to the left of centerX.
        float left = centerX - (textWidth * scale) / 2F;

        guiGraphics.pose().pushMatrix();
        guiGraphics.pose().translate(left, y);
        guiGraphics.pose().scale(scale, scale);
        guiGraphics.text(client.font, text, 0, 0, color, true);
        guiGraphics.pose().popMatrix();
    }

    /** 1500 -> "1.5K", 2000000 -> "2.0M", 500 -> "500" - just for on-screen amounts, not precise. */
    static String formatCompact(double value) {
        // One decimal with a unit letter: 1500 gives "1.5K", 2,000,000 gives "2.0M", 500 gives
        // "500". Values below 1,000, including every negative total, fall through to formatAmount,
        // so -2500 is printed as "-2500".
        if (value >= 1_000_000_000) return String.format("%.1fB", value / 1_000_000_000);
        if (value >= 1_000_000) return String.format("%.1fM", value / 1_000_000);
        if (value >= 1_000) return String.format("%.1fK", value / 1_000);
        return formatAmount(value);
    }

    // ------------------------------------------------------------------
    // Lever -> queue advance
    // ------------------------------------------------------------------

    private void registerLever() {
        // Every branch returns PASS, so this only watches: the lever still toggles and the note
        // block still plays as usual. Only client-side, main-hand clicks count, and nothing counts
        // while the skip is paused.
        UseBlockCallback.EVENT.register((player, level, hand, hitResult) -> {
            if (!level.isClientSide()) return InteractionResult.PASS;
            if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
            if (config.leverPaused) return InteractionResult.PASS;

            BlockPos pos = hitResult.getBlockPos();
            boolean isLever = level.getBlockState(pos).getBlock() instanceof LeverBlock;
            boolean isNoteBlock = level.getBlockState(pos).getBlock() instanceof NoteBlock;
            if (!isLever && !isNoteBlock) return InteractionResult.PASS;

            // If the user bound a specific lever with /dq setlever, ignore any others.
            if (config.restrictLever) {
                // With a bound position only an exact coordinate match counts; the block there
                // must still be a lever or note block for anything to happen.
                boolean matches = pos.getX() == config.leverX
                        && pos.getY() == config.leverY
                        && pos.getZ() == config.leverZ;
                if (!matches) return InteractionResult.PASS;
            }

            if (isNoteBlock) {
                // Note blocks advance one-at-a-time, no flick counting.
                advanceQueue();
            } else { // Flick counting only applies to levers
                // Levers go through the flick counter, while a note block advances at once and
                // leaves the lever counter unchanged.
                registerFlick();
            }
            return InteractionResult.PASS;
        });
    }

    private void registerKeybindTick() {
        // Runs at the end of each client tick. Both loops drain every queued press, so two quick
        // presses in one tick toggle twice or advance twice.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            while (TOGGLE_LEVER_SKIP_KEY.consumeClick()) {
                config.leverPaused = !config.leverPaused;
                config.save();
                if (client.player != null) {
                    client.player.sendSystemMessage(Component.literal(
                            "[DonutQueue] Lever skip " + (config.leverPaused ? "PAUSED" : "resumed")
                    ));
                }
            }
            while (SKIP_NEXT_KEY.consumeClick()) {
                flickCount = 0;
                advanceQueue();
            }
        });
    }

    /**
     * Counts a lever flick toward advancing the queue. The queue advances once
     * config.flicksRequired flicks (at least 1) have been counted; until then the player is told
     * how many more flicks are needed.
     */
    private void registerFlick() {
        // Example with config.flicksRequired 3: the first flick reports "2 more flicks", the
        // second "1 more flick", and the third resets the count and advances. A setting of 0 or
        // less is treated as 1.
        Minecraft client = Minecraft.getInstance();

        flickCount++;
        int needed = Math.max(1, config.flicksRequired);
        if (flickCount < needed) {
            if (client.player != null) {
                int left = needed - flickCount;
                client.player.sendSystemMessage(Component.literal(
                        "[DonutQueue] " + left + " more flick" + (left == 1 ? "" : "s") + " to advance."
                ));
            }
            return;
        }

        flickCount = 0;
        advanceQueue();
    }

    /**
     * The queue is polled before the player null check, so an advance with no player present still
     * removes the front entry, just without a chat message.
     */
    public static void advanceQueue() {
        Minecraft client = Minecraft.getInstance();
        QueueEntry served = queue.pollNext();
        // Read after the poll, so this is the player who is now first.
        QueueEntry next = queue.peekNext();

        if (client.player == null) return;
        if (served == null) {
            client.player.sendSystemMessage(Component.literal("[DonutQueue] The queue is already empty."));
            return;
        }
        String msg = "[DonutQueue] Served " + served.playerName + " ($" + served.amount + "). " +
                (next != null ? "Now first: " + next.playerName : "Queue is now empty.");
        client.player.sendSystemMessage(Component.literal(msg));
    }

    // ------------------------------------------------------------------
    // Client commands
    // ------------------------------------------------------------------

    private void registerCommands() {
        // Registers the /dq, /queue, /start_bal and /bidding trees. Each handler returns 1 for
        // success and reports its outcome through feedback, which adds the [DonutQueue] prefix.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            dispatcher.register(
                    ClientCommands.literal("dq")
                            // /dq add <player> <amount>   - manual add
                            .then(ClientCommands.literal("add")
                                    .then(ClientCommands.argument("player", StringArgumentType.word())
                                            .then(ClientCommands.argument("amount", StringArgumentType.word())
                                                    .executes(ctx -> {
                                                        String player = StringArgumentType.getString(ctx, "player");
                                                        String amount = StringArgumentType.getString(ctx, "amount");
                                                        // A manual add stores the amount text as typed and
                                                        // skips the blacklist and minimum checks that chat
                                                        // payments go through.
                                                        queue.add(new QueueEntry(player, amount, System.currentTimeMillis()));
                                                        feedback(ctx, "Added " + player + " to the queue.");
                                                        return 1;
                                                    }))))
                            // /dq next                     - skip the lever and advance the queue manually
                            .then(ClientCommands.literal("next").executes(ctx -> {
                                // Clears partial lever flicks first, so a later lever flick starts
                                // counting from zero after a manual advance.
                                resetFlickCount();
                                advanceQueue();
                                return 1;
                            }))

                            // /dq remove <player>          - removes the player from the queue
                            .then(ClientCommands.literal("remove")
                                    .then(ClientCommands.argument("player", StringArgumentType.word())
                                            .executes(ctx -> {
                                                String player = StringArgumentType.getString(ctx, "player");
                                                // Reports whether an entry was removed; the lookup
                                                // itself belongs to QueueManager.removeByName.
                                                boolean removed = queue.removeByName(player);
                                                feedback(ctx, removed ? "Removed " + player : player + " was not in the queue.");
                                                return 1;
                                            })))

                            .then(ClientCommands.literal("clear").executes(ctx -> {
                                queue.clear();
                                feedback(ctx, "Queue cleared.");
                                return 1;
                            }))

                            .then(ClientCommands.literal("list").executes(ctx -> {
                                // Prints every entry on a single feedback line, numbered from 1 in
                                // queue order, for example "Queue: 1. A ($500)  2. B ($1k)".
                                List<QueueEntry> entries = queue.asList();
                                if (entries.isEmpty()) {
                                    feedback(ctx, "Queue is empty.");
                                } else {
                                    StringBuilder sb = new StringBuilder("Queue: ");
                                    for (int i = 0; i < entries.size(); i++) {
                                        sb.append(i + 1).append(". ")
                                                .append(entries.get(i).playerName)
                                                .append(" ($").append(entries.get(i).amount).append(")  ");
                                    }
                                    feedback(ctx, sb.toString());
                                }
                                return 1;
                            }))

                            .then(ClientCommands.literal("hud")
                                    .then(ClientCommands.literal("show").executes(ctx -> {
                                        config.hudEnabled = true;
                                        config.save();
                                        feedback(ctx, "HUD shown.");
                                        return 1;
                                    }))
                                    .then(ClientCommands.literal("hide").executes(ctx -> {
                                        config.hudEnabled = false;
                                        config.save();
                                        feedback(ctx, "HUD hidden.");
                                        return 1;
                                    }))
                                    .then(ClientCommands.argument("x", IntegerArgumentType.integer())
                                            .then(ClientCommands.argument("y", IntegerArgumentType.integer())
                                                    .executes(ctx -> {
                                                        // Sets the queue box's top-left corner in GUI-scaled
                                                        // pixels. Negative values are accepted, and no
                                                        // bounds are checked.
                                                        config.hudX = IntegerArgumentType.getInteger(ctx, "x");
                                                        config.hudY = IntegerArgumentType.getInteger(ctx, "y");
                                                        config.save();
                                                        feedback(ctx, "HUD moved.");
                                                        return 1;
                                                    }))))

                            // Amount of lever 'flicks' needed to advance, 1 = every single flick
                            .then(ClientCommands.literal("flicks")
                                    .then(ClientCommands.argument("count", IntegerArgumentType.integer(1))
                                            .executes(ctx -> {
                                                // The argument is limited to at least 1. The new
                                                // threshold applies to the flicks already counted as
                                                // well, so lowering it ends the wait on the next
                                                // flick.
                                                config.flicksRequired = IntegerArgumentType.getInteger(ctx, "count");
                                                config.save();
                                                feedback(ctx, "Now takes " + config.flicksRequired + " flick(s) to advance.");
                                                return 1;
                                            })))

                            .then(ClientCommands.literal("setlever").executes(ctx -> {
                                // Binds whatever block the crosshair targets, of any kind. Only
                                // levers and note blocks at that position will then advance the
                                // queue.
                                Minecraft client = Minecraft.getInstance();
                                HitResult hitResult = client.hitResult;
                                if (!(hitResult instanceof BlockHitResult blockHit)) {
                                    feedback(ctx, "Look directly at a lever or note block first.");
                                    return 1;
                                }
                                BlockPos pos = blockHit.getBlockPos();
                                config.restrictLever = true;
                                config.leverX = pos.getX();
                                config.leverY = pos.getY();
                                config.leverZ = pos.getZ();
                                config.save();
                                feedback(ctx, "Bound queue advance to the block at " + pos.toShortString());
                                return 1;
                            }))

                            // Logs raw chat lines and their code points to the game log, to help adjust the payment regexes.
                             .then(ClientCommands.literal("debugchat").executes(ctx -> {
                            // This same static flag is flipped by /start_bal debugearn, so the two
                            // commands turn a single log switch on and off. It is not saved, and
                            // it starts off after each restart.
                            debugChat = !debugChat;
                            feedback(ctx, "Chat debug logging " + (debugChat
                                    ? "ON - every chat line will be echoed with its exact text."
                                    : "OFF."));
                            return 1;
                    }))

                            .then(ClientCommands.literal("unsetlever").executes(ctx -> {
                                // The stored coordinates stay in config but are no longer checked,
                                // until the next setlever overwrites them.
                                config.restrictLever = false;
                                config.save();
                                feedback(ctx, "Any lever will now advance the queue.");
                                return 1;
                            }))
            );

            // /queue holds history, the payment blacklist, the minimum and the skip pause toggle.
            dispatcher.register(
                    ClientCommands.literal("queue")
                            .then(ClientCommands.literal("history")
                                    .executes(ctx -> {
                                        // The plain "history" form shows 10 entries; an explicit
                                        // count must be between 1 and 25.
                                        showHistory(ctx, 10);
                                        return 1;
                                    })
                                    .then(ClientCommands.argument("amount", IntegerArgumentType.integer(1, 25))
                                            .executes(ctx -> {
                                                int amount = IntegerArgumentType.getInteger(ctx, "amount");
                                                showHistory(ctx, amount);
                                                return 1;
                                            })))
                            .then(ClientCommands.literal("blacklist")
                                    .then(ClientCommands.literal("add")
                                            .then(ClientCommands.argument("player", StringArgumentType.word())
                                                    .executes(ctx -> {
                                                        String player = StringArgumentType.getString(ctx, "player");
                                                        // The duplicate check ignores case, so "steve" is
                                                        // reported as present when "Steve" is listed; the
                                                        // name is stored as typed.
                                                        if (isBlacklisted(player)) {
                                                            feedback(ctx, player + " is already blacklisted.");
                                                            return 1;
                                                        }
                                                        config.blacklist.add(player);
                                                        config.save();
                                                        // Existing entries from this player are also purged;
                                                        // the message notes removal only when at least one
                                                        // entry was taken out.
                                                        int removed = queue.removeAllByName(player);
                                                        feedback(ctx, "Blacklisted " + player
                                                                + (removed > 0 ? " and removed them from the queue." : "."));
                                                        return 1;
                                                    })))
                                    .then(ClientCommands.literal("remove")
                                            .then(ClientCommands.argument("player", StringArgumentType.word())
                                                    .executes(ctx -> {
                                                        String player = StringArgumentType.getString(ctx, "player");
                                                        // Every spelling that matches ignoring case is
                                                        // removed, and the config is saved only if something
                                                        // changed.
                                                        boolean removed = config.blacklist.removeIf(n -> n.equalsIgnoreCase(player));
                                                        if (removed) config.save();
                                                        feedback(ctx, removed ? "Removed " + player + " from the blacklist." : player + " wasn't blacklisted.");
                                                        return 1;
                                                    })))
                                    .then(ClientCommands.literal("list").executes(ctx -> {
                                        if (config.blacklist.isEmpty()) {
                                            feedback(ctx, "Blacklist is empty.");
                                        } else {
                                            feedback(ctx, "Blacklisted: " + String.join(", ", config.blacklist));
                                        }
                                        return 1;
                                    }))
                                    .then(ClientCommands.literal("clear").executes(ctx -> {
                                        config.blacklist.clear();
                                        config.save();
                                        feedback(ctx, "Blacklist cleared.");
                                        return 1;
                                    })))
                            .then(ClientCommands.literal("minimum")
                                    .executes(ctx -> {
                                        feedback(ctx, config.minimumAmount > 0
                                                ? "Current minimum: $" + formatAmount(config.minimumAmount)
                                                : "No minimum set - all payments are added.");
                                        return 1;
                                    })
                                    .then(ClientCommands.argument("amount", StringArgumentType.word())
                                            .executes(ctx -> {
                                                String raw = StringArgumentType.getString(ctx, "amount");

                                                // Accepts the same k/m/b and comma forms as
                                                // payments. Text that parses to 0 or less, such as
                                                // "0" or "abc", clears the minimum instead of
                                                // failing.
                                                double parsed = parseAmount(raw);
                                                config.minimumAmount = parsed;
                                                config.save();
                                                feedback(ctx, parsed > 0
                                                        ? "Minimum payment set to $" + formatAmount(parsed)
                                                        : "Minimum cleared - all payments are added.");
                                                return 1;
                                            })))
                            // Toggles pausing the lever/note block skip
                            .then(ClientCommands.literal("disable").executes(ctx -> {
                                // Toggles the same flag as the keybind, and it only affects lever
                                // and note block clicks; /dq next and the skip key still advance
                                // the queue.
                                config.leverPaused = !config.leverPaused;
                                config.save();
                                feedback(ctx, "Lever/note block skip " + (config.leverPaused ? "PAUSED" : "resumed") + ".");
                                return 1;
                            }))
            );

            dispatcher.register(
                    ClientCommands.literal("start_bal")
                            .then(ClientCommands.literal("goal")
                                    .then(ClientCommands.literal("set")
                                            .then(ClientCommands.argument("amount", StringArgumentType.word())
                                                    .executes(ctx -> {
                                                        // A goal that parses to 0 or less is refused with a
                                                        // usage hint; for example "500m" sets 500,000,000.
                                                        double goal = parseAmount(StringArgumentType.getString(ctx, "amount"));
                                                        if (goal <= 0) {
                                                            feedback(ctx, "Give a valid goal amount, e.g. /start_bal goal set 500m");
                                                            return 1;
                                                        }
                                                        // Switches to goal mode: the count restarts from 0,
                                                        // the completion notice is re-armed, and tracking
                                                        // and any pending capture are switched off. Earn and
                                                        // spend lines keep counting because goalAmount is
                                                        // positive.
                                                        config.goalAmount = goal;
                                                        config.earnedTotal = 0;
                                                        config.goalReachedNotified = false;
                                                        config.trackingEnabled = false;
                                                        config.awaitingBalCapture = false;
                                                        config.save();
                                                        feedback(ctx, "Goal set to $" + formatAmount(goal)
                                                                + ". Tracking starts now - sell/earn messages count up, purchases count down. The ring will show % toward this goal.");
                                                        return 1;
                                                    })))
                                    .then(ClientCommands.literal("clear").executes(ctx -> {
                                        // Resets every goal and tracking field, including
                                        // hasStartingBalance, so handleEarnSpend stops counting
                                        // and the box goes back to its text-only prompt.
                                        config.goalAmount = 0;
                                        config.earnedTotal = 0;
                                        config.goalReachedNotified = false;
                                        config.trackingEnabled = false;
                                        config.awaitingBalCapture = false;
                                        config.hasStartingBalance = false;
                                        config.save();
                                        feedback(ctx, "Goal cleared.");
                                        return 1;
                                    }))
                                    .then(ClientCommands.literal("check").executes(ctx -> {
                                        // Reports in the same priority order as the box: goal
                                        // first, then a pending capture, then plain tracking.
                                        if (config.goalAmount > 0) {
                                            feedback(ctx, "Earned so far: $" + formatCompact(config.earnedTotal)
                                                    + " / $" + formatCompact(config.goalAmount));
                                        } else if (config.awaitingBalCapture) {
                                            feedback(ctx, "Still waiting on your /bal response to capture a starting balance.");
                                        } else if (config.trackingEnabled) {
                                            feedback(ctx, "Tracking: $" + formatCompact(config.earnedTotal)
                                                    + (config.hasStartingBalance
                                                    ? " (started from $" + formatCompact(config.startingBalance) + ")"
                                                    : ""));
                                        } else {
                                            feedback(ctx, "No goal set yet. Use /start_bal goal set <amount> or /start_bal track");
                                        }
                                        return 1;
                                    }))
                            .then(ClientCommands.literal("debugearn").executes(ctx -> {
                            // Flips the same debugChat flag as /dq debugchat, so running one
                            // command after the other turns logging back off.
                            debugChat = !debugChat;
                            feedback(ctx, "Earn/spend chat debug " + (debugChat ? "ON" : "OFF")
                                    + " - reuses the same debug log as /dq debugchat, check logs/latest.log");
                            return 1;
                    })))
                            .then(ClientCommands.literal("track").executes(ctx -> {
                                // No goal, just count up sells/earns and down on purchases, starting from wherever a /bal lands.
                                config.goalAmount = 0;
                                // Puts the mode into waiting: the goal, earnings and old starting
                                // balance are cleared and a capture is armed. handleBalCapture
                                // turns tracking on once the next /bal reply matches a bal
                                // pattern.
                                config.earnedTotal = 0;
                                config.goalReachedNotified = false;
                                config.trackingEnabled = false;
                                config.hasStartingBalance = false;
                                config.awaitingBalCapture = true;
                                config.save();
                                feedback(ctx, "Run /bal now - I'll grab the number from the response as your starting balance, then track earn/spend messages from there (can go negative). Use /start_bal goal clear to stop.");
                                return 1;
                            }))
            );

            // Bidding - the highest payment before the timer runs out wins.
            dispatcher.register(
                    ClientCommands.literal("bidding")
                            .then(ClientCommands.literal("start")
                                    .then(ClientCommands.argument("time", StringArgumentType.word())
                                            .executes(ctx -> {
                                                // Accepts "60", "5m" or "1h". Example: "5m" becomes
                                                // 300 seconds, a duration of 300,000 ms, and an end
                                                // time five minutes from now.
                                                long seconds = parseDurationSeconds(StringArgumentType.getString(ctx, "time"));
                                                if (seconds <= 0) {
                                                    feedback(ctx, "Give a valid time, e.g. /bidding start 60, /bidding start 5m, /bidding start 1h");
                                                    return 1;
                                                }
                                                // A new start discards any earlier leader and
                                                // finished state, and it shows the box so the
                                                // countdown appears even if the box was hidden.
                                                config.biddingActive = true;
                                                config.biddingFinished = false;
                                                config.biddingTotalDurationMillis = seconds * 1000L;
                                                config.biddingEndTimeMillis = System.currentTimeMillis() + config.biddingTotalDurationMillis;
                                                config.biddingLeaderName = null;
                                                config.biddingLeaderAmount = 0;
                                                config.biddingBoxEnabled = true;
                                                config.save();
                                                feedback(ctx, "Bidding started for " + seconds + " seconds. Whoever pays the most wins.");
                                                return 1;
                                            })))
                            .then(ClientCommands.literal("stop").executes(ctx -> {
                                // Unlike natural expiry, stopping also clears the finished flag
                                // and the leader, so the box shows the idle "No bidding running"
                                // layout.
                                config.biddingActive = false;
                                config.biddingFinished = false;
                                config.biddingLeaderName = null;
                                config.biddingLeaderAmount = 0;
                                config.save();
                                feedback(ctx, "Bidding stopped and reset.");
                                return 1;
                            }))
                            .then(ClientCommands.literal("show").executes(ctx -> {
                                config.biddingBoxEnabled = true;
                                config.save();
                                feedback(ctx, "Bidding box shown.");
                                return 1;
                            }))
                            .then(ClientCommands.literal("hide").executes(ctx -> {
                                config.biddingBoxEnabled = false;
                                config.save();
                                feedback(ctx, "Bidding box hidden.");
                                return 1;
                            }))
                            .then(ClientCommands.literal("blacklist")
                                    .then(ClientCommands.literal("add")
                                            .then(ClientCommands.argument("player", StringArgumentType.word())
                                                    .executes(ctx -> {
                                                        String player = StringArgumentType.getString(ctx, "player");
                                                        // A name already present in any case is not added
                                                        // again, but the success message is still shown.
                                                        if (config.biddingBlacklist.stream().noneMatch(n -> n.equalsIgnoreCase(player))) {
                                                            config.biddingBlacklist.add(player);
                                                            config.save();
                                                        }
                                                        feedback(ctx, "Blacklisted " + player + " from bidding.");
                                                        return 1;
                                                    })))
                                    .then(ClientCommands.literal("remove")
                                            .then(ClientCommands.argument("player", StringArgumentType.word())
                                                    .executes(ctx -> {
                                                        String player = StringArgumentType.getString(ctx, "player");
                                                        // Removes every entry that matches ignoring case,
                                                        // and saves only if one was found.
                                                        boolean removed = config.biddingBlacklist.removeIf(n -> n.equalsIgnoreCase(player));
                                                        if (removed) config.save();
                                                        feedback(ctx, removed ? "Removed " + player + " from bidding blacklist." : player + " wasn't blacklisted.");
                                                        return 1;
                                                    })))
                                    .then(ClientCommands.literal("list").executes(ctx -> {
                                        feedback(ctx, config.biddingBlacklist.isEmpty()
                                                ? "Bidding blacklist is empty."
                                                : "Bidding blacklist: " + String.join(", ", config.biddingBlacklist));
                                        return 1;
                                    }))
                                    .then(ClientCommands.literal("clear").executes(ctx -> {
                                        config.biddingBlacklist.clear();
                                        config.save();
                                        feedback(ctx, "Bidding blacklist cleared.");
                                        return 1;
                                    })))
            );
        });
    }

    /**
     * Prints a header followed by one numbered line per entry, in the order
     * QueueManager.getHistory returns them. The header uses the real count, so asking for 10 with
     * 3 served prints "Last 3 served".
     */
    private static void showHistory(CommandContext<FabricClientCommandSource> ctx, int amount) {
        List<QueueEntry> history = queue.getHistory(amount);
        if (history.isEmpty()) {
            feedback(ctx, "No one has been served yet.");
            return;
        }
        feedback(ctx, "Last " + history.size() + " served (newest first):");
        for (int i = 0; i < history.size(); i++) {
            QueueEntry e = history.get(i);
            ctx.getSource().sendFeedback(Component.literal((i + 1) + ". " + e.playerName + " - $" + e.amount));
        }
    }

    // Small helper to reset the flick counter when we advance via command.
    private void resetFlickCount() {
        // Used by /dq next so that a manual advance does not leave partial lever flicks counted
        // toward the next advance.
        flickCount = 0;
    }

    /**
     * Messages go to the command source as client-side feedback, each prefixed with the mod tag.
     */
    private static void feedback(CommandContext<FabricClientCommandSource> ctx, String msg) {
        ctx.getSource().sendFeedback(Component.literal("[DonutQueue] " + msg));
    }
}
