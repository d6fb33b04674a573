package net.minecraft.client.server;

import net.minecraft.server.MinecraftServer;

/** Stand-in for the singleplayer server that runs inside the client. */
public class IntegratedServer extends MinecraftServer {
}
