/* Stand-in for a game screen: a title, and init when the host shows it. No drawing or input. */
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public abstract class Screen {
	protected final Component title;
	protected Minecraft minecraft;

	protected Screen(Component title) {
		this.title = title;
	}

	public Component getTitle() {
		return title;
	}

	public final void init(Minecraft minecraft) {
		this.minecraft = minecraft;
		init();
	}

	protected void init() {
	}
}
