/* Stand-in for Fabric API's server tick events; the host fires them through each invoker. */
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

public final class ServerTickEvents {
	public static final Event<StartTick> START_SERVER_TICK = new Event<>(
		listeners -> server -> listeners.forEach(listener -> listener.onStartTick(server)));
	public static final Event<EndTick> END_SERVER_TICK = new Event<>(
		listeners -> server -> listeners.forEach(listener -> listener.onEndTick(server)));
	public static final Event<StartWorldTick> START_WORLD_TICK = new Event<>(
		listeners -> level -> listeners.forEach(listener -> listener.onStartTick(level)));
	public static final Event<EndWorldTick> END_WORLD_TICK = new Event<>(
		listeners -> level -> listeners.forEach(listener -> listener.onEndTick(level)));

	private ServerTickEvents() {
	}

	public interface StartTick {
		void onStartTick(MinecraftServer server);
	}

	public interface EndTick {
		void onEndTick(MinecraftServer server);
	}

	public interface StartWorldTick {
		void onStartTick(ServerLevel world);
	}

	public interface EndWorldTick {
		void onEndTick(ServerLevel world);
	}
}
