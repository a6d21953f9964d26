// Stands in for the R2RML API's TemplateImpl, whose published releases lack getStringSegments().
package eu.optique.api.mapping.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An R2RML string template such as "http://ex.org/{ID}/{NAME}.html". String segment i is the text
 * before column i ("" if none); a last segment holds the text after the last column when there is
 * any. A backslash takes the next character as text, so \{ and \} are braces.
 */
public class TemplateImpl {

    private final String mTemplate;

    private final List<String> mSegments = new ArrayList<>();

    private final List<String> mColumns = new ArrayList<>();

    public TemplateImpl(String theTemplate) {
        mTemplate = theTemplate;
        StringBuilder aText = new StringBuilder();
        for (int i = 0; i < theTemplate.length(); i++) {
            char c = theTemplate.charAt(i);
            if (c == '\\' && i + 1 < theTemplate.length()) {
                aText.append(theTemplate.charAt(++i));
            }
            else if (c == '{') {
                int aEnd = theTemplate.indexOf('}', i);
                if (aEnd < 0) {
                    throw new IllegalArgumentException("Unclosed { in template: " + theTemplate);
                }
                mSegments.add(aText.toString());
                aText.setLength(0);
                mColumns.add(theTemplate.substring(i + 1, aEnd));
                i = aEnd;
            }
            else {
                aText.append(c);
            }
        }
        if (aText.length() > 0) {
            mSegments.add(aText.toString());
        }
    }

    public List<String> getColumnNames() {
        return Collections.unmodifiableList(mColumns);
    }

    public String getColumnName(int theIndex) {
        return mColumns.get(theIndex);
    }

    public List<String> getStringSegments() {
        return Collections.unmodifiableList(mSegments);
    }

    public String getStringSegment(int theIndex) {
        return mSegments.get(theIndex);
    }

    @Override
    public String toString() {
        return mTemplate;
    }
}
