package testing;

import java.security.Permission;

/**
 * Turns the app's System.exit into an exception the test catches, so that "the app exits" can be
 * seen without ending the test JVM.
 */
public class NoExit extends SecurityManager {

    public static class Exited extends RuntimeException {
    }

    @Override
    public void checkPermission(Permission perm) {
    }

    @Override
    public void checkExit(int status) {
        throw new Exited();
    }

    /** Runs the action and tells whether the app called System.exit in it. */
    public static boolean exits(Runnable action) {
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new NoExit());
        try {
            action.run();
            return false;
        } catch (Exited e) {
            return true;
        } finally {
            System.setSecurityManager(before);
        }
    }
}
