package net.fabricmc.api;

/** Stand-in for the Fabric loader's common entrypoint ("main" in fabric.mod.json). */
public interface ModInitializer {
	void onInitialize();
}
