/*
 * Plays one vanilla sound through the client's sound manager as a non-positional UI sound at pitch
 * 1.0, so it sounds the same wherever the player stands.
 */
package com.example.donutqueue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;

/**
 * Plays the goal celebration sound on the client.
 */
public class SoundPlayer {

    /** The vanilla "challenge complete" toast sound, played through the UI channel. */
    static void playCelebrationSound() {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1.0F));
    }
}
