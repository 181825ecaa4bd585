/*
 * Provides the settings screen for the bidding box, where the box can be moved, shown or hidden
 * and recoloured, and player names can be added to or removed from the bidding blacklist. Every
 * button writes straight into the shared DonutQueueClient.config and calls save() at once. Adding
 * or removing a name clears all widgets and runs init() again, so the list rows always match the
 * stored list. extractRenderState then draws the labels and notes at positions taken from the
 * widgets and fields that init() set.
 */
package com.example.donutqueue;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Settings for the bidding box (position, visibility, color) and the bidding blacklist.
 * A round is started with {@code /bidding start <time>}.
 */
public class BiddingConfigScreen extends Screen {
    /**
     * Only this many blacklist rows get remove buttons; any further names are counted in a note
     * under the list.
     */
    private static final int MAX_BLACKLIST_ROWS_SHOWN = 6;

    /**
     * Shown again by onClose, so Done or closing returns to the screen that opened this one.
     */
    private final Screen parent;

    private EditBox blacklistBox;
    private EditBox colorBox;
    /**
     * Top of the blacklist rows, kept so extractRenderState can draw the empty-list text or the
     * overflow note in the right place.
     */
    private int blacklistListY;

    public BiddingConfigScreen(Screen parent) {
        super(Component.literal("Bidding"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        ModConfig config = DonutQueueClient.config;
        int centerX = this.width / 2;
        int y = 34;
        int rowHeight = 24;

        // The box screen gets getter and setter lambdas, so it reads and writes biddingBoxX and
        // biddingBoxY in the config itself. The colour is the value at the moment of the click.
        this.addRenderableWidget(Button.builder(Component.literal("Move Bidding Box"),
                b -> this.minecraft.gui.setScreen(new MovableBoxScreen(this, "Move Bidding Box",
                        270, 70,
                        "Bidding",
                        config.biddingBoxColor,
                        () -> config.biddingBoxX, () -> config.biddingBoxY,
                        v -> config.biddingBoxX = v,
                        v -> config.biddingBoxY = v)))
                .bounds(centerX - 100, y, 200, 20).build());
        y += rowHeight;

        this.addRenderableWidget(Button.builder(boxLabel(), b -> {
            config.biddingBoxEnabled = !config.biddingBoxEnabled;
            config.save();
            b.setMessage(boxLabel());
        }).bounds(centerX - 100, y, 200, 20).build());
        // The extra 14 leaves room for the label that extractRenderState draws 12 pixels above the
        // colour box.
        y += rowHeight + 14;

        // Bidding-box color picker.
        this.colorBox = new EditBox(this.font, centerX - 100, y, 150, 20, Component.literal("Hex color"));
        this.colorBox.setMaxLength(8);
        // Only the RGB part is shown, so a colour of 0xFFFFAA33 becomes "FFAA33".
        this.colorBox.setValue(String.format("%06X", config.biddingBoxColor & 0xFFFFFF));
        this.addRenderableWidget(this.colorBox);
        this.addRenderableWidget(Button.builder(Component.literal("Set"), b -> {
            Integer parsed = DonutQueueConfigScreen.parseHexColor(this.colorBox.getValue());
            // Input that does not parse leaves the stored colour as it was.
            if (parsed != null) {
                config.biddingBoxColor = parsed;
                config.save();
            }
        }).bounds(centerX + 55, y, 45, 20).build());
        y += rowHeight + 14;

        this.blacklistBox = new EditBox(this.font, centerX - 100, y, 150, 20, Component.literal("Player name"));
        this.addRenderableWidget(this.blacklistBox);
        this.addRenderableWidget(Button.builder(Component.literal("Add"), b -> {
            String newName = this.blacklistBox.getValue().trim();
            // The duplicate check ignores case, so "Steve" is not added when "steve" is already
            // listed.
            if (!newName.isEmpty() && config.biddingBlacklist.stream().noneMatch(n -> n.equalsIgnoreCase(newName))) {
                config.biddingBlacklist.add(newName);
                config.save();
                this.blacklistBox.setValue("");
                // The widgets are rebuilt from the config, so the new name gets its row. The
                // colour box is also refilled from the saved colour.
                this.clearWidgets();
                this.init();
            }
        }).bounds(centerX + 55, y, 45, 20).build());
        y += rowHeight + 4;
        this.blacklistListY = y;

        int shown = Math.min(config.biddingBlacklist.size(), MAX_BLACKLIST_ROWS_SHOWN);
        for (int i = 0; i < shown; i++) {
            String name = config.biddingBlacklist.get(i);
            this.addRenderableWidget(Button.builder(Component.literal(name + "  (click to remove)"), b -> {
                // removeIf drops every entry that matches the name in any case, not only the
                // clicked one.
                config.biddingBlacklist.removeIf(n -> n.equalsIgnoreCase(name));
                config.save();
                this.clearWidgets();
                this.init();
            }).bounds(centerX - 100, y, 200, 16).build());
            y += 18;
        }
        // Leaves space for the "+N more" note, so the Done button does not cover it.
        if (config.biddingBlacklist.size() > shown) {
            y += 12;
        }

        y += 10;
        // The Done button stays 28 pixels above the bottom edge unless the list pushes it further
        // down.
        this.addRenderableWidget(Button.builder(Component.literal("Done"), b -> this.onClose())
                .bounds(centerX - 100, Math.max(y, this.height - 28), 200, 20).build());
    }

    private Component boxLabel() {
        return Component.literal("Bidding Box: " + (DonutQueueClient.config.biddingBoxEnabled ? "Shown" : "Hidden"));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        this.drawCentered(guiGraphics, "Bidding - Settings", 12, 0xFFFFFFFF);

        guiGraphics.text(this.font, "Set Bidding box color (hex, e.g. FFAA33)", this.width / 2 - 100, this.colorBox.getY() - 12, 0xFF66CCFF, true);
        guiGraphics.text(this.font, "Who should be ignored for bidding?", this.width / 2 - 100, this.blacklistBox.getY() - 12, 0xFF66CCFF, true);
        ModConfig config = DonutQueueClient.config;
        if (config.biddingBlacklist.isEmpty()) {
            guiGraphics.text(this.font, "Nobody is blacklisted yet", this.width / 2 - 100, this.blacklistListY, 0xFFAAAAAA, true);
        } else if (config.biddingBlacklist.size() > MAX_BLACKLIST_ROWS_SHOWN) {
            int extra = config.biddingBlacklist.size() - MAX_BLACKLIST_ROWS_SHOWN;
            // Matches the row step of 18 used in init, so the note sits where a seventh row would
            // go.
            int noteY = this.blacklistListY + MAX_BLACKLIST_ROWS_SHOWN * 18;
            guiGraphics.text(this.font, "+" + extra + " more (remove some to see them)",
                    this.width / 2 - 100, noteY, 0xFF888888, true);
        }

        guiGraphics.text(this.font, "Start a round with: /bidding start <time>  (e.g. 60, 5m, 1h)", this.width / 2 - 100, 22, 0xFFAAAAAA, true);
    }

    private void drawCentered(GuiGraphicsExtractor guiGraphics, String text, int y, int color) {
        int textWidth = this.font.width(text);
        guiGraphics.text(this.font, text, (this.width - textWidth) / 2, y, color, true);
    }

    @Override
    public void onClose() {
        this.minecraft.gui.setScreen(this.parent);
    }
}
