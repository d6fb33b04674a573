/*
 * Stand-in for the game client: one instance holding the options, the screen host, the level and
 * the singleplayer server. A host sets {@code level} and {@code singleplayerServer} as it joins a world.
 */
package net.minecraft.client;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.server.IntegratedServer;

public class Minecraft {
	private static final Minecraft INSTANCE = new Minecraft();

	public final Options options = new Options();
	public final Gui gui = new Gui(this);
	public ClientLevel level;
	public IntegratedServer singleplayerServer;

	public static Minecraft getInstance() {
		return INSTANCE;
	}

	public IntegratedServer getSingleplayerServer() {
		return singleplayerServer;
	}
}
