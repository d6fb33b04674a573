/* Stand-in for Minecraft's game options: only the shared "Caption: value" label. */
package net.minecraft.client;

import net.minecraft.network.chat.Component;

public class Options {
	public static Component genericValueLabel(Component caption, Component value) {
		return Component.literal(caption.getString() + ": " + value.getString());
	}
}
