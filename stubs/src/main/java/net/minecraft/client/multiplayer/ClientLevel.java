/* Stand-in for the client's level: its presence means the player is in a world. */
package net.minecraft.client.multiplayer;

public class ClientLevel {
}
