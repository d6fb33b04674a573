/* Stand-in for the options list: its rows as widgets, in the order they were added. */
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.OptionInstance;
import net.minecraft.network.chat.Component;

public class OptionsList {
	private final List<AbstractWidget> children = new ArrayList<>();

	public void addHeader(Component header) {
		children.add(new AbstractWidget(header) {
		});
	}

	public void addBig(OptionInstance<?> option) {
		children.add(option.createButton());
	}

	public void addBig(AbstractWidget widget) {
		children.add(widget);
	}

	public List<AbstractWidget> children() {
		return children;
	}
}
