package com.jaldevik.kmip;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * KMIP configuration helpers.
 */
public class Kmip {
    /**
     * Returns the properties read from the given file.
     */
    public static Map<String, String> readProperties(String file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            return readProperties(in);
        } finally {
            in.close();
        }
    }

    /**
     * Returns the properties read from the given stream.
     */
    public static Map<String, String> readProperties(InputStream stream) throws IOException {
        Properties p = new Properties();
        p.load(stream);
        Map<String, String> map = new HashMap<String, String>();
        for (String name : p.stringPropertyNames()) {
            map.put(name, p.getProperty(name));
        }
        return map;
    }
}
