/*
 * Checks ModulesManager's record of the "face" module: that a saved entry is held by the manager
 * and by a new ModulesCache, that a ModulesTracker hears only real version changes until it stops
 * tracking, how versions are compared, and that clear removes both the entry and the installed
 * file. set saves a module and idles the main looper so anything the save posts, such as tracker
 * callbacks, has run before the checks.
 */
package com.quanora.kepler.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.quanora.kepler.KeplerSdk;
import com.quanora.kepler.plugin.APPluginUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModulesManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ModulesManager manager;

    @Before
    public void setUp() {
        KeplerSdk.sdkInitialize(context);
        manager = ModulesManager.getInstance();
    }

    private void set(String version) {
        manager.set("face", new Modules("face", version));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void savedModulesLastAndChangesAreBroadcast() {
        final List<Modules[]> changes = new ArrayList<>();
        ModulesTracker tracker = new ModulesTracker() {
            @Override
            protected void onCurrentModulesChanged(Modules oldModules, Modules currentModules) {
                changes.add(new Modules[]{oldModules, currentModules});
            }
        };
        set("1");
        assertTrue(manager.contains("face"));
        assertEquals(new Modules("face", "1"), manager.load("face"));
        // A new ModulesCache reads the same entry, so the save is persisted, not only kept in the
        // manager.
        assertEquals(new Modules("face", "1"), new ModulesCache().load("face"));
        set("1");
        // Neither the first save nor saving the same version again is reported to the tracker.
        assertTrue(changes.isEmpty());

        set("2");
        assertEquals(1, changes.size());
        assertEquals(new Modules("face", "1"), changes.get(0)[0]);
        assertEquals(new Modules("face", "2"), changes.get(0)[1]);

        // After stopTracking, a later change is no longer reported.
        tracker.stopTracking();
        set("3");
        assertEquals(1, changes.size());
    }

    @Test
    public void isEComparesIntegerVersions() {
        // With nothing stored any module needs an update; after version 9 is stored, 10 is newer
        // while 9 and 8 are not, so versions compare as integers, since as strings "10" would sort
        // before "9".
        assertTrue(manager.needsUpdate(new Modules("face", "1")));
        set("9");
        assertTrue(manager.needsUpdate(new Modules("face", "10")));
        assertFalse(manager.needsUpdate(new Modules("face", "9")));
        assertFalse(manager.needsUpdate(new Modules("face", "8")));
    }

    @Test
    public void clearDropsTheEntryAndTheInstallFile() throws Exception {
        set("1");
        File installed = APPluginUtils.getInstallPath(context, "face");
        assertTrue(installed.createNewFile());
        // clear returns true when it removes the entry and the install file, and false when called
        // again with nothing left.
        assertTrue(manager.clear(context, "face"));
        assertFalse(manager.contains("face"));
        assertFalse(installed.exists());
        assertFalse(manager.clear(context, "face"));
    }
}
