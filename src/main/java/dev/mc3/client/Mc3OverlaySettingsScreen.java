package dev.mc3.client;

import dev.mc3.Mc3Config;

import net.minecraft.client.Options;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.network.chat.Component;

/**
 * The cube load-state overlay page, opened from {@link Mc3SettingsScreen}: a master toggle, then a
 * show row and a colour row for each load state. Every change is written to {@link Mc3Config} and
 * saved; leaving the page returns to its parent.
 */
public class Mc3OverlaySettingsScreen extends OptionsSubScreen {
	private static final Component OVERLAY = Component.literal("Cube Load-State Overlay");
	private static final Component OVERLAY_TOOLTIP = Component.literal(
		"Debug: draws a translucent highlight over each cube, coloured by its load state.");

	public Mc3OverlaySettingsScreen(Screen lastScreen, Options options) {
		super(lastScreen, options, Component.literal("MC³ Cube Load-State Overlay"));
	}

	@Override
	protected void addOptions() {
		Mc3Config config = Mc3Config.get();

		list.addBig(CycleButton.onOffBuilder(config.cubeStateOverlay)
			.withTooltip(value -> Tooltip.create(OVERLAY_TOOLTIP))
			.create(OVERLAY, (button, value) -> {
				config.cubeStateOverlay = value;
				Mc3Config.save();
			}));

		for (CubeState state : CubeState.values()) {
			Tooltip showTooltip = Tooltip.create(Component.literal("Highlights cubes that are " + state.key + "."));
			list.addBig(CycleButton.onOffBuilder(config.cubeStateOverlayShown.getOrDefault(state.key, true))
				.withTooltip(value -> showTooltip)
				.create(Component.literal("Show " + state.label), (button, value) -> {
					config.cubeStateOverlayShown.put(state.key, value);
					Mc3Config.save();
				}));

			Tooltip colourTooltip = Tooltip.create(Component.literal("Translucent colour of " + state.key + " cubes."));
			OverlayColour initial = OverlayColour.ofConfig(config.cubeStateOverlayColours.get(state.key), state.defaultColour);
			list.addBig(CycleButton.<OverlayColour>builder(OverlayColour::label, initial)
				.withValues(OverlayColour.values())
				.withTooltip(value -> colourTooltip)
				.create(Component.literal(state.label + " Colour"), (button, value) -> {
					// The palette key, not the label, is persisted.
					config.cubeStateOverlayColours.put(state.key, value.key);
					Mc3Config.save();
				}));
		}
	}

	/** The cube load states, in pipeline order: the stages that {@code PipelineTrace} records. */
	private enum CubeState {
		DEMANDED("demanded", "Demanded", OverlayColour.RED),
		PREPARED("prepared", "Prepared", OverlayColour.ORANGE),
		SENT("sent", "Sent", OverlayColour.YELLOW),
		APPLIED("applied", "Applied", OverlayColour.GREEN),
		RENDERED("rendered", "Rendered", OverlayColour.BLUE),
		LIT("lit", "Lit", OverlayColour.PURPLE);

		/** Config key of the state's show and colour entries. */
		private final String key;
		private final String label;
		private final OverlayColour defaultColour;

		CubeState(String key, String label, OverlayColour defaultColour) {
			this.key = key;
			this.label = label;
			this.defaultColour = defaultColour;
		}
	}

	/** The overlay's fixed palette of translucent colours, each pairing its config key with its label. */
	private enum OverlayColour {
		RED("red", Component.literal("Red")),
		ORANGE("orange", Component.literal("Orange")),
		YELLOW("yellow", Component.literal("Yellow")),
		GREEN("green", Component.literal("Green")),
		BLUE("blue", Component.literal("Blue")),
		PURPLE("purple", Component.literal("Purple"));

		private final String key;
		private final Component label;

		OverlayColour(String key, Component label) {
			this.key = key;
			this.label = label;
		}

		Component label() {
			return label;
		}

		/** Map a persisted palette key back to its colour, defaulting to the state's own colour for anything unknown. */
		static OverlayColour ofConfig(String raw, OverlayColour fallback) {
			for (OverlayColour colour : values()) {
				if (colour.key.equals(raw)) {
					return colour;
				}
			}
			return fallback;
		}
	}
}
