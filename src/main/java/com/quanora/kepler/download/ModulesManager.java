/*
 * Process-wide singleton in front of a ModulesCache keyed by module name. Lookups and saves pass
 * straight to the cache. Saving over an existing entry that differs sends a local broadcast
 * carrying the old and new Modules, which ModulesTracker subclasses receive. needsUpdate compares
 * last-version strings as integers, and clear drops the cache entry and deletes the installed
 * plugin file. The first getInstance call reads the application context from KeplerSdk.
 */
package com.quanora.kepler.download;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.quanora.kepler.KeplerSdk;
import com.quanora.kepler.internal.Utility;
import com.quanora.kepler.internal.Validate;
import com.quanora.kepler.plugin.APPluginUtils;

import java.io.File;

public class ModulesManager {
	static final String EXTRA_NEW_MODULES = "com.quanora.kepler.EXTRA_NEW_MODULES";
	static final String EXTRA_OLD_MODULES = "com.quanora.kepler.EXTRA_OLD_MODULES";
	static final String ACTION_CURRENT_MODULES_CHANGED = "com.quanora.kepler.ACTION_CURRENT_MODULES_CHANGED";

	/**
	 * volatile makes the double-checked locking in getInstance publish a fully built instance to
	 * other threads.
	 */
	private static volatile ModulesManager instance;
	/**
	 * These static fields are set by the constructor, so the static broadcast helper can reach
	 * them; getInstance is the only place that creates an instance.
	 */
	private static ModulesCache modulesCache;
	private static LocalBroadcastManager localBroadcastManager;

	private ModulesManager(final LocalBroadcastManager localBroadcastManager,
			final ModulesCache modulesCache) {
		Validate.notNull(localBroadcastManager, "localBroadcastManager");
		Validate.notNull(modulesCache, "modulesCache");
		ModulesManager.localBroadcastManager = localBroadcastManager;
		ModulesManager.modulesCache = modulesCache;
	}

	public static ModulesManager getInstance() {
		if (instance == null) {
			synchronized (ModulesManager.class) {
				if (instance == null) {
					Context applicationContext = KeplerSdk
							.getApplicationContext();
					LocalBroadcastManager localBroadcastManager = LocalBroadcastManager
							.getInstance(applicationContext);
					instance = new ModulesManager(localBroadcastManager,
							new ModulesCache());
				}
			}
		}
		return instance;
	}

	public Modules load(String modulesName)
	{
		return modulesCache.load(modulesName);
	}
	
	public boolean contains(String modulesName)
	{
		return modulesCache.contains(modulesName);
	}
	
	public void set(String modulesName, Modules modules) {
		this.set(modulesName, modules, true);
	}
	
	/**
	 * 判断是否需要更新
	 * @param newModules
	 * @return
	 */
	public boolean needsUpdate(Modules newModules)
	{
		boolean ret = false;
		String modulesName = newModules.getModulesName();
		if(modulesCache.contains(modulesName))
		{
			Modules oldModules = modulesCache.load(modulesName);
			// Versions are strings parsed as decimal ints, so new "12" against old "9" gives true
			// where a string comparison would not; equal versions give false, and non-numeric text
			// throws NumberFormatException.
			ret = Integer.valueOf(newModules.getLastVersion()) > Integer
					.valueOf(oldModules.getLastVersion());
		}
		else
		{
			// A name that is not cached always counts as needing an update.
			ret = true;
		}
		
		return ret;
	}
	
	public boolean clear(Context context,String modulesName)
	{
		if(modulesCache.contains(modulesName))
		{
			modulesCache.clear(modulesName);
		}
		
		File file = APPluginUtils.getInstallPath(context, modulesName);
		if(file != null && file.exists())
		{
			// The return value reflects only the file deletion; the cache entry is cleared first,
			// and false is returned when no file exists.
			return file.delete();
		}
		
		return false;
	}
	
	private void set(final String modulesName, final Modules currentModules,
			final boolean writeToCache) {
		if (writeToCache) {
			// The first save under a name sends no broadcast, because there is no old value to
			// compare.
			if (modulesCache.contains(modulesName)) {
				Modules oldModules = modulesCache.load(modulesName);
				boolean modulesChanged = !Utility.areObjectsEqual(oldModules,
						currentModules);
				if (modulesChanged) {
					sendModulesChangedBroadcast(oldModules, currentModules);
				}
			}

			// Save the modules to the cache
			modulesCache.save(modulesName, currentModules);
		}
	}
	
	private static void sendModulesChangedBroadcast(final Modules oldModules,
			final Modules currentModules) {
		Intent intent = new Intent(ACTION_CURRENT_MODULES_CHANGED);
		intent.putExtra(EXTRA_OLD_MODULES, oldModules);
		intent.putExtra(EXTRA_NEW_MODULES, currentModules);

		localBroadcastManager.sendBroadcast(intent);
	}
}
