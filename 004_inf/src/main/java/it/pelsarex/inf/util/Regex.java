package it.pelsarex.inf.util;

import java.util.regex.Pattern;

/**
 * Input patterns. Text a pattern accepts is safe for the parse that follows it
 * (Integer.parseInt, hence at most nine digits; Timestamp.valueOf).
 */
public class Regex {
    public static final Pattern INTEGER = Pattern.compile("-?\\d{1,9}");
    public static final Pattern INTEGER_ABS = Pattern.compile("\\d{1,9}");
    public static final Pattern DIGITS = Pattern.compile("\\d+");
    public static final Pattern ALPHANUMERIC = Pattern.compile("[A-Za-z0-9]+");
    public static final Pattern ALPHANUMERIC_WITH_SPACES = Pattern.compile("[A-Za-z0-9 ]+");
    public static final Pattern ALPHABETIC_WITH_SPACES = Pattern.compile("[A-Za-z ]+");
    // Used with find(), so it is anchored at the start.
    public static final Pattern START_WITH_LETTER = Pattern.compile("^[A-Za-z]");
    public static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
    public static final Pattern SSN = Pattern.compile("[A-Z]{6}\\d{2}[A-Z]\\d{2}[A-Z]\\d{3}[A-Z]");
    // An optional ./ or ../ or /, folders, then a file name that ends in an extension.
    public static final Pattern PATH = Pattern.compile("(\\.{0,2}/)?([\\w.-]+/)*[\\w-]+\\.[A-Za-z0-9]+");
    public static final Pattern TIMESTAMP = Pattern.compile(
            "\\d{4}-(0[1-9]|1[0-2])-(0[1-9]|[12]\\d|3[01]) ([01]\\d|2[0-3]):[0-5]\\d:[0-5]\\d");

    private Regex() {
    }
}
