package dev.mc3.client;

import dev.mc3.Mc3Config;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.network.chat.Component;

/**
 * The MC³ settings page. Lays out the runtime {@link Mc3Config} knobs as vanilla
 * {@link OptionInstance} widgets; every change is written to the config and persisted
 * through {@link Mc3Config#save()}.
 */
public class Mc3SettingsScreen extends OptionsSubScreen {
	private static final Component HEADER = Component.literal("MC³");
	private static final Component DECORATION_STRATEGY = Component.literal("Decoration Strategy");
	/**
	 * Appended to every strategy tooltip, so each choice states when it takes effect.
	 */
	private static final String APPLY_TIMING_TEXT = "Applies to newly generated terrain; full effect next world load";
	private static final Component SERVER_MANAGED_TOOLTIP = Component.literal("Managed by the server");

	// Each slider row carries a tooltip explaining what the setting does.
	private static final Component VERTICAL_VIEW_DISTANCE_TOOLTIP = Component.literal(
		"Vertical cube-streaming radius. -1 follows the horizontal render distance (recommended); higher streams more world above and below you at a heavier load.");
	private static final Component CUBE_UPDATES_PER_TICK_TOOLTIP = Component.literal(
		"Network budget of cube updates sent to each player per tick. Lower keeps server ticks smoother but delivers cubes more slowly.");
	private static final Component ACTIVE_GENERATION_JOBS_TOOLTIP = Component.literal(
		"How many layer generation jobs run at once per level. Higher generates the world faster but competes harder for CPU.");
	private static final Component GENERATION_STARTS_PER_TICK_TOOLTIP = Component.literal(
		"How many new generation jobs may start each tick. Lower spreads the work out for gentler spikes.");

	// Entry into the cube-load-state overlay sub-screen, which keeps the overlay's
	// many options off this main dialog.
	private static final Component CUBE_STATE_OVERLAY_ENTRY = Component.literal("MC³ Cube Load-State Overlay…");
	private static final Component CUBE_STATE_OVERLAY_ENTRY_TOOLTIP = Component.literal(
		"Debug: translucent per-cube highlights of each cube's load state. Master toggle plus per-state show and colour rows.");

	public Mc3SettingsScreen(Screen lastScreen) {
		super(lastScreen, Minecraft.getInstance().options, Component.literal("MC³ Settings"));
	}

	@Override
	protected void addOptions() {
		Mc3Config config = Mc3Config.get();

		list.addHeader(HEADER);

		list.addBig(decorationStrategyButton(config));

		OptionInstance<Integer> verticalViewDistance = new OptionInstance<>(
			"MC³ Vertical View Distance",
			OptionInstance.cachedConstantTooltip(VERTICAL_VIEW_DISTANCE_TOOLTIP),
			(caption, value) -> labeledValue(caption, value == -1 ? "Auto (follows horizontal)" : value + " cubes"),
			new OptionInstance.IntRange(-1, 12),
			config.verticalViewDistance,
			value -> {
				// Saved on every change the slider reports, not when the screen closes.
				config.verticalViewDistance = value;
				Mc3Config.save();
			});

		OptionInstance<Integer> cubeUpdatesPerTick = new OptionInstance<>(
			"MC³ Max Cube Updates / Tick",
			OptionInstance.cachedConstantTooltip(CUBE_UPDATES_PER_TICK_TOOLTIP),
			(caption, value) -> labeledValue(caption, value + " / tick"),
			new OptionInstance.IntRange(16, 4096),
			config.maxCubeUpdatesPerTick,
			value -> {
				config.maxCubeUpdatesPerTick = value;
				Mc3Config.save();
			});

		OptionInstance<Integer> activeGenerationJobs = new OptionInstance<>(
			"MC³ Active Generation Jobs",
			OptionInstance.cachedConstantTooltip(ACTIVE_GENERATION_JOBS_TOOLTIP),
			(caption, value) -> labeledValue(caption, value + " jobs"),
			new OptionInstance.IntRange(4, 64),
			config.maxActiveLayerGenerations,
			value -> {
				config.maxActiveLayerGenerations = value;
				Mc3Config.save();
			});

		OptionInstance<Integer> generationStartsPerTick = new OptionInstance<>(
			"MC³ Generation Starts / Tick",
			OptionInstance.cachedConstantTooltip(GENERATION_STARTS_PER_TICK_TOOLTIP),
			(caption, value) -> labeledValue(caption, value + " / tick"),
			new OptionInstance.IntRange(1, 64),
			config.maxLayerGenerationStartsPerTick,
			value -> {
				config.maxLayerGenerationStartsPerTick = value;
				Mc3Config.save();
			});

		// Rows appear in this order, below the decoration button added above.
		list.addBig(verticalViewDistance);
		list.addBig(cubeUpdatesPerTick);
		list.addBig(activeGenerationJobs);
		list.addBig(generationStartsPerTick);
		list.addBig(cubeStateOverlayEntryButton());
	}

	/**
	 * Entry button that opens the cube-load-state overlay sub-screen ({@link Mc3OverlaySettingsScreen}).
	 * The sub-screen replaces this one and gets this screen as its parent; {@code options} is passed through.
	 */
	private Button cubeStateOverlayEntryButton() {
		// This screen is passed as the parent, so leaving the overlay screen returns here rather
		// than to the vanilla options.
		return Button.builder(CUBE_STATE_OVERLAY_ENTRY, button -> minecraft.gui.setScreen(new Mc3OverlaySettingsScreen(this, options)))
			.tooltip(Tooltip.create(CUBE_STATE_OVERLAY_ENTRY_TOOLTIP))
			.build();
	}

	/** Render an integer slider as a "Label: 42" widget title, matching vanilla's label style. */
	private static Component labeledValue(Component caption, String value) {
		// Produces vanilla's "Label: value" text, e.g. "MC³ Max Cube Updates / Tick: 256 / tick".
		return Options.genericValueLabel(caption, Component.literal(value));
	}

	/**
	 * The decoration release strategy, as a {@link CycleButton} over the three {@link DecorationChoice}
	 * values. Every tooltip carries the apply-timing note: the choice applies to newly generated terrain
	 * and takes full effect on the next world load. A change is stored in
	 * {@link Mc3Config#decorationStrategy} and saved.
	 *
	 * <p>While connected to a remote server (a level is present without an integrated server) the
	 * button shows the configured value, is disabled, and carries the "Managed by the server" tooltip.
	 */
	private CycleButton<DecorationChoice> decorationStrategyButton(Mc3Config config) {
		Minecraft minecraft = Minecraft.getInstance();
		// A level with no integrated server means the client is connected to a remote server,
		// which owns this setting, so the button is locked.
		boolean remote = minecraft.level != null && minecraft.getSingleplayerServer() == null;

		// Unknown or missing config keys show as HALO. The config keeps its stored text until the
		// user cycles the button.
		DecorationChoice initial = DecorationChoice.ofConfig(config.decorationStrategy);
		CycleButton<DecorationChoice> button = CycleButton.<DecorationChoice>builder(DecorationChoice::label, initial)
			.withValues(DecorationChoice.values())
			.withTooltip(value -> Tooltip.create(remote ? SERVER_MANAGED_TOOLTIP : value.tooltip()))
			.create(DECORATION_STRATEGY, (cycle, value) -> {
				// The enum key, not the label, is persisted. Cycling always rewrites the config
				// with one of the three known keys.
				config.decorationStrategy = value.key();
				Mc3Config.save();
			});

		// Shows the configured value even while the button is disabled.
		button.setValue(initial);
		// Disabled rather than hidden, so a remote player still sees which strategy is configured.
		button.active = !remote;
		return button;
	}

	/** The three decoration release strategies, each pairing its config key with its UI label + tooltip. */
	private enum DecorationChoice {
		/**
		 * Keys are stored in the config file. Renaming one makes existing configs fall back to
		 * HALO.
		 */
		HALO(
			"halo",
			Component.literal("Halo"),
			Component.literal(
				"Decorates each cube from a shared 3x3 tile pass and releases it independently (default). "
					+ APPLY_TIMING_TEXT)),

		BATCH(
			"batch",
			Component.literal("Batch"),
			Component.literal(
				"Decorates 3x3x3 cube groups as a unit and releases all 27 members together. "
					+ APPLY_TIMING_TEXT)),

		SPILL(
			"spill",
			Component.literal("Spill"),
			Component.literal(
				"Shares band-aligned decoration passes but assembles and releases every cube independently. "
					+ APPLY_TIMING_TEXT));

		private final String key;
		private final Component label;
		private final Component tooltip;

		DecorationChoice(String key, Component label, Component tooltip) {
			this.key = key;
			this.label = label;
			this.tooltip = tooltip;
		}

		String key() {
			return key;
		}

		Component label() {
			return label;
		}

		Component tooltip() {
			return tooltip;
		}

		/** Map a persisted config key back to its choice, defaulting to {@link #HALO} for anything unknown. */
		static DecorationChoice ofConfig(String raw) {
			// Compared as choice.key.equals(raw), so a null raw matches nothing and yields HALO.
			for (DecorationChoice choice : values()) {
				if (choice.key.equals(raw)) {
					return choice;
				}
			}
			return HALO;
		}
	}

}
