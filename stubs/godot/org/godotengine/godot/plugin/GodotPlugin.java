/*
 * Stand-in for the Godot engine's GodotPlugin (4.6), with only the members that the two plugins and
 * the example host call. Like the engine, emitSignal refuses a signal that getPluginSignals does
 * not list or whose arguments don't match its types. The engine's host thread is the thread that
 * runs the script; here that is the main thread.
 */
package org.godotengine.godot.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.Set;

import org.godotengine.godot.Godot;

public abstract class GodotPlugin {
	private final Godot godot;

	public GodotPlugin(Godot godot) {
		this.godot = godot;
	}

	protected Activity getActivity() {
		return godot.getActivity();
	}

	public abstract String getPluginName();

	public Set<SignalInfo> getPluginSignals() {
		return Collections.emptySet();
	}

	public void onMainActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public boolean onMainBackPressed() {
		return false;
	}

	public void onMainDestroy() {
	}

	public void runOnUiThread(Runnable action) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			action.run();
		} else {
			new Handler(Looper.getMainLooper()).post(action);
		}
	}

	protected void runOnHostThread(Runnable action) {
		runOnUiThread(action);
	}

	protected void emitSignal(SignalInfo signalInfo, Object... args) {
		SignalInfo registered = null;
		for (SignalInfo s : getPluginSignals()) {
			if (s.equals(signalInfo)) {
				registered = s;
			}
		}
		if (registered == null) {
			throw new IllegalArgumentException("Signal " + signalInfo.getName() + " is not registered");
		}
		Class<?>[] types = registered.getParamTypes();
		if (types.length != args.length) {
			throw new IllegalArgumentException("Wrong argument count for signal " + signalInfo.getName());
		}
		for (int i = 0; i < types.length; i++) {
			if (!types[i].isInstance(args[i])) {
				throw new IllegalArgumentException("Wrong type of argument " + i + " for signal " + signalInfo.getName());
			}
		}
		godot.onPluginSignal(getPluginName(), signalInfo.getName(), args);
	}
}
