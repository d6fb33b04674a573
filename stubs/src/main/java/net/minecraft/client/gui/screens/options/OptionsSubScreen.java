/* Stand-in for an options page: a fresh list filled by addOptions() on each init; closing shows the parent. */
package net.minecraft.client.gui.screens.options;

import java.util.List;

import net.minecraft.client.Options;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public abstract class OptionsSubScreen extends Screen {
	protected final Screen lastScreen;
	protected final Options options;
	protected OptionsList list;

	public OptionsSubScreen(Screen lastScreen, Options options, Component title) {
		super(title);
		this.lastScreen = lastScreen;
		this.options = options;
	}

	@Override
	protected void init() {
		list = new OptionsList();
		addOptions();
	}

	protected abstract void addOptions();

	public List<AbstractWidget> children() {
		return list.children();
	}

	/**
	 * Nothing is saved here, whereas Minecraft's options page saves the game options when removed.
	 */
	public void onClose() {
		minecraft.gui.setScreen(lastScreen);
	}
}
