// Stand-in for Minecraft (not served by any registry we reach): a plain stand-in written from what the mod calls.
// A text field whose value is always cut to its max length (32 unless set).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        setValue(value);
    }

    public void setValue(String value) {
        this.value = value.length() > maxLength ? value.substring(0, maxLength) : value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Does nothing here; the game's EditBox moves its cursor to the clicked spot.
     */
    @Override
    public void onClick(double mouseX, double mouseY) {
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick, boolean focused) {
        g.fill(x, y, x + width, y + height, 0xFF000000);
        g.outline(x, y, width, height, focused ? 0xFFFFFFFF : 0xFFA0A0A0);
        g.text(font, value + (focused ? "_" : ""), x + 4, y + (height - 8) / 2, 0xFFE0E0E0, true);
    }
}
