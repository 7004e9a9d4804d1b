/*
 * Singleton parser that turns a Roman numeral string into an int, returning -1 if any character is
 * outside IVXLCDM.
 */
package app.book.reader;

/**
 * Converts roman numerals to decimal values.
 */
public class RomanNumerals {

    private static RomanNumerals INSTANCE = new RomanNumerals();

    private RomanNumerals() {
    }

    public static RomanNumerals getInstance() {
        return INSTANCE;
    }

    public int parse(String r) {
        int val = 0;
        // Upper-casing lets lowercase input such as "xiv" parse; an empty string yields 0.
        r = r.toUpperCase();
        int i = 0;
        while (i < r.length()) {
            int d = romanValue(r.charAt(i));
            if (d == -1) {
                return -1;
            }
            if (i + 1 < r.length()) {
                int d1 = romanValue(r.charAt(i + 1));
                if (d1 == -1) {
                    return -1;
                }
                if (d >= d1) {
                    val += d;
                } else {
                    val = val - d + d1;
                    i++; // skips following
                }
            } else {
                val += d;
            }
            i++;
        }
        return val;
    }

    /**
     * This package-private lookup returns -1 for any non-numeral, and parse checks for that before
     * using the value.
     */
    int romanValue(char p_char) {
        if (p_char == 'I') {
            return 1;
        }
        if (p_char == 'V') {
            return 5;
        }
        if (p_char == 'X') {
            return 10;
        }
        if (p_char == 'L') {
            return 50;
        }
        if (p_char == 'C') {
            return 100;
        }
        if (p_char == 'D') {
            return 500;
        }
        if (p_char == 'M') {
            return 1000;
        }
        return -1;
    }
}
