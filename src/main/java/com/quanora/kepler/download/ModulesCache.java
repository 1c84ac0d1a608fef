/*
 * Per-key store of Modules in a private SharedPreferences file. save writes the name and version
 * as a JSON string under the given key, and load parses it back. contains and clear check for or
 * remove that key. Every call reads KeplerSdk's context, so the SDK must be initialized first.
 */
package com.quanora.kepler.download;

import android.content.Context;
import android.content.SharedPreferences;

import com.quanora.kepler.KeplerSdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Saved modules, one JSON entry per name in SharedPreferences, so they outlast the process.
 */
class ModulesCache {
	private static final String PREFS_NAME = "com.quanora.kepler.download.ModulesCache";
	private static final String NAME = "modulesName";
	private static final String VERSION = "lastVersion";

	private SharedPreferences prefs() {
		return KeplerSdk.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	Modules load(String modulesName) {
		// Returns null for a missing entry, and also for stored text that is not valid JSON.
		String json = prefs().getString(modulesName, null);
		if (json == null) {
			return null;
		}
		try {
			JSONObject object = new JSONObject(json);
			// The null fallback keeps an absent field null instead of turning it into an empty
			// string.
			return new Modules(object.optString(NAME, null), object.optString(VERSION, null));
		} catch (JSONException e) {
			return null;
		}
	}

	boolean contains(String modulesName) {
		return prefs().contains(modulesName);
	}

	void save(String modulesName, Modules modules) {
		JSONObject object = new JSONObject();
		try {
			object.put(NAME, modules.getModulesName());
			object.put(VERSION, modules.getLastVersion());
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		// The key is the argument, not the module's own name, so the caller chooses the lookup
		// key.
		prefs().edit().putString(modulesName, object.toString()).apply();
	}

	void clear(String modulesName) {
		prefs().edit().remove(modulesName).apply();
	}
}
