package com.selrobex.stardog.virtual.vega;

import com.google.common.base.CharMatcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decodes and encodes the percent-encoding of IRIs in a virtual query
 */
public class VegaEncodeForIri {

    private static final Logger log = LoggerFactory.getLogger(VegaEncodeForIri.class);

    /**
     * This matches characters to encode: anything that is not a letter, a digit, one of "-._~", or
     * in U+00A0–U+FFFF.
     */
    private static final CharMatcher RESERVED_CHARACTER_MATCHER = CharMatcher.JAVA_LETTER_OR_DIGIT
        .or(CharMatcher.anyOf("-._~"))
        .or(CharMatcher.inRange('\u00A0', '\uFFFF'))
        .negate()
        .precomputed();

    /**
     * Decodes all percent-encoded individual characters in the given IRI.  Invalid percent-encoding is treated as un-encoded.
     * @param encodedIri the percent-encoded IRI string
     * @return a copy of the IRI, with all valid percent-encoded characters decoded
     */
    public static String decodeIriPercentEncoding(final String encodedIri) {
        final int length = encodedIri.length();

        // first see if we even need to copy characters
        int i = 0;
        // When there is no '%', the input is returned unchanged and nothing is copied.
        while(i < length && encodedIri.charAt(i) != '%') {
            i++;
        }

        if (i == length) {
            return encodedIri;
        }

        final StringBuilder strBuilder = new StringBuilder(encodedIri.substring(0, i));

        // continue to iterate, using the substring before the first %
        // as the starting point
        for(int j=i; j< length; j++) {
            final char c = encodedIri.charAt(j);
            if (c != '%') {
                strBuilder.append(c);
                continue;
            }
            // Invalid % encoding, too close to the end for two digits to follow
            if (j > (length - 3)) {
                log.warn("Error decoding an encoded IRI from the query. Percent fragment found at end of IRI: {}",
                         encodedIri);
                strBuilder.append(c);
                continue;
            }
            // Decode pair of digits following precent sign
            if (isHexDigit(encodedIri.charAt(j+1)) && isHexDigit(encodedIri.charAt(j+2))) {
                // Each escape decodes to one char; for example, "%41" gives 'A'. j += 2 skips the
                // two digits just consumed.
                final char decodedChar = (char) Integer.parseInt(encodedIri.substring(j+1, j+3), 16);
                strBuilder.append(decodedChar);
                j += 2;
            } else {
                // j <= length - 3 here, so substring(j, j + 3) stays in bounds.
                log.warn("Error decoding an encoded IRI from the query. Expected two digits following % character. Found: {}\nProblematic URI: {}",
                         encodedIri.substring(j, j+3),
                         encodedIri);
                strBuilder.append(c);
                continue;
            }
        }

        return strBuilder.toString();
    }

    private static boolean isHexDigit(char theCh) {
        return Character.isDigit(theCh) || (theCh >= 'A' && theCh <= 'F') || (theCh >= 'a' && theCh <= 'f');
    }

    public static String encodeIriPercentEncoding(final String iri) {
        final int length = iri.length();

        // first see if we even need to copy characters
        int i = 0;
        // When nothing needs encoding, the input is returned unchanged.
        while(i < length && !RESERVED_CHARACTER_MATCHER.matches(iri.charAt(i))) {
            i++;
        }

        if (i == length) {
            return iri;
        }

        final StringBuilder strBuilder = new StringBuilder(iri.substring(0, i));

        // continue to iterate, using the substring before the first reserved
        // character as the starting point
        for(int j=i; j< length; j++) {
            final char c = iri.charAt(j);

            if (RESERVED_CHARACTER_MATCHER.matches(c)) {
                // The char is written as two uppercase hex digits of its low byte. For example, '
                // ' becomes "%20" and '/' becomes "%2F".
                strBuilder.append("%").append(String.format("%02X", (byte)c));
            }
            else {
                strBuilder.append(c);
            }
        }

        return strBuilder.toString();
    }
}
