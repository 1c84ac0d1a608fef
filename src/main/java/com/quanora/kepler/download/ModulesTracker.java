/*
 * Base class that listens through LocalBroadcastManager for the modules-changed broadcast sent by
 * ModulesManager and hands the old and new Modules to onCurrentModulesChanged. Construction
 * requires an initialized SDK and starts tracking at once. stopTracking unregisters the receiver
 * and startTracking registers it again, and the isTracking flag turns repeated calls into no-ops.
 * The receiver stays registered until stopTracking is called.
 */
package com.quanora.kepler.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.quanora.kepler.KeplerSdk;
import com.quanora.kepler.internal.Validate;

public abstract class ModulesTracker {
	private final BroadcastReceiver receiver;
	private final LocalBroadcastManager broadcastManager;
	private boolean isTracking = false;

	public ModulesTracker() {
		Validate.sdkInitialized();

		// One receiver instance is kept so that the same object is both registered and
		// unregistered.
		receiver = new ModulesBroadcastReceiver();
		broadcastManager = LocalBroadcastManager.getInstance(KeplerSdk
				.getApplicationContext());

		startTracking();
	}

	public void startTracking() {
		if (!isTracking) {
			addBroadcastReceiver();
			isTracking = true;
		}
	}

	public void stopTracking() {
		if (isTracking) {
			broadcastManager.unregisterReceiver(receiver);
			isTracking = false;
		}
	}

	public boolean isTracking() {
		return isTracking;
	}

	/**
	 * Override this method to receive notifications of changes to the current
	 * modules.
	 *
	 * @param oldModules
	 *            the old modules
	 * @param currentModules
	 *            the current modules
	 */
	protected abstract void onCurrentModulesChanged(Modules oldModules,
			Modules currentModules);

	private void addBroadcastReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ModulesManager.ACTION_CURRENT_MODULES_CHANGED);
		broadcastManager.registerReceiver(receiver, filter);
	}

	private class ModulesBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Modules oldmodules = null;
			Modules newmodules = null;

			String action = intent.getAction();
			if (ModulesManager.ACTION_CURRENT_MODULES_CHANGED.equals(action)) {
				// Either extra may be absent, and the callback then receives null for it.
				if (intent.hasExtra(ModulesManager.EXTRA_OLD_MODULES)) {
					oldmodules = intent
							.getParcelableExtra(ModulesManager.EXTRA_OLD_MODULES);
				}
				if (intent.hasExtra(ModulesManager.EXTRA_NEW_MODULES)) {
					newmodules = intent
							.getParcelableExtra(ModulesManager.EXTRA_NEW_MODULES);
				}
				// LocalBroadcastManager delivers broadcasts on the main thread, so the callback
				// runs there and may touch views.
				onCurrentModulesChanged(oldmodules, newmodules);
			}
		}
	}
}
