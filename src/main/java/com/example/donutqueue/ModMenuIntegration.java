package com.example.donutqueue;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

/**
 * Lets Mod Menu (if installed) find the mod's own config screen.
 */
public class ModMenuIntegration implements ModMenuApi {

    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // Mod Menu passes its current screen in, so the landing screen needs a constructor that
        // takes that parent screen.
        return DonutQueueLandingScreen::new;
    }
}
