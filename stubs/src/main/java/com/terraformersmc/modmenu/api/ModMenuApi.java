package com.terraformersmc.modmenu.api;

/** Stand-in for Mod Menu's entrypoint ("modmenu" in fabric.mod.json): it asks the mod for its config screen. */
public interface ModMenuApi {
	ConfigScreenFactory<?> getModConfigScreenFactory();
}
