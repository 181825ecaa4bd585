/*
 * Provides the Info Display settings screen, which covers the panel toggle, size, colour and the
 * five text fields shown in the panel. The toggle, size and colour buttons save to
 * DonutQueueClient.config at once. The text fields are only written by saveInfo, which runs on
 * Save Info, before opening the box mover, and in onClose. init() fills every box from the config,
 * so saving first keeps unsaved text when the screen is built again.
 */
package com.example.donutqueue;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The Info Display settings screen: toggles the panel, sets its color and size, and edits
 * the IGN, min/max amounts, game and custom text. Text fields are saved with "Save Info"
 * and when the screen closes.
 */
public class InfoDisplayConfigScreen extends Screen {
    private final Screen parent;

    private EditBox ignBox;
    private EditBox minBox;
    private EditBox maxBox;
    private EditBox gameBox;
    private EditBox customTextBox;
    private EditBox colorBox;
    /**
     * Kept so the minus and plus buttons can update its label in place. It is assigned during init
     * before any click can happen.
     */
    private Button scaleValueButton;
    /**
     * Starts empty and is set to "Saved." by saveInfo. extractRenderState draws it only when it is
     * not empty, and nothing here clears it again.
     */
    private String statusLine = "";

    public InfoDisplayConfigScreen(Screen parent) {
        super(Component.literal("Info Display"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        ModConfig config = DonutQueueClient.config;
        int centerX = this.width / 2;
        int y = 30;
        int rowHeight = 22;

        // The box screen edits infoBoxX and infoBoxY in the config through the lambdas passed to
        // it.
        this.addRenderableWidget(Button.builder(Component.literal("Move Info Box"),
                b -> {
                    // This screen is built again from the config on return, so the fields are saved first.
                    saveInfo();
                    this.minecraft.gui.setScreen(new MovableBoxScreen(this, "Move Info Box",
                        190, 90,
                        "Info Display",
                        config.infoBoxColor,
                        () -> config.infoBoxX, () -> config.infoBoxY,
                        v -> config.infoBoxX = v,
                        v -> config.infoBoxY = v));
                })
                .bounds(centerX - 100, y, 200, 20).build());
        y += rowHeight;

        this.addRenderableWidget(Button.builder(boxLabel(), b -> {
            config.infoBoxEnabled = !config.infoBoxEnabled;
            config.save();
            b.setMessage(boxLabel());
        }).bounds(centerX - 100, y, 200, 20).build());
        y += rowHeight;

        // Size row: [-]  Size: 1.0x  [+]
        this.addRenderableWidget(Button.builder(Component.literal("-"), b -> {
            // The size changes in steps of 0.1 and is clamped to 0.5 at the bottom. At 0.5 a click
            // leaves it at 0.5 but still saves.
            config.infoBoxScale = Math.max(0.5f, config.infoBoxScale - 0.1f);
            config.save();
            this.scaleValueButton.setMessage(scaleLabel());
        }).bounds(centerX - 100, y, 20, 20).build());
        // This button only shows the size. It is disabled below, so its empty handler never runs.
        this.scaleValueButton = this.addRenderableWidget(Button.builder(scaleLabel(), b -> { })
                .bounds(centerX - 75, y, 150, 20).build());
        this.scaleValueButton.active = false;
        this.addRenderableWidget(Button.builder(Component.literal("+"), b -> {
            // The upper limit is 3.0. Float steps can drift slightly, but scaleLabel rounds to one
            // decimal for display.
            config.infoBoxScale = Math.min(3.0f, config.infoBoxScale + 0.1f);
            config.save();
            this.scaleValueButton.setMessage(scaleLabel());
        }).bounds(centerX + 80, y, 20, 20).build());
        // The extra 10 pixels leave room for the colour label drawn 12 pixels above its box.
        y += rowHeight + 10;

        // Panel color picker (hex).
        this.colorBox = new EditBox(this.font, centerX - 100, y, 150, 20, Component.literal("Hex color"));
        this.colorBox.setMaxLength(8);
        this.colorBox.setValue(String.format("%06X", config.infoBoxColor & 0xFFFFFF));
        this.addRenderableWidget(this.colorBox);
        this.addRenderableWidget(Button.builder(Component.literal("Set"), b -> {
            // Uses the same parser as the Anti Gamble Skip screen. Invalid input keeps the old
            // colour.
            Integer parsed = DonutQueueConfigScreen.parseHexColor(this.colorBox.getValue());
            if (parsed != null) {
                config.infoBoxColor = parsed;
                config.save();
            }
        }).bounds(centerX + 55, y, 45, 20).build());
        y += rowHeight + 12;

        // The five text boxes are 20 pixels apart and all start from the stored config strings.
        // Their length limits are 24, 16, 16, 24 and 25 characters.
        this.ignBox = new EditBox(this.font, centerX - 100, y, 200, 18, Component.literal("IGN"));
        this.ignBox.setMaxLength(24);
        this.ignBox.setValue(config.infoIgn);
        this.addRenderableWidget(this.ignBox);
        y += 20;

        this.minBox = new EditBox(this.font, centerX - 100, y, 200, 18, Component.literal("Minimum amount"));
        this.minBox.setMaxLength(16);
        this.minBox.setValue(config.infoMin);
        this.addRenderableWidget(this.minBox);
        y += 20;

        this.maxBox = new EditBox(this.font, centerX - 100, y, 200, 18, Component.literal("Maximum amount"));
        this.maxBox.setMaxLength(16);
        this.maxBox.setValue(config.infoMax);
        this.addRenderableWidget(this.maxBox);
        y += 20;

        this.gameBox = new EditBox(this.font, centerX - 100, y, 200, 18, Component.literal("Game"));
        this.gameBox.setMaxLength(24);
        this.gameBox.setValue(config.infoGame);
        this.addRenderableWidget(this.gameBox);
        y += 20;

        this.customTextBox = new EditBox(this.font, centerX - 100, y, 200, 18, Component.literal("Custom text"));
        this.customTextBox.setMaxLength(25);
        this.customTextBox.setValue(config.infoCustomText);
        this.addRenderableWidget(this.customTextBox);
        y += 24;

        // Saves the text fields at once, without leaving the screen.
        this.addRenderableWidget(Button.builder(Component.literal("Save Info"), b -> saveInfo())
                .bounds(centerX - 100, y, 200, 20).build());
        y += rowHeight + 10;

        // Done stays 28 pixels above the bottom unless the rows end lower.
        this.addRenderableWidget(Button.builder(Component.literal("Done"), b -> this.onClose())
                .bounds(centerX - 100, Math.max(y, this.height - 28), 200, 20).build());
    }

    private void saveInfo() {
        ModConfig config = DonutQueueClient.config;
        // Each value is trimmed before storing, so stray spaces are removed. An empty box stores
        // an empty string.
        config.infoIgn = this.ignBox.getValue().trim();
        config.infoMin = this.minBox.getValue().trim();
        config.infoMax = this.maxBox.getValue().trim();
        config.infoGame = this.gameBox.getValue().trim();
        config.infoCustomText = this.customTextBox.getValue().trim();
        // Every text field is saved in one call. The status line is set after the save.
        config.save();
        this.statusLine = "Saved.";
    }

    private Component boxLabel() {
        return Component.literal("Info Box: " + (DonutQueueClient.config.infoBoxEnabled ? "Shown" : "Hidden"));
    }

    private Component scaleLabel() {
        // One decimal place is shown, so a scale of 1.0 reads "Size: 1.0x".
        return Component.literal(String.format("Size: %.1fx", DonutQueueClient.config.infoBoxScale));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        this.drawCentered(guiGraphics, "Info Display - Settings", 12, 0xFFFFFFFF);

        guiGraphics.text(this.font, "Set text color (hex, e.g. FF66FF)", this.width / 2 - 100, this.colorBox.getY() - 12, 0xFF66CCFF, true);
        // Drawn 12 pixels above the IGN box, so this one label covers all five text boxes.
        guiGraphics.text(this.font, "IGN, min/max amounts, game, and up to 25 characters of your own text:",
                this.width / 2 - 100, this.ignBox.getY() - 12, 0xFF66CCFF, true);
        if (!this.statusLine.isEmpty()) {
            // The offset of 46 puts the text below the Save Info button: 24 to the button, 20 for
            // its height and 2 more.
            guiGraphics.text(this.font, this.statusLine, this.width / 2 - 100, this.customTextBox.getY() + 46, 0xFFAAAAAA, true);
        }
    }

    private void drawCentered(GuiGraphicsExtractor guiGraphics, String text, int y, int color) {
        int textWidth = this.font.width(text);
        guiGraphics.text(this.font, text, (this.width - textWidth) / 2, y, color, true);
    }

    @Override
    public void onClose() {
        // Saving here means text typed in the boxes is kept whenever this screen closes through
        // onClose, not only after Save Info.
        saveInfo();
        this.minecraft.gui.setScreen(this.parent);
    }
}
