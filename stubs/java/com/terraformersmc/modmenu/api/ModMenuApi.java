// Stand-in for Mod Menu's ModMenuApi: the "modmenu" entrypoint giving the config screen factory.
package com.terraformersmc.modmenu.api;

public interface ModMenuApi {
    default ConfigScreenFactory<?> getModConfigScreenFactory() { return null; }
}
