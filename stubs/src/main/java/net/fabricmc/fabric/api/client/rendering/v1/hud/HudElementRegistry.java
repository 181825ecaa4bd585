// Stand-in for Fabric API (not served by any registry we reach): keeps the HUD layers in drawing
// order; the game's own chat layer is the only vanilla one and draws nothing here.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.resources.Identifier;

import java.util.ArrayList;
import java.util.List;

public final class HudElementRegistry {
    public static final List<Identifier> IDS = new ArrayList<>();
    public static final List<HudElement> ELEMENTS = new ArrayList<>();

    static {
        reset();
    }

    public static void attachElementBefore(Identifier before, Identifier id, HudElement element) {
        int index = IDS.indexOf(before);
        if (index < 0) throw new IllegalArgumentException("No HUD element " + before);
        IDS.add(index, id);
        ELEMENTS.add(index, element);
    }

    /** The stand-in game starts each run with only the vanilla layer. */
    public static void reset() {
        IDS.clear();
        ELEMENTS.clear();
        IDS.add(VanillaHudElements.CHAT);
        ELEMENTS.add((g, d) -> { });
    }
}
