/*
 * Provides the entry screen that links to the four settings screens. Each category button opens
 * its screen with this one as the parent, so that screen's Done returns here. This screen's own
 * Done goes back to the screen that opened it.
 */
package com.example.donutqueue;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Landing screen: a category list ([Anti Gamble Skip] / [Starting Bal] / [Bidding] /
 * [Info Display]) and a Done button. Each category button opens its own settings screen.
 */
public class DonutQueueLandingScreen extends Screen {
    /**
     * Stored so onClose can go back to it.
     */
    private final Screen parent;

    public DonutQueueLandingScreen(Screen parent) {
        super(Component.literal("DonutSMP Streamer Utility's"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        int centerX = this.width / 2;
        // The buttons sit above and below the middle of the screen: four 28-pixel steps and a
        // 36-pixel gap put Done at height/2 + 32.
        int y = this.height / 2 - 88;

        this.addRenderableWidget(Button.builder(Component.literal("Anti Gamble Skip"),
                b -> this.minecraft.gui.setScreen(new DonutQueueConfigScreen(this)))
                .bounds(centerX - 100, y, 200, 20).build());
        y += 28;

        this.addRenderableWidget(Button.builder(Component.literal("Starting Bal"),
                b -> this.minecraft.gui.setScreen(new StartBalConfigScreen(this)))
                .bounds(centerX - 100, y, 200, 20).build());
        y += 28;

        this.addRenderableWidget(Button.builder(Component.literal("Bidding"),
                b -> this.minecraft.gui.setScreen(new BiddingConfigScreen(this)))
                .bounds(centerX - 100, y, 200, 20).build());
        y += 28;

        this.addRenderableWidget(Button.builder(Component.literal("Info Display"),
                b -> this.minecraft.gui.setScreen(new InfoDisplayConfigScreen(this)))
                .bounds(centerX - 100, y, 200, 20).build());
        // The larger step sets Done apart from the category buttons.
        y += 36;

        this.addRenderableWidget(Button.builder(Component.literal("Done"), b -> this.onClose())
                .bounds(centerX - 100, y, 200, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        this.drawCentered(guiGraphics, "DonutSMP Streamer Utility's", 12, 0xFFFFFFFF);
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
