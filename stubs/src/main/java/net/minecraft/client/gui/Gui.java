// Stand-in for Minecraft (not served by any registry we reach): a plain stand-in written from what the mod calls.
// Holds the open screen and the chat log; each chat line is printed with a "[chat] " prefix.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import java.util.ArrayList;
import java.util.List;

public class Gui {
    private final Minecraft minecraft;
    private Screen screen;
    public final List<String> chat = new ArrayList<>();

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) {
            screen.init(minecraft, minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
        }
    }

    public Screen getScreen() {
        return screen;
    }

    public void addMessage(Component message) {
        chat.add(message.getString());
        System.out.println("[chat] " + message.getString());
    }
}
