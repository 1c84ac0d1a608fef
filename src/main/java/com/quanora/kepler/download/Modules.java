/*
 * Immutable pair of a module name and a version string. Equality and hash use both fields and
 * handle null. Parcelable support writes and reads the fields in the same order, so instances can
 * travel in Intents and Bundles.
 */
package com.quanora.kepler.download;

import android.os.Parcel;
import android.os.Parcelable;

import com.quanora.kepler.internal.Utility;

/**
 * A downloadable module of the SDK: its name and the integer version last installed.
 */
public class Modules implements Parcelable {
	private final String modulesName;
	private final String lastVersion;

	public Modules(String modulesName, String lastVersion) {
		this.modulesName = modulesName;
		this.lastVersion = lastVersion;
	}

	public String getModulesName() {
		return modulesName;
	}

	public String getLastVersion() {
		return lastVersion;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Modules)) {
			return false;
		}
		Modules other = (Modules) o;
		return Utility.areObjectsEqual(modulesName, other.modulesName)
				&& Utility.areObjectsEqual(lastVersion, other.lastVersion);
	}

	@Override
	public int hashCode() {
		// 31 times the name's hash plus the version's hash, with null counting as 0, so objects
		// that are equal under equals hash alike.
		return (modulesName == null ? 0 : modulesName.hashCode()) * 31
				+ (lastVersion == null ? 0 : lastVersion.hashCode());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(modulesName);
		dest.writeString(lastVersion);
	}

	public static final Creator<Modules> CREATOR = new Creator<Modules>() {
		@Override
		public Modules createFromParcel(Parcel source) {
			// Reads the name and then the version, the same order writeToParcel used. Swapping
			// either side would swap the fields.
			return new Modules(source.readString(), source.readString());
		}

		@Override
		public Modules[] newArray(int size) {
			return new Modules[size];
		}
	};
}
