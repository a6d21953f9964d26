// Stands in for the host RDF database server: properties whose values need not be strings.
package com.selrobex.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class EnhancedProperties extends Properties {

    public EnhancedProperties() {
    }

    /**
     * Loads key=value lines.
     */
    public EnhancedProperties(InputStream theStream) throws IOException {
        load(theStream);
    }

    /**
     * A value that is not a String is given in its string form.
     */
    @Override
    public String getProperty(String theKey) {
        Object aValue = get(theKey);
        return aValue == null || aValue instanceof String ? super.getProperty(theKey) : String.valueOf(aValue);
    }
}
