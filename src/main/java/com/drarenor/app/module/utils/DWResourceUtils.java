/*
 * Loads a named classpath resource, resolved through this class's own class loader, into a new
 * Properties object.
 */
package com.drarenor.app.module.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Reads settings files from the classpath.
 */
public class DWResourceUtils {

    public static Properties getProperties(String fileName) {
        Properties properties = new Properties();
        try(InputStream in = DWResourceUtils.class.getClassLoader().getResourceAsStream(fileName)){
            properties.load(in);
        }catch (IOException e){
            // Read failures are rethrown unchecked, so callers need no throws clause.
            throw new UncheckedIOException(e);
        }
        return properties;
    }
}
