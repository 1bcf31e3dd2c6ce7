/*
 * Gives Mod Menu the ConfigScreen constructor as its factory, so Mod Menu opens this mod's config
 * screen.
 */
package com.norbevik.client;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

public class ModMenuIntegration implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return ConfigScreen::new;
    }
}
