package net.minecraft.server.level;

/** Stand-in for a server level, handed to the level tick listeners; it holds no world. */
public class ServerLevel {
}
