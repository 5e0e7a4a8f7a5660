/*
 * Stand-in for the Godot engine (org.godotengine:godot 4.6), not the engine itself: it holds the
 * activity that the plugins draw on and hands their signals to whoever listens, as the engine
 * hands them to the game's script.
 */
package org.godotengine.godot;

import android.app.Activity;

public class Godot {
	/** What the engine's script side would receive: one call per emitted signal. */
	public interface SignalListener {
		void onSignal(String pluginName, String signalName, Object[] args);
	}

	private final Activity activity;
	private final SignalListener listener;

	public Godot(Activity activity, SignalListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	public Activity getActivity() {
		return activity;
	}

	public void onPluginSignal(String pluginName, String signalName, Object[] args) {
		listener.onSignal(pluginName, signalName, args);
	}
}
