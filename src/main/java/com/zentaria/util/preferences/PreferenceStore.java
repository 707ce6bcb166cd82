/*
 * Loads a preference file into a new Properties object through one shared instance; each call
 * reads the file again, and nothing is kept between calls.
 */
package com.zentaria.util.preferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads preference files.
 */
public class PreferenceStore {

    private static final PreferenceStore instance = new PreferenceStore();

    private PreferenceStore() {   }

    public static PreferenceStore getInstance() {
        return instance;
    }

    /**
     * The properties that a preference file holds.
     */
    public Properties loadProperties(final File file) throws IOException {
        final Properties properties = new Properties();
        // try-with-resources closes the stream even when load throws; a missing file fails with
        // FileNotFoundException.
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        return properties;
    }
}
