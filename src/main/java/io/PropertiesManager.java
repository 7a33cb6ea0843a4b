package io;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds the run's properties, loaded once from a properties file
 *
 */
public class PropertiesManager {

    private static final Logger LOGGER = Logger.getLogger(PropertiesManager.class.getName());
    private static final Properties properties = new Properties();

    private PropertiesManager() {
    }

    /**
     * Reads a properties file; a file that can't be read ends the run with an error.
     *
     * @param fname properties file
     */
    public static void loadProperties(String fname) {
        try (InputStream is = Files.newInputStream(Paths.get(fname))) {
            properties.clear();
            properties.load(is);
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, "Unable to read properties file: {0}", fname);
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * @param key property name
     * @return the property's value, or null when the key is absent
     */
    public static String getProperty(String key) {
        return properties.getProperty(key);
    }

}
