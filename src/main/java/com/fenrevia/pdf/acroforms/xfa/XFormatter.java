package com.fenrevia.pdf.acroforms.xfa;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * A class to store various methods that are useful for tasks such as reformatting data.
 * Data from XFA display pattern picture clauses are formatted as required, using DecimalFormat.
 *
 */
public class XFormatter {

    /**
     * Used by numeric data elements, which must begin with numbers. In addition to the generic Pattern_clauses, there are the following pattern clauses:
     * Z: Specifies that zero values should be treated as blank. If the value is not zero, display the digit.
     * If the value is zero, leave the place blank as if it were a trailing zero (9) or a zero in a fractional part (8).
     * z: Specifies that zero values should be treated as blank. If the value is not zero, display the digit.
     * If the value is zero, leave the place blank as if it were a leading zero (Z or 9).
     *
     * @param pattern The display picture clause, may contain FLTNUM Pattern_clauses
     * @param data    The field contents to be formatted, numerical only
     * @return The formatted string containing numbers from data
     */
    public static String getFormattedNumeric(String pattern, String data) {
        // Any failure, including unparseable or null data or a pattern DecimalFormat rejects, ends
        // in the catch and returns data unchanged.
        try {
            final double unformatted = Double.parseDouble(data);
            final ArrayList<String> patternClauses = new ArrayList<>();
            final ArrayList<Boolean> needsFormatting = new ArrayList<>();

            //remove calc text from start of string
            if (pattern.startsWith("null{")) {
                // Everything up to the first '|' is dropped, e.g. "null{x}|zz9" becomes "zz9";
                // with no '|' indexOf gives -1 and the whole pattern is kept.
                pattern = pattern.substring(pattern.indexOf("|") + 1);
            }

            if (pattern.contains("'")) {
                String clause = "";
                // Splits the pattern into clauses that alternate with quoted literals, e.g. "$zz9'
                // units'" gives "$zz9" to format and " units" to copy as it is.
                for (int i = 0; i < pattern.length(); i++) {

                    if (("" + pattern.charAt(i)).equals("'")) {

                        if (clause.contains("'") && i != 0) {//this is the second ' of the literal field
                            if (!clause.startsWith("'")) {
                                patternClauses.add(clause.substring(0, clause.indexOf("'")));//the bit preceding the ' needs formatting
                                needsFormatting.add(true);
                                patternClauses.add(clause.substring(clause.indexOf("'") + 1));//don't format the bit between the '
                                needsFormatting.add(false);
                            } else {
                                patternClauses.add(clause.replace("'", ""));
                                needsFormatting.add(false);
                            }
                            clause = "";
                        } else { // the first ' could be on any char in the pattern (a pattern_clause) => append it to move on
                            clause += pattern.charAt(i);
                        }

                    } else { // any char but ' append it to build up the pattern_clause
                        clause += pattern.charAt(i);
                    }
                }
                // Text after the last literal is still formatted; an unterminated quote leaves its
                // ' in the clause, so the check below fails and the raw data is returned.
                if (clause.length() > 0) {//this means that there was no ending ', but don't throw it away
                    patternClauses.add(clause);
                    needsFormatting.add(true);
                }

            } else {//this pattern_picture does not have any quoted text => just one clause to parse
                patternClauses.add(pattern);
                needsFormatting.add(true);
            }

            String formatted = "";

            for (int i = 0; i < patternClauses.size(); i++) {
                final String currentClause = patternClauses.get(i);
                String segment = currentClause;

                if (needsFormatting.get(i)) {
                    // Any other character in a clause abandons all formatting, even of clauses
                    // already done, and the raw data is returned.
                    if (currentClause.matches("[$" +
                            "zZ98," +
                            ".Ss" +
                            "]+")) {
                        // 9 always prints a digit and Z or z print nothing for a zero place, e.g.
                        // "zz9.99" becomes "##0.00".
                        final String formatPattern = currentClause
                                .replace("9", "0")
                                .replace("8", "#")
                                .replace("Z", "#")
                                .replace("z", "#");

                        final DecimalFormat df = new DecimalFormat(formatPattern);
                        // Truncates instead of rounding: 1234.567 with "zz9.99" gives "1234.56",
                        // not "1234.57".
                        df.setRoundingMode(RoundingMode.DOWN);
                        // A leading $ goes through DecimalFormat as literal text and is removed
                        // here, so no currency sign is printed.
                        segment = df.format(unformatted).replace("$", "");

                    } else {
                        return data;
                    }
                }
                // Each formatted clause renders the whole value; literals sit between them in
                // pattern order.
                formatted += segment;
            }
            return formatted;

        } catch (Exception e) {
            return data;// if data can't be parsed to a double return the original content as is
        }
    }

    /**
     * Used by date/time data elements, which must begin with letters.
     * @param from The display pattern clause, may have quoted string delineated by single quotes
     * @param to The display pattern clause, may have quoted string delineated by single quotes
     * @param data the field contents to be formatted, date/time only
     * @return The formatted string date/time data
     */
    public static String getFormattedDateTime(final String from, final String to, final String data) {
        try {
            String toFormat;

            // Named styles map to fixed SimpleDateFormat patterns; default and medium are the
            // same.
            if (to.equals("date.default{}")) {
                toFormat = "dd MMM yyyy";
            } else if (to.equals("date.short{}")) {
                toFormat = "dd/MM/yy";
            } else if (to.equals("date.medium{}")) {
                toFormat = "dd MMM yyyy";
            } else if (to.equals("date.long{}")) {
                toFormat = "dd MMMM yyyy";
            } else if (to.equals("date.full{}")) {
                toFormat = "EEEE, dd MMMM yyyy";
            } else {
                // SimpleDateFormat reads Y as week year and D as day of year, so they are lowered
                // to calendar year and day of month, e.g. "MM/DD/YYYY" becomes "MM/dd/yyyy". No
                // other letter is changed.
                toFormat = to.replaceAll("Y", "y").replaceAll("D", "d");
            }

            String fromFormat;

            if (from.equals("date.default{}")) {
                fromFormat = "dd MMM yyyy";
            } else if (from.equals("date.short{}")) {
                fromFormat = "dd/MM/yy";
            } else if (from.equals("date.medium{}")) {
                fromFormat = "dd MMM yyyy";
            } else if (from.equals("date.long{}")) {
                fromFormat = "dd MMMM yyyy";
            } else if (from.equals("date.full{}")) {
                fromFormat = "EEEE, dd MMMM yyyy";
            } else {
                fromFormat = from.replaceAll("Y", "y").replaceAll("D", "d");
            }

            // Month and day names are parsed and printed in the default locale, and parsing is
            // lenient, so a day past the month's end rolls into the next month.
            final SimpleDateFormat fromDf = new SimpleDateFormat(fromFormat);
            final SimpleDateFormat toDf = new SimpleDateFormat(toFormat);
            return toDf.format(fromDf.parse(data));

        } catch (Exception e) {
            return data;// return the original content as is
        }

    }
}
