package com.zentaria.systemutils;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;

/**
 * Facts about the system and the installation.
 */
public class SystemUtil {

    private static final String PASSWORD_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom random = new SecureRandom();

    private SystemUtil() {   }

    /**
     * The folder that holds the launchers: cs.root, else fl.root, else the working directory.
     */
    public static String getLaunchDir() {
        return System.getProperty("cs.root", System.getProperty("fl.root", System.getProperty("user.dir")));
    }

    public static boolean isWindows() {
        return System.getProperty("os.name").toLowerCase().startsWith("windows");
    }

    /**
     * The path quoted where it holds a space, so that it stays one argument.
     */
    public static String escapePath(final String path) {
        return path.indexOf(' ') >= 0 ? "\"" + path + "\"" : path;
    }

    /**
     * A new, empty temporary file that is removed when the program exits.
     */
    public static File createTempFile(final String suffix) throws IOException {
        final File file = File.createTempFile("zentaria", suffix);
        file.deleteOnExit();
        return file;
    }

    /**
     * The user's settings folder: cs.prefsdir, else .zentaria in the user's home.
     */
    public static String getSettingsDirName() {
        return System.getProperty("cs.prefsdir", new File(System.getProperty("user.home"), ".zentaria").getPath());
    }

    /**
     * The documentation root: cs.docroot, else the help folder in the launch folder.
     */
    public static String getDocRoot() {
        return System.getProperty("cs.docroot", new File(getLaunchDir(), "help").getPath());
    }

    /**
     * A random password of letters and digits.
     */
    public static String generateRandomPassword(final int length) {
        final StringBuilder password = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            password.append(PASSWORD_CHARS.charAt(random.nextInt(PASSWORD_CHARS.length())));
        }
        return password.toString();
    }
}
