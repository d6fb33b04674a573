/* Stand-in for the Fabric loader's common entrypoint ("main" in fabric.mod.json). */
package net.fabricmc.api;

public interface ModInitializer {
	void onInitialize();
}
