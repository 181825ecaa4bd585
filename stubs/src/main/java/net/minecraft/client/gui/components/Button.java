// Stand-in for Minecraft (not served by any registry we reach): a plain stand-in written from what the mod calls.
// Runs its action on a click only while active.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class Button extends AbstractWidget {
    private final OnPress onPress;

    private Button(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    public static Builder builder(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        // No click sound plays here, unlike the game's widgets, which play one on a press.
        if (active) onPress.onPress(this);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick, boolean focused) {
        boolean hovered = active && isMouseOver(mouseX, mouseY);
        // Draws flat rectangles with an outline where the game draws button sprites.
        g.fill(x, y, x + width, y + height, active ? (hovered ? 0xFF7A7A9A : 0xFF5A5A5A) : 0xFF2E2E2E);
        g.outline(x, y, width, height, hovered ? 0xFFFFFFFF : 0xFF000000);
        var font = Minecraft.getInstance().font;
        String text = message.getString();
        g.text(font, text, x + (width - font.width(text)) / 2, y + (height - 8) / 2, active ? 0xFFFFFFFF : 0xFFA0A0A0, true);
    }

    @FunctionalInterface
    public interface OnPress {
        void onPress(Button button);
    }

    public static final class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x, y, width = 150, height = 20;

        private Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder bounds(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public Button build() {
            return new Button(x, y, width, height, message, onPress);
        }
    }
}
