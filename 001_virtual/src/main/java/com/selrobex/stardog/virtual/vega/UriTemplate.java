package com.selrobex.stardog.virtual.vega;

import eu.optique.api.mapping.impl.TemplateImpl;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An R2RML string template, such as http://ex.org/emp/{ID}/{NAME}, used to match values against it
 * and to split a matching value into the texts of the template's variables. A backslash escapes
 * the next character, so \{ and \} are plain braces.
 */
public class UriTemplate {

    private final List<String> mVariableNames;

    private final Pattern mPattern;

    private final boolean mPercentDecode;

    /**
     * @param theIgnoreCase  whether the constant text matches regardless of case
     * @param thePercentDecode whether the captured texts are percent-decoded
     */
    public UriTemplate(String theTemplate, boolean theIgnoreCase, boolean thePercentDecode) {
        mPercentDecode = thePercentDecode;

        TemplateImpl aTemplate = new TemplateImpl(theTemplate);
        mVariableNames = aTemplate.getColumnNames();
        // segment i is the text before variable i; a last segment is the text after the last variable
        StringBuilder aRegex = new StringBuilder();
        for (int i = 0; i < aTemplate.getStringSegments().size(); i++) {
            aRegex.append(Pattern.quote(aTemplate.getStringSegment(i)));
            if (i < mVariableNames.size()) {
                aRegex.append("(.*?)");
            }
        }

        mPattern = Pattern.compile(aRegex.toString(), theIgnoreCase ? Pattern.CASE_INSENSITIVE | Pattern.DOTALL : Pattern.DOTALL);
    }

    public boolean matches(String theValue) {
        return mPattern.matcher(theValue).matches();
    }

    /**
     * The text of each variable in the value, or empty when the value does not fit the template.
     * A variable that occurs twice must have the same text both times.
     */
    public Optional<Map<String, String>> match(String theValue) {
        Matcher aMatcher = mPattern.matcher(theValue);
        if (!aMatcher.matches()) {
            return Optional.empty();
        }
        Map<String, String> aValues = new LinkedHashMap<>();
        for (int i = 0; i < mVariableNames.size(); i++) {
            String aText = aMatcher.group(i + 1);
            if (mPercentDecode) {
                aText = VegaEncodeForIri.decodeIriPercentEncoding(aText);
            }
            String aPrevious = aValues.put(mVariableNames.get(i), aText);
            if (aPrevious != null && !aPrevious.equals(aText)) {
                return Optional.empty();
            }
        }
        return Optional.of(aValues);
    }

    public List<String> getVariableNames() {
        return mVariableNames;
    }
}
