package com.ixnera.idai.pa;

import static com.ixnera.idai.pa.AppTestSupport.server;
import static com.ixnera.idai.pa.AppTestSupport.visibleTexts;

import com.ixnera.idai.pa.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: starts the stand-ins, launches MainActivity under Robolectric and
 * prints the texts its first screen shows. Not part of the test run (its name is no test's).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void launch() {
        server();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("== " + main.getTitle() + ": " + main.getClass().getSimpleName());
        for (String text : visibleTexts(main.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
    }
}
