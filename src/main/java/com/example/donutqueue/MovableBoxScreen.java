/*
 * Lets the user reposition any HUD box by toggling a carry mode in which the box follows the mouse
 * on every frame. The position is never stored here: it is read and written through the four
 * supplied lambdas, so one screen can edit any pair of config fields. Dropping the box or closing
 * the screen saves the shared config, and closing returns to the parent screen.
 */
package com.example.donutqueue;

import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * A generic "drag any box around the screen" editor using a
 * pick-up-and-carry interaction.
 */
public class MovableBoxScreen extends Screen {

    private final Screen parent;
    private final int boxWidth, boxHeight;
    private final String previewLabel;
    private final int previewColor;
    /**
     * These are read on every background draw, so the preview always shows the current config
     * value.
     */
    private final IntSupplier getX, getY;
    private final IntConsumer setX, setY;

    /**
     * True between clicking Pick Up Box and clicking Drop Here, and only then does rendering
     * overwrite the position.
     */
    private boolean carrying = false;

    public MovableBoxScreen(Screen parent, String title, int boxWidth, int boxHeight, String previewLabel, int previewColor,
                            IntSupplier getX, IntSupplier getY, IntConsumer setX, IntConsumer setY) {
        super(Component.literal(title));
        this.parent = parent;
        this.boxWidth = boxWidth;
        this.boxHeight = boxHeight;
        this.previewLabel = previewLabel;
        this.previewColor = previewColor;
        this.getX = getX;
        this.getY = getY;
        this.setX = setX;
        this.setY = setY;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(pickUpLabel(), b -> {
            carrying = !carrying;
            // While carried, the position changes every frame in memory, but it is written to disk
            // only here on drop and again in onClose.
            if (!carrying) DonutQueueClient.config.save();
            b.setMessage(pickUpLabel());
        }).bounds(width / 2 - 60, height - 50, 120, 20).build());

        addRenderableWidget(Button.builder(Component.literal("Done"), b -> onClose())
                .bounds(width / 2 - 60, height - 26, 120, 20).build());
    }

    private Component pickUpLabel() {
        return Component.literal(carrying ? "Drop Here" : "Pick Up Box");
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(guiGraphics, mouseX, mouseY, partialTick);
        int x = getX.getAsInt(), y = getY.getAsInt();
        guiGraphics.fill(x, y, x + boxWidth, y + boxHeight, 0xC0000000);
        guiGraphics.outline(x, y, boxWidth, boxHeight, carrying ? 0xFF55FF55 : previewColor);
        guiGraphics.text(font, previewLabel, x + 6, y + 6, previewColor, true);

        String hint = carrying ? "Move your mouse, then click Drop Here" : "Click Pick Up Box, then move your mouse";
        drawCentered(guiGraphics, hint, 10, 0xFFFFFFFF);
        drawCentered(guiGraphics, "Position: " + x + ", " + y, 22, 0xFFAAAAAA);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        // While carried, the box is centered on the mouse and clamped to the screen.
        if (carrying) {
            // Centers the box on the cursor, then clamps it into 0..width-boxWidth. For example,
            // with width 320, boxWidth 100 and mouseX 300, the centered value 250 is clamped to
            // 220. A box wider than the screen makes the upper bound negative, and max turns that
            // into 0.
            int newX = Math.max(0, Math.min(width - boxWidth, mouseX - boxWidth / 2));
            int newY = Math.max(0, Math.min(height - boxHeight, mouseY - boxHeight / 2));
            setX.accept(newX);
            setY.accept(newY);
        }
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
    }

    private void drawCentered(GuiGraphicsExtractor guiGraphics, String text, int y, int color) {
        int textWidth = font.width(text);
        guiGraphics.text(font, text, (width - textWidth) / 2, y, color, true);
    }

    @Override
    public void onClose() {
        // This saves even while the box is still carried, so Done keeps the box wherever it last
        // was.
        DonutQueueClient.config.save();
        minecraft.gui.setScreen(parent);
    }
}
