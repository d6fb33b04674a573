/* Stand-in for the game server, handed to the server tick listeners; it runs nothing. */
package net.minecraft.server;

public class MinecraftServer {
}
