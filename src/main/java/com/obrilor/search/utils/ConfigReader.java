/*
 * Loads a properties file into memory once and answers lookups with a caller-supplied default.
 */
package com.obrilor.search.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class ConfigReader
{
    private final Properties properties = new Properties();

    public ConfigReader(File file)
    {
        // A missing file leaves the properties empty, so every lookup returns its default; read
        // errors are rethrown unchecked.
        if (!file.exists())
            return;
        try (InputStream in = new FileInputStream(file))
        {
            properties.load(in);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    public String getValue(String key, String defaultValue)
    {
        return properties.getProperty(key, defaultValue);
    }
}
