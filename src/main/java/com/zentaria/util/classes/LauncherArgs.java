package com.zentaria.util.classes;

import com.zentaria.systemutils.SystemUtil;

import java.io.File;

/**
 * Builds the command lines that start the applications.
 */
public class LauncherArgs {

    private LauncherArgs() {   }

    /**
     * The arguments that start an application: its launcher in the launch folder.
     * @param app The application's name, which is also its launcher's name.
     * @param launchDir The folder that holds the launchers.
     * @return The launch command, one argument an element.
     */
    public static String[] getLaunchCommand(final String app, final String launchDir) {
        final String launcher = SystemUtil.isWindows() ? app + ".exe" : app;
        return new String[]{ new File(launchDir, launcher).getAbsolutePath() };
    }
}
