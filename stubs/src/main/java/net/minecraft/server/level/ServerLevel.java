/* Stand-in for a server level, handed to the level tick listeners; it holds no world. */
package net.minecraft.server.level;

public class ServerLevel {
}
