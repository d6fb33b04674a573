/* Stand-in for Mod Menu's entrypoint ("modmenu" in fabric.mod.json): it asks the mod for its config screen. */
package com.terraformersmc.modmenu.api;

public interface ModMenuApi {
	ConfigScreenFactory<?> getModConfigScreenFactory();
}
