package dev.mc3.client;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;
import dev.mc3.profile.IdleClockTrace;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

/**
 * The mod's client entrypoint, which opens and closes the idle-clock trace's client tick windows,
 * and its Mod Menu entrypoint, which hands Mod Menu the settings screen.
 */
public class Mc3Client implements ClientModInitializer, ModMenuApi {
	@Override
	public void onInitializeClient() {
		ClientTickEvents.START_CLIENT_TICK.register(client -> IdleClockTrace.clientTickBegin());
		ClientTickEvents.END_CLIENT_TICK.register(client -> IdleClockTrace.clientTickEnd());
	}

	@Override
	public ConfigScreenFactory<?> getModConfigScreenFactory() {
		return Mc3SettingsScreen::new;
	}
}
