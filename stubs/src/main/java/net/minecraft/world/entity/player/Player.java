// Stand-in for Minecraft (not served by any registry we reach): a plain stand-in written from what the mod calls.
// Messages sent to the player go to the chat log.
package net.minecraft.world.entity.player;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class Player {
    public void sendSystemMessage(Component message) {
        Minecraft.getInstance().gui.addMessage(message);
    }
}
