package net.minecraft.server;

/** Stand-in for the game server, handed to the server tick listeners; it runs nothing. */
public class MinecraftServer {
}
