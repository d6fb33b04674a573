/*
 * Stand-in for a button that cycles through fixed values; its text reads "Caption: value". A host
 * presses it with onPress(), which moves to the next value and reports the change.
 */
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Function;

import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;
import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractWidget {
	private final Component caption;
	private final Function<T, Component> valueStringifier;
	private final List<T> values;
	private final OptionInstance.TooltipSupplier<T> tooltipSupplier;
	private final OnValueChange<T> onValueChange;
	private T value;

	private CycleButton(Builder<T> builder, Component caption, OnValueChange<T> onValueChange) {
		super(caption);
		this.caption = caption;
		this.valueStringifier = builder.valueStringifier;
		this.values = builder.values;
		this.tooltipSupplier = builder.tooltipSupplier;
		this.onValueChange = onValueChange;
		setValue(builder.initialValue);
	}

	public static <T> Builder<T> builder(Function<T, Component> valueStringifier, T initialValue) {
		return new Builder<>(valueStringifier, initialValue);
	}

	public static Builder<Boolean> onOffBuilder(boolean initialValue) {
		return builder((Boolean value) -> Component.literal(value ? "ON" : "OFF"), initialValue).withValues(true, false);
	}

	/**
	 * This always steps forward, unlike Minecraft's CycleButton, which steps back while Shift is
	 * held.
	 */
	public void onPress() {
		T next = values.get((values.indexOf(value) + 1) % values.size());
		setValue(next);
		onValueChange.onValueChange(this, next);
	}

	public void setValue(T value) {
		this.value = value;
		setMessage(Options.genericValueLabel(caption, valueStringifier.apply(value)));
		setTooltip(tooltipSupplier.apply(value));
	}

	public T getValue() {
		return value;
	}

	public interface OnValueChange<T> {
		void onValueChange(CycleButton<T> button, T value);
	}

	public static final class Builder<T> {
		private final Function<T, Component> valueStringifier;
		private final T initialValue;
		private List<T> values = List.of();
		private OptionInstance.TooltipSupplier<T> tooltipSupplier = value -> null;

		private Builder(Function<T, Component> valueStringifier, T initialValue) {
			this.valueStringifier = valueStringifier;
			this.initialValue = initialValue;
		}

		@SafeVarargs
		public final Builder<T> withValues(T... values) {
			this.values = List.of(values);
			return this;
		}

		public Builder<T> withTooltip(OptionInstance.TooltipSupplier<T> tooltipSupplier) {
			this.tooltipSupplier = tooltipSupplier;
			return this;
		}

		/**
		 * Minecraft's builder throws when withValues was never called; this stub builds with an
		 * empty list, and onPress then fails dividing by zero.
		 */
		public CycleButton<T> create(Component caption, OnValueChange<T> onValueChange) {
			return new CycleButton<>(this, caption, onValueChange);
		}
	}
}
