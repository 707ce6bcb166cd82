package com.zentaria.util.methods;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

/**
 * File helpers.
 */
public class FlFileUtil {

    private FlFileUtil() {   }

    /**
     * Copies a file, replacing the target if it exists.
     */
    public static void copyFile(final File source, final File target) throws IOException {
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Appends each string as a line to the end of the file.
     */
    public static void appendLines(final File file, final String[] lines) throws IOException {
        Files.write(file.toPath(), Arrays.asList(lines), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
}
