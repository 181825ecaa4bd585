/*
 * Provides the Anti Gamble Skip settings screen, where the HUD box is moved, toggled and
 * recoloured, lever skip is paused, the minimum amount is set, and the player blacklist is edited.
 * Each control writes into the shared DonutQueueClient.config and saves it at once. Adding a
 * blacklisted name also passes that name to DonutQueueClient.queue.removeAllByName. Adding or
 * removing a name clears all widgets and runs init() again to rebuild the list rows. The static
 * parseHexColor is also used by the other settings screens to read their colour boxes.
 */
package com.example.donutqueue;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Anti Gamble Skip settings: HUD box position, visibility and color, lever skip pause,
 * the minimum-amount filter and the player blacklist.
 */
public class DonutQueueConfigScreen extends Screen {
    /**
     * Caps the number of blacklist rows that get remove buttons; extractRenderState reports how
     * many names are hidden.
     */
    private static final int MAX_BLACKLIST_ROWS_SHOWN = 6;

    private final Screen parent;

    private EditBox minimumBox;
    private EditBox blacklistBox;
    private EditBox colorBox;
    /**
     * Set by init to the top of the blacklist rows and read when drawing the empty or overflow
     * text.
     */
    private int blacklistListY;

    public DonutQueueConfigScreen(Screen parent) {
        super(Component.literal("Anti Gamble Skip"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        ModConfig config = DonutQueueClient.config;
        int centerX = this.width / 2;
        int y = 34;
        int rowHeight = 24;

        // The getter and setter lambdas let the box screen change hudX and hudY in the config
        // directly. The colour passed is read when the button is clicked.
        this.addRenderableWidget(Button.builder(Component.literal("Move HUD Box"),
                b -> this.minecraft.gui.setScreen(new MovableBoxScreen(this, "Move HUD Box",
                        190, 48,
                        "Donut Queue",
                        config.queueBoxColor,
                        () -> config.hudX, () -> config.hudY,
                        v -> config.hudX = v,
                        v -> config.hudY = v)))
                .bounds(centerX - 100, y, 200, 20).build());
        y += rowHeight;

        // The label is built again after each toggle, so the button always shows the saved state.
        this.addRenderableWidget(Button.builder(hudLabel(), b -> {
            config.hudEnabled = !config.hudEnabled;
            config.save();
            b.setMessage(hudLabel());
        }).bounds(centerX - 100, y, 200, 20).build());
        y += rowHeight;

        this.addRenderableWidget(Button.builder(leverPauseLabel(), b -> {
            config.leverPaused = !config.leverPaused;
            config.save();
            b.setMessage(leverPauseLabel());
        }).bounds(centerX - 100, y, 200, 20).build());
        // Each editable row adds 14 pixels to fit the label drawn 12 pixels above its box.
        y += rowHeight + 14;

        // Custom HUD-box color (hex).
        this.colorBox = new EditBox(this.font, centerX - 100, y, 150, 20, Component.literal("Hex color"));
        this.colorBox.setMaxLength(8);
        // Only the low 24 bits are shown, so 0xFF3399FF appears as "3399FF".
        this.colorBox.setValue(String.format("%06X", config.queueBoxColor & 0xFFFFFF));
        this.addRenderableWidget(this.colorBox);
        this.addRenderableWidget(Button.builder(Component.literal("Set"), b -> {
            Integer parsed = parseHexColor(this.colorBox.getValue());
            // A null result from parseHexColor means the input was not six hex digits, and the
            // stored colour is kept.
            if (parsed != null) {
                config.queueBoxColor = parsed;
                config.save();
            }
        }).bounds(centerX + 55, y, 45, 20).build());
        y += rowHeight + 14;

        this.minimumBox = new EditBox(this.font, centerX - 100, y, 150, 20, Component.literal("Minimum amount"));
        this.minimumBox.setMaxLength(20);
        // A zero or negative minimum leaves the box empty.
        if (config.minimumAmount > 0.0) {
            this.minimumBox.setValue(DonutQueueClient.formatAmount(config.minimumAmount));
        }
        this.addRenderableWidget(this.minimumBox);
        this.addRenderableWidget(Button.builder(Component.literal("Set"), b -> {
            // Whatever parseAmount returns is stored and saved, with no check here.
            config.minimumAmount = DonutQueueClient.parseAmount(this.minimumBox.getValue());
            config.save();
        }).bounds(centerX + 55, y, 45, 20).build());
        y += rowHeight + 14;

        this.blacklistBox = new EditBox(this.font, centerX - 100, y, 150, 20, Component.literal("Player name"));
        this.addRenderableWidget(this.blacklistBox);
        this.addRenderableWidget(Button.builder(Component.literal("Add"), b -> {
            String newName = this.blacklistBox.getValue().trim();
            // Names are trimmed, blank input is ignored, and the duplicate check ignores case.
            if (!newName.isEmpty() && config.blacklist.stream().noneMatch(n -> n.equalsIgnoreCase(newName))) {
                config.blacklist.add(newName);
                config.save();
                // The new name is also passed to the queue's removeAllByName.
                DonutQueueClient.queue.removeAllByName(newName);
                this.blacklistBox.setValue("");
                // The whole screen is rebuilt from the config. The colour and minimum boxes go
                // back to their saved values.
                this.clearWidgets();
                this.init();
            }
        }).bounds(centerX + 55, y, 45, 20).build());
        y += rowHeight + 4;
        this.blacklistListY = y;

        // With a blacklist of 9 names, only the first 6 get rows. The other 3 can only be removed
        // after earlier names are removed.
        int shown = Math.min(config.blacklist.size(), MAX_BLACKLIST_ROWS_SHOWN);
        for (int i = 0; i < shown; i++) {
            String name = config.blacklist.get(i);
            this.addRenderableWidget(Button.builder(Component.literal(name + "  (click to remove)"), b -> {
                // Removes every entry equal to the clicked name, ignoring case.
                config.blacklist.removeIf(n -> n.equalsIgnoreCase(name));
                config.save();
                this.clearWidgets();
                this.init();
            }).bounds(centerX - 100, y, 200, 16).build());
            y += 18;
        }
        // Reserves 12 pixels for the overflow note.
        if (config.blacklist.size() > shown) {
            y += 12;
        }

        y += 10;
        // Placed at the lower of the running layout position and 28 pixels above the screen
        // bottom.
        this.addRenderableWidget(Button.builder(Component.literal("Done"), b -> this.onClose())
                .bounds(centerX - 100, Math.max(y, this.height - 28), 200, 20).build());
    }

    private Component hudLabel() {
        return Component.literal("HUD Box: " + (DonutQueueClient.config.hudEnabled ? "Shown" : "Hidden"));
    }

    private Component leverPauseLabel() {
        return Component.literal("Lever Skip: " + (DonutQueueClient.config.leverPaused ? "PAUSED" : "Enabled"));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        this.drawCentered(guiGraphics, "Anti Gamble Skip - Settings", 12, 0xFFFFFFFF);

        guiGraphics.text(this.font, "Set HUD box color (hex, e.g. 3399FF)", this.width / 2 - 100, this.colorBox.getY() - 12, 0xFF66CCFF, true);
        guiGraphics.text(this.font, "Set Minimum amount to show up to?", this.width / 2 - 100, this.minimumBox.getY() - 12, 0xFF66CCFF, true);
        guiGraphics.text(this.font, "Who would you like to blacklist?", this.width / 2 - 100, this.blacklistBox.getY() - 12, 0xFF66CCFF, true);
        ModConfig config = DonutQueueClient.config;
        if (config.blacklist.isEmpty()) {
            guiGraphics.text(this.font, "Nobody is blacklisted yet", this.width / 2 - 100, this.blacklistListY, 0xFFAAAAAA, true);
        } else if (config.blacklist.size() > MAX_BLACKLIST_ROWS_SHOWN) {
            int extra = config.blacklist.size() - MAX_BLACKLIST_ROWS_SHOWN;
            // Six rows of 18 pixels below the list top, which is the first free row slot.
            int noteY = this.blacklistListY + MAX_BLACKLIST_ROWS_SHOWN * 18;
            guiGraphics.text(this.font, "+" + extra + " more (remove some to see them)",
                    this.width / 2 - 100, noteY, 0xFF888888, true);
        }
    }

    private void drawCentered(GuiGraphicsExtractor guiGraphics, String text, int y, int color) {
        int textWidth = this.font.width(text);
        guiGraphics.text(this.font, text, (this.width - textWidth) / 2, y, color, true);
    }

    /** Parses a six-digit hex RGB color (optional '#') into an opaque ARGB int, or null if invalid. */
    static Integer parseHexColor(String raw) {
        // A null input is treated like any other invalid input.
        if (raw == null) {
            return null;
        }
        // Every '#' is removed, not just a leading one, so "#FFAA33" becomes "FFAA33".
        String hex = raw.trim().replace("#", "");
        // Exactly six characters are needed; shorter forms such as "FFF" are rejected.
        if (hex.length() != 6) {
            return null;
        }
        try {
            // The alpha byte is always forced to full, so "FFAA33" gives 0xFFFFAA33. Characters
            // that are not hex make parseLong throw, and the method then returns null.
            return 0xFF000000 | (int) Long.parseLong(hex, 16);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    @Override
    public void onClose() {
        this.minecraft.gui.setScreen(this.parent);
    }
}
