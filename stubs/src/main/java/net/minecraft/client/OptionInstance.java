/*
 * Stand-in for a game option shown as a slider: its value, label and tooltip, and the callback that
 * every change of value reports to. The slider moves in whole steps of its value set.
 */
package net.minecraft.client;

import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

public final class OptionInstance<T> {
	private final Component caption;
	private final TooltipSupplier<T> tooltip;
	private final CaptionBasedToString<T> toString;
	private final ValueSet<T> values;
	private final Consumer<T> onValueUpdate;
	private T value;

	public OptionInstance(String caption, TooltipSupplier<T> tooltip, CaptionBasedToString<T> toString,
		ValueSet<T> values, T initialValue, Consumer<T> onValueUpdate) {
		this.caption = Component.literal(caption);
		this.tooltip = tooltip;
		this.toString = toString;
		this.values = values;
		this.value = initialValue;
		this.onValueUpdate = onValueUpdate;
	}

	public static <T> TooltipSupplier<T> cachedConstantTooltip(Component message) {
		Tooltip tooltip = Tooltip.create(message);
		return value -> tooltip;
	}

	public void set(T value) {
		if (!Objects.equals(this.value, value)) {
			this.value = value;
			onValueUpdate.accept(value);
		}
	}

	public AbstractWidget createButton() {
		return new SliderButton();
	}

	public interface TooltipSupplier<T> {
		Tooltip apply(T value);
	}

	public interface CaptionBasedToString<T> {
		Component toString(Component caption, T value);
	}

	public interface ValueSet<T> {
		/** The value at a slider step, held inside the set. */
		T fromSliderValue(int step);
	}

	public record IntRange(int minInclusive, int maxInclusive) implements ValueSet<Integer> {
		@Override
		public Integer fromSliderValue(int step) {
			return Math.max(minInclusive, Math.min(maxInclusive, step));
		}
	}

	/** The slider widget of this option; a host moves it with setValue(step). */
	public final class SliderButton extends AbstractWidget {
		private SliderButton() {
			super(toString.toString(caption, value));
			setTooltip(tooltip.apply(value));
		}

		public void setValue(int step) {
			set(values.fromSliderValue(step));
			setMessage(toString.toString(caption, value));
			setTooltip(tooltip.apply(value));
		}
	}
}
