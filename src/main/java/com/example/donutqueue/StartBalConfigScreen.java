/*
 * Settings screen for the starting-balance box and the money goal, which edits the shared config
 * in place. Each button changes a few related fields and saves right away, so closing only returns
 * to the parent. The set-goal, clear and /bal-capture actions each reset earnedTotal and the
 * goal-reached flag together, so earlier progress doesn't carry over. Results are reported through
 * statusLine, which is drawn below the buttons.
 */
package com.example.donutqueue;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Goal/tracking setup for the starting bal box.
 */
public class StartBalConfigScreen extends Screen {

    private final Screen parent;
    private EditBox goalBox;
    private EditBox colorBox;
    /**
     * While this is empty, no status text is drawn.
     */
    private String statusLine = "";

    public StartBalConfigScreen(Screen parent) {
        super(Component.literal("Starting Bal"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        ModConfig config = DonutQueueClient.config;
        int centerX = width / 2;
        // Rows step by rowHeight, with 14 extra wherever a label sits above a field. Traced
        // through: the Move button is at 34, the toggle at 58, the color field at 96, the goal
        // field at 134, Clear/Check at 158, Track at 182, and Done at 226 or height - 28,
        // whichever is larger.
        int y = 34;
        int rowHeight = 24;

        // Passes lambdas over the startBalBox fields and this screen as the parent, so Done on the
        // move screen comes back here.
        addRenderableWidget(Button.builder(Component.literal("Move Starting Bal Box"),
                        b -> minecraft.gui.setScreen(new MovableBoxScreen(this, "Move Starting Bal Box",
                                DonutQueueClient.STARTBAL_BOX_WIDTH, DonutQueueClient.STARTBAL_BOX_HEIGHT,
                                "Starting Bal", config.startBalBoxColor,
                                () -> config.startBalBoxX, () -> config.startBalBoxY,
                                v -> config.startBalBoxX = v, v -> config.startBalBoxY = v)))
                .bounds(centerX - 100, y, 200, 20).build());
        y += rowHeight;
        addRenderableWidget(Button.builder(boxLabel(), b -> {
                    config.startBalBoxEnabled = !config.startBalBoxEnabled;
                    config.save();
                    b.setMessage(boxLabel());
                })
                .bounds(centerX - 100, y, 200, 20).build());

        y += rowHeight + 14; // extra gap for the label above the color field
        colorBox = new EditBox(font, centerX - 100, y, 150, 20, Component.literal("Hex color"));
        colorBox.setMaxLength(8);
        // Masking off the top byte leaves six hex digits: the default 0xFF33CC66 shows as 33CC66.
        colorBox.setValue(String.format("%06X", config.startBalBoxColor & 0xFFFFFF));
        addRenderableWidget(colorBox);
        addRenderableWidget(Button.builder(Component.literal("Set"), b -> {
                    Integer parsed = DonutQueueConfigScreen.parseHexColor(colorBox.getValue());
                    // A null parse leaves the color unchanged and shows no message, while the
                    // field keeps the rejected text.
                    if (parsed != null) {
                        config.startBalBoxColor = parsed;
                        config.save();
                    }
                })
                .bounds(centerX + 55, y, 45, 20).build());

        y += rowHeight + 14;
        goalBox = new EditBox(font, centerX - 100, y, 150, 20, Component.literal("Goal amount"));
        goalBox.setMaxLength(20);
        // A zero goal means none is set, so the field stays empty instead of showing 0.
        if (config.goalAmount > 0) goalBox.setValue(DonutQueueClient.formatAmount(config.goalAmount));
        addRenderableWidget(goalBox);
        addRenderableWidget(Button.builder(Component.literal("Set Goal"), b -> setGoal())
                .bounds(centerX + 55, y, 100, 20).build());

        y += rowHeight;
        addRenderableWidget(Button.builder(Component.literal("Clear Goal"), b -> clearGoal())
                .bounds(centerX - 100, y, 95, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Check Now"), b -> checkNow())
                .bounds(centerX + 5, y, 95, 20).build());
        y += rowHeight;
        addRenderableWidget(Button.builder(Component.literal("Track (capture starting bal from /bal)"),
                        b -> trackViaBal())
                .bounds(centerX - 100, y, 200, 20).build());

        y += rowHeight + 20; // extra gap before Done
        addRenderableWidget(Button.builder(Component.literal("Done"), b -> onClose())
                .bounds(centerX - 100, Math.max(y, height - 28), 200, 20).build());
    }

    private void setGoal() {
        ModConfig config = DonutQueueClient.config;
        double goal = DonutQueueClient.parseAmount(goalBox.getValue());
        // Zero and negative results are rejected, so a goal can never be set to 0, the "no goal"
        // value.
        if (goal <= 0) {
            statusLine = "Type a valid goal amount first (e.g. 500m).";
            return;
        }
        config.goalAmount = goal;
        // Setting a goal restarts the earned count from zero and leaves trackingEnabled as it was.
        config.earnedTotal = 0;
        config.goalReachedNotified = false;
        config.save();
        statusLine = "Goal set! Tracking starts now - sell/earn messages count up, purchases count down.";
    }

    private void clearGoal() {
        ModConfig config = DonutQueueClient.config;
        config.goalAmount = 0;
        config.earnedTotal = 0;
        config.goalReachedNotified = false;
        // Unlike setGoal, this also stops tracking, but it leaves any captured starting balance
        // and any pending capture in place.
        config.trackingEnabled = false;
        config.save();
        statusLine = "Goal cleared.";
    }

    private void checkNow() {
        ModConfig config = DonutQueueClient.config;
        // The checks run in priority order: an active goal wins over a pending capture, which wins
        // over plain tracking.
        if (config.goalAmount > 0) {
            statusLine = "Earned so far: $" + DonutQueueClient.formatAmount(config.earnedTotal)
                    + " / $" + DonutQueueClient.formatAmount(config.goalAmount);
        } else if (config.awaitingBalCapture) {
            statusLine = "Waiting on your /bal response to capture a starting balance...";
        } else if (config.trackingEnabled) {
            statusLine = "Tracking: $" + DonutQueueClient.formatAmount(config.earnedTotal)
                    + (config.hasStartingBalance ? " (started from $" + DonutQueueClient.formatAmount(config.startingBalance) + ")" : "");
        } else {
            statusLine = "No goal set yet.";
        }
    }

    private void trackViaBal() {
        ModConfig config = DonutQueueClient.config;
        config.goalAmount = 0;
        config.earnedTotal = 0;
        config.goalReachedNotified = false;
        config.trackingEnabled = false;
        config.hasStartingBalance = false;
        // Because awaitingBalCapture is transient, the saved file keeps these resets but not the
        // waiting state, so a restart before /bal cancels the capture.
        config.awaitingBalCapture = true;
        config.save();
        statusLine = "Now run /bal in chat - I'll grab the number from the response as your starting balance.";
    }

    private Component boxLabel() {
        return Component.literal("Starting Bal Box: " + (DonutQueueClient.config.startBalBoxEnabled ? "Shown" : "Hidden"));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        drawCentered(guiGraphics, "Starting Bal - Settings", 12, 0xFFFFFFFF);
        // Each label is drawn 12 pixels above its field, inside the 14-pixel gap left for it in
        // init.
        guiGraphics.text(font, "Set Starting Bal box color (hex, e.g. 33CC66)", width / 2 - 100, colorBox.getY() - 12, 0xFF66CCFF, true);
        guiGraphics.text(font, "What's your goal?", width / 2 - 100, goalBox.getY() - 12, 0xFF66CCFF, true);
        if (!statusLine.isEmpty()) {
            // Placing the status 72 below the goal field puts it at y 206 in the traced layout.
            // That is between the bottom of the Track button at 202 and Done at 226 or lower.
            guiGraphics.text(font, statusLine, width / 2 - 100, goalBox.getY() + 72, 0xFFAAAAAA, true);
        }
    }

    private void drawCentered(GuiGraphicsExtractor guiGraphics, String text, int y, int color) {
        int textWidth = font.width(text);
        guiGraphics.text(font, text, (width - textWidth) / 2, y, color, true);
    }

    @Override
    public void onClose() {
        // No save is needed here because each button already saved its own change. Text typed into
        // the fields without pressing Set or Set Goal is dropped.
        minecraft.gui.setScreen(parent);
    }
}
