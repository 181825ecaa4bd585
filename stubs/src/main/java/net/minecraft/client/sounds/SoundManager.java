// Stand-in for Minecraft (not served by any registry we reach): a plain stand-in written from what the mod calls.
// Nothing can be heard here: each sound played is printed and kept.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

import java.util.ArrayList;
import java.util.List;

public class SoundManager {
    public final List<String> played = new ArrayList<>();

    public void play(SoundInstance sound) {
        String id = sound.getSound().location().toString();
        played.add(id);
        System.out.println("[sound] " + id);
    }
}
