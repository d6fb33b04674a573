package dev.mc3;

import dev.mc3.profile.IdleClockTrace;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;

/**
 * The mod's common entrypoint. Opens and closes the idle-clock trace's server tick windows; each
 * level tick runs inside the server tick, so its window folds into it as span {@code level.tick}.
 */
public class Mc3 implements ModInitializer {
	@Override
	public void onInitialize() {
		ServerTickEvents.START_SERVER_TICK.register(server -> IdleClockTrace.serverTickBegin());
		ServerTickEvents.END_SERVER_TICK.register(server -> IdleClockTrace.serverTickEnd());
		ServerTickEvents.START_WORLD_TICK.register(level -> IdleClockTrace.serverTickBegin());
		ServerTickEvents.END_WORLD_TICK.register(level -> IdleClockTrace.serverLevelTickEnd());
	}
}
