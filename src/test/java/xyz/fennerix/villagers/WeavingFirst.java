/*
 * Starts the host's mixin weaving when the test run opens, before JUnit reads a test class: reading
 * its methods loads the classes their signatures name, and a mixin target loaded before the weaving
 * would stay unwoven.
 */
package xyz.fennerix.villagers;

import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

public class WeavingFirst implements LauncherSessionListener {
    @Override
    public void launcherSessionOpened(LauncherSession session) {
        host.Weaver.start();
    }
}
