package net.minecraft.client;

import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's game options: only the shared "Caption: value" label. */
public class Options {
	public static Component genericValueLabel(Component caption, Component value) {
		return Component.literal(caption.getString() + ": " + value.getString());
	}
}
