package net.minecraft.client.multiplayer;

/** Stand-in for the client's level: its presence means the player is in a world. */
public class ClientLevel {
}
