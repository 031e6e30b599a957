/*
 * Makes Robolectric configure the test as the watch app by reading its build properties from
 * watch_config.properties, a resource next to this class.
 */
package com.ixbeto.glideapp;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Runs a test as the watch app: Robolectric loads the watch's manifest (src/watch/AndroidManifest.xml, Application
 * WearMainApp) and its resource apk (target/watch-resources.ap_) instead of the phone's test_config.properties.
 */
public class WatchTestRunner extends RobolectricTestRunner {
    public WatchTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Properties getBuildSystemApiProperties() {
        Properties properties = new Properties();
        try (InputStream in = WatchTestRunner.class.getResourceAsStream("watch_config.properties")) {
            properties.load(in);
        } catch (IOException e) {
            // A failed read is rethrown unchecked, since the overridden method declares no checked
            // exceptions.
            throw new UncheckedIOException(e);
        }
        return properties;
    }
}
