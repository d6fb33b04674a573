/* Stand-in for Fabric API's client tick events; the host fires them through each invoker. */
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

public final class ClientTickEvents {
	public static final Event<StartTick> START_CLIENT_TICK = new Event<>(
		listeners -> client -> listeners.forEach(listener -> listener.onStartTick(client)));
	public static final Event<EndTick> END_CLIENT_TICK = new Event<>(
		listeners -> client -> listeners.forEach(listener -> listener.onEndTick(client)));

	private ClientTickEvents() {
	}

	public interface StartTick {
		void onStartTick(Minecraft client);
	}

	public interface EndTick {
		void onEndTick(Minecraft client);
	}
}
