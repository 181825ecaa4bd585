// Stand-in for Minecraft (not served by any registry we reach): a plain stand-in written from what the mod calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

import java.util.HashMap;
import java.util.Map;

public class TextureManager {
    private final Map<Identifier, DynamicTexture> textures = new HashMap<>();

    public void register(Identifier id, DynamicTexture texture) {
        textures.put(id, texture);
    }

    /**
     * An id never registered gives null here, while the game loads it from resources.
     */
    public DynamicTexture getTexture(Identifier id) {
        return textures.get(id);
    }
}
