package com.fenrevia.pdf.acroforms.xfa;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public class XFormCalc {

    public static final String IF = "if";
    public static final String THEN = "then";
    public static final String ELSEIF = "elseif";
    public static final String ELSE = "else";
    public static final String ENDIF = "endif";

    public static final String AND = "and";
    public static final String NOT = "not";
    public static final String OR = "or";

    public static final String EQ = "eq";
    public static final String NE = "ne";
    public static final String LT = "lt";
    public static final String LE = "le";
    public static final String GT = "gt";
    public static final String GE = "ge";
    public static final String THIS = "this";

    public static final String NULL = "null";
    public static final String NAN = "nan";
    public static final String INFINITY = "infinity";


    //keywords etc.
    public static final String FOREACH = "foreach";
    public static final String ENDFOR = "endfor";
    public static final String ENDWHILE = "endwhile";

    public static final String FUNC = "func";
    public static final String ENDFUNC = "endfunc";
    public static final String THROW = "throw";
    public static final String RETURN = "return";
    public static final String END = "end";
    public static final String VAR = "var";
    public static final String IN = "in";
    public static final String FOR = "for";
    public static final String WHILE = "while";
    public static final String DO = "do";
    public static final String CONTINUE = "continue";
    public static final String BREAK = "break";
    public static final String EXIT = "exit";

    public static final String UPTO = "upto";
    public static final String DOWNTO = "downto";
    public static final String STEP = "step";


    /**
     * Words in KEYWORDS, RESERVEDKEYWORDS and OPERTORS are gathered in replaceConditions. A
     * translated line that ends in any of them gets no semicolon added.
     */
    public static final String[] KEYWORDS = {IF, THEN, ELSEIF, ELSE, ENDIF, OR, AND, NOT, EQ, NE, LE, GE, LT, GT, THIS, NULL, NAN, INFINITY};

    public static final String[] RESERVEDKEYWORDS = {WHILE, DO, ENDWHILE, END, FOR, UPTO, DOWNTO, STEP, ENDFOR, FOREACH, IN, BREAK, CONTINUE, VAR, FUNC, ENDFUNC, THROW, RETURN, EXIT};

    public static final String[] OPERTORS = {"+","{","}","-", "%", "*", "/", ";","{","}"};

    private static String removeComments(final String codeText) {

        final String pattern1 = "(?:/\\*(?:[^*]|(?:\\*+[^*/]))*\\*+/)|(?://.*)";

        return codeText.replaceAll(pattern1, "");
    }

    private static String removeLineBreaks(final String codeText) {

        return codeText.replaceAll("\n","").replaceAll("\r", "");

    }

    /**
     * Only a word that is exactly eq, ne, lt, le, gt, ge or not is replaced by its symbol. Any
     * other text comes back unchanged, including words that merely contain these letters.
     */
    private static String replaceOperators(String word) {

        if (word.equals(LT)) {
            word = word.replace(LT, "<");
        } else if (word.equals(GT)) {
            word = word.replace(GT, ">");
        } else if (word.equals(GE)) {
            word = word.replace(GE, ">=");
        } else if (word.equals(LE)) {
            word = word.replace(LE, "<=");
        } else if (word.equals(NE)) {
            word = word.replace(NE, "!=");
        } else if (word.equals(EQ)) {
            word = word.replace(EQ, "==");
        } else if (word.equals(NOT)) {
            word = word.replace(NOT, "!");
        }

        return word;


    }

    private static String replaceExpressionFOR(String codeText) {

        if (codeText.startsWith("for ")) {
            codeText = codeText.replaceFirst("for ", "for(");

        } else if (codeText.trim().startsWith(ENDFOR) && codeText.trim().length() == ENDFOR.length()) {
            codeText = codeText.replaceAll(ENDFOR, "}");

        }

        return codeText;

    }


    /**
     * Rewrites a FormCalc script into brace-delimited script text in three passes. It joins the
     * lines, translates the result word by word, then adds a semicolon to each line that does not
     * end in a keyword or operator.
     */
    private static String replaceConditions(String codeText) {

        StringBuilder outputText = new StringBuilder();

        Map<String, String> specialParts = new HashMap<>();

        for (String str : KEYWORDS) {
            specialParts.put(str, str);
        }

        for (String str : RESERVEDKEYWORDS) {
            specialParts.put(str, str);
        }

        for (String str : OPERTORS) {
            specialParts.put(str, str);
        }


        // hasNext tests for a token, so whitespace-only lines at the end stop the loop.
        Scanner sc = new Scanner(codeText);
        while (sc.hasNext()) {

            String line = removeComments(sc.nextLine());

            if (!line.isEmpty()) {
                // Each source line end becomes a standalone ';' word, so statements from separate
                // lines stay apart after joining.
                outputText.append(line + " ; ");
            }

        }
        String inputString = outputText.toString();

        //clear string builder
        outputText = new StringBuilder();

        String seperator = " ";

        System.err.println(inputString);
        // Splitting only on spaces and tabs means keywords are recognised only as separate words,
        // so '(total' stays one token. A leading space gives an empty first word.
        String[] splitString = inputString.split("[ \\t]+");

        boolean forBeingParsed = false;
        boolean foreachBeingParsed = false;
        boolean whileBeingParsed = false;

        // State for a for header between 'for' and 'do'. forTerminate holds the first word after
        // the variable, usually upto or downto, and is only tested for emptiness. forDirect keeps
        // the last direction seen.
        String varName = "";
        String forTerminate = "";
        String forInc = "";
        String forDirect = UPTO;
        boolean stepFound = false;

        boolean varFoundAndAdded = false;

        for (String word : splitString) {
            seperator = " ";
            word = replaceOperators(word);

            // Example: 'for x=5 upto 40 step 5 do' becomes 'for( var x=5 ; x <= 40 ; x = x+5 ) {'.
            // Without step the update is x++ for upto and x-- for downto.
            if (forBeingParsed) {

                // Empty words are skipped so a stray separator cannot become the loop variable.
                if (varName.isEmpty() && !word.isEmpty()) {
                    if (word.equals(VAR)) {
                        varFoundAndAdded = true;
                    } else {

                        // 'var' is prefixed only when the header did not already declare the
                        // variable.
                        String prefix = varFoundAndAdded ? "" : VAR + " ";

                        // A word like 'x=5' yields the name before '='. A lone '=' is not taken as
                        // the name.
                        if (word.contains("=") && word.length() > 1) {

                            varName = word.substring(0, word.indexOf("="));
                            word = (prefix + varName + word.substring(word.indexOf("=")));
                        } else {
                            varName = word;
                        }

                    }

                } else if (!varName.isEmpty() && forTerminate.isEmpty()) {

                    if (!word.equals(VAR)) {
                        forTerminate = word;

                    }

                } else if (word.equals(STEP)) {
                    stepFound = true;
                    word = "";

                } else if (stepFound && !word.isEmpty()) {
                    forInc = word;
                    word = "";
                    seperator = "";
                    stepFound = false;



                } else if (word.equals(DO)) {

                    String inc = "";

                    if (forDirect.equals(UPTO)) {

                        if (forInc.isEmpty()) {
                            inc = "++";
                        } else {
                            inc = " = " + varName + "+" + forInc;
                        }
                    } else if (forDirect.equals(DOWNTO)) {

                        if (forInc.isEmpty()) {
                            inc = "--";
                        } else {
                            inc = " = " + varName + "-" + forInc;
                        }
                    }

                    word = "; " + varName + inc + " ) {\n";
                    seperator = "";

                    // Reset so the next for header starts fresh. forDirect is not reset; it is set
                    // again when that header reaches upto or downto.
                    forInc = "";
                    varName = "";
                    forTerminate = "";
                    varFoundAndAdded = false;
                    forBeingParsed = false;

                }

                // Checked after the chain above, so the direction word is replaced even when it
                // was just stored in forTerminate.
                if (word.equals(UPTO)) {
                    word = "; " + varName + " <=";
                    forDirect = UPTO;

                } else if (word.equals(DOWNTO)) {
                    word = "; " + varName + " >=";
                    forDirect = DOWNTO;
                }

            } if (foreachBeingParsed) {

                if (word.equals(DO)) {

                    word = ") {\n";
                    foreachBeingParsed = false;

                }
            } else if (whileBeingParsed && word.equals(DO)) {
                word = " {\n";
                whileBeingParsed = false;
            }

            // The inserted newlines put each if and each closing brace on its own line, which the
            // semicolon pass depends on.
            if (word.equals(IF)) {
                word = "\n" + word;


            } else if (word.equals(ELSEIF)) {

                // elseif first closes the block of the previous branch.
                word = "\n}\nelse if";

            } else if (word.equals(ELSE)) {
                word = "\n}\nelse {\n";
                seperator = "";

            } else if (word.equals(THEN)) {
                word = "{\n";

            } else if (word.equals(ENDIF)) {
                word = "\n}\n";
                seperator = "";

            } else if (word.equals( CONTINUE) || word.equals(BREAK)) {
                word = "\n" + word + " ;\n";
                seperator = "";

            } else if (word.equals(FOR)) {
                word = "\n" + word + "(";
                forBeingParsed = true;


            } else if (word.equals(FOREACH)) {
                word = "for each ( var ";
                foreachBeingParsed = true;

            } else if (word.equals(WHILE)){

                whileBeingParsed = true;

            } else if (word.equals(ENDFOR) || word.equals(ENDWHILE)) {
                word = "\n}\n";
                seperator = "";
            }

            // inputString ends up holding the whole translated text for the semicolon pass.
            outputText.append(word + seperator);
            inputString = outputText.toString();
        }

        //add semicolons
        sc = new Scanner(inputString);
        outputText = new StringBuilder();
        while (sc.hasNext()) {
            // Trimmed so the leading ';' check and the last-word check see real words.
            String line = removeComments(sc.nextLine().trim());

            // Drops the ';' left from a source line end when it lands at the start of a line after
            // an inserted newline.
            if (line.startsWith(";")) {
                line = line.substring(line.indexOf(";") + 1);
            }

            // Splitting an empty string yields one empty word, so lastItem is always defined.
            // Empty lines are skipped below.
            String[] lineArr = line.split("[ \\t]+");
            String lastItem = lineArr[lineArr.length - 1];

            if (!line.isEmpty()) {
                // For example, 'total = total + receipt' gains ';', while a line ending in '{' or
                // ';' is left as it is.
                if (!specialParts.containsKey(lastItem)) {
                    outputText.append(line + ";\n");
                } else {
                    outputText.append(line + "\n");
                }
            }
        }

        return outputText.toString();
    }

    public static void main2(String[] args) {
        String str = "if (receiptlt lt 5) then\n" +
                "var a = 15 // Causes a jump to the next iteration of the foreach loop.\n" +
                "elseif (receipt eq 100) then receipt = receipt/100 \n" +
                "receipt = receipt*12 endif total = total + receipt if\t(total gt 1000) then total = 1000 break // Causes execution to drop out of the foreach loop. \n" +
                "endif\n var power=5 for var x = 1 upto power do\n" +
                "for x=5 upto 40 step 5 do evensum=evensum+x endfor\n" +
                "y = y * base\n" +
                "endfor\n" +
                "foreach expense in ( travel_exp[*], living_exp[*],parking_exp[*] ) do\n" +
                "total = total + expense\n" +
                "endfor\n" +
                "for x=100 downto 10 step 2 do evensum=evensum+x endfor\n" +
                "while ( Cos(i) gt Sin(i) ) do\n" +
                "i = i + .1\n" +
                "endwhile\n";

        str = replaceOperators(str);
        str = replaceConditions(str);
        System.out.println(str);

        str.split("[ \\t]+");

        System.out.println(finanCTerm(10, 2000, 1000));
    }

    /**
     * Calculates a periodic interest rate based on other variables.
     *
     * @param nPeriods outstanding periods of the loan.
     * @param fPayment amount of each payment
     * @param fPv      net present value. This is the lump sum of all future payments
     * @return the interest rate for the loan to the nearest 1 d.p.
     */
    public static double finanApr(double fPv, double fPayment, int nPeriods) {

        double rate = 0;
        double lumpPerPeriod = 0;   // sum of future periodic payments

        double increment = 0.01;   // interest rate increment

        while (fPayment > lumpPerPeriod) {
            // Incrementing before evaluating keeps rate above zero, where the formula would be
            // 0/0.
            rate += increment;
            lumpPerPeriod = (fPv * (rate / 100 / 12) * Math.pow(1 + (rate / 100 / 12), nPeriods) / (Math.pow(1 + (rate / 100 / 12), nPeriods) - 1));
        }

        // Backs off to the last rate whose payment was still below fPayment, then rounds to 1
        // d.p., so 7.46 gives 7.5.
        return (Math.round((rate - increment) * Math.pow(10, 1))) / Math.pow(10, 1);
    }

    /**
     * Calculates the length of time for a loan to be paid.
     *
     * @param monthlyInt monthly interest rate for the loan over the outstanding duration of the loan.
     * @param goal       target principal amount to pay off loan.
     * @param fPv        original principal amount for the loan.
     * @return the length of time in years to pay off the loan to the nearest 2 decimal places.
     */
    public static double finanCTerm(double monthlyInt, double goal, double fPv) {

        // Returns 0 when the principal is above the goal, when either amount is negative, or when
        // the rate is not positive, as the balance would then never grow to the goal.
        if (fPv > goal || fPv < 0 || goal < 0 || monthlyInt <= 0) {
            return 0;
        }

        // Each outer pass is one year. Months accrue simple interest on the year's opening
        // balance, and the balance compounds once at the end of the year.
        for (int i = 0; i < Integer.MAX_VALUE; i++) {

            for (int j = 0; j < 12; j++) {
                if ((fPv + (fPv * monthlyInt * (j + 1)) / 12) > goal) {
                    // The result is years elapsed plus (months + shortfall/30)/12, rounded to 2
                    // d.p.
                    return Math.round((i + (j + (goal - (fPv + (fPv * monthlyInt * j) / 12)) / 30) / 12) * Math.pow(10, 2)) / Math.pow(10, 2);
                }
            }
            if ((fPv * (monthlyInt + 1)) > goal) break;
            else fPv *= (monthlyInt + 1);

        }

        return 0;
    }

    /**
     * Calculates the future value of a loan.
     *
     * @param nPeriods          periods per term of the loan
     * @param fPayment          amount per period to pay off the loan.
     * @param compoundInterest  the periodic interest rate.
     * @return the future value of the loan.
     */
    public static double finanFV(double fPayment, double compoundInterest, double nPeriods) {
        // A rate of zero or below means no interest, which also avoids dividing by zero. Example:
        // 100 at 0.1 for 2 periods gives 100*(1.21-1)/0.1 = 210.
        if (compoundInterest <= 0) {
            return fPayment * nPeriods;
        } else {
            return fPayment * (Math.pow(1 + compoundInterest, nPeriods) - 1) / compoundInterest;
        }
    }

    /**
     * Calculates the total interests paid in a loan over a number of periods.
     *
     * @param amount            outstanding amount in the loan.
     * @param periodicInterest  the annual interest rate for the loan, applied monthly.
     * @param payment           amount per period paid off.
     * @param periodStart       period to begin calculating interest from.
     * @param periodTotal       number of periods to calculate interest over.
     * @return the total interest paid over the periods to 2 d.p.
     */

    public static double finanIPmt(double amount, double periodicInterest, double payment, int periodStart, int periodTotal) {
        // Simulates the balance from period 1, so later periods include the earlier interest and
        // payments. Only periods periodStart to periodEnd are summed, and a periodTotal of 0 or
        // less gives 0.
        int periodEnd = periodStart + periodTotal - 1;
        double interestTotal = 0.0f;

        for (int period = 1; period <= periodEnd; period++) {
            // The rate is divided by 12, so periodicInterest is an annual rate applied monthly:
            // 1200 at 0.12 accrues 12 in the first period.
            double interestPayment = amount * periodicInterest / 12;
            amount = amount - payment + interestPayment;
            if (period >= periodStart){
                interestTotal += interestPayment;
            }
        }
        return Math.round(interestTotal * Math.pow(10, 2)) / Math.pow(10, 2);
    }

    /**
     * Calculates the net present value over a set of future cash flows.
     *
     * @param flowSample the discount rate followed by a sample set of cash flows from an investment.
     * @return the net present value over the sample of cash flows.
     */
    public static double finanNPV(double[] flowSample) {
        double npv = 0.0f;
        // flowSample[0] is the rate, so the first cash flow is discounted once. Example: {0.1,
        // 110, 121} gives 100 + 100 = 200. A one-element array gives 0, and an empty one throws
        // ArrayIndexOutOfBoundsException.
        double discountFactor = flowSample[0] + 1.0f;
        double tempDiscount = discountFactor;

        for (int flow = 1; flow < flowSample.length; flow++) {
            npv += flowSample[flow]/tempDiscount;

            tempDiscount *= discountFactor;
        }

        return Math.round(npv * Math.pow(10, 2)) / Math.pow(10, 2);
    }

    public static double finanPmt(double fPv, double compoundInterest, int nPeriods) {
        // Level annuity payment fPv*r/(1-(1+r)^-n), rounded to 2 d.p. Example: 1000 at 0.1 over 2
        // periods gives 576.19.
        return Math.round((fPv * compoundInterest / (1 - Math.pow(1 + compoundInterest, -nPeriods))) * Math.pow(10, 2)) / Math.pow(10, 2);
    }

    public static double finanPPmt(double nPeriods, double fPayment, double period, double presentValue, double futureValue) {
        return -1;
    }

    /**
     * Calculates the present value of a loan.
     *
     * @param nPeriods          periods per term of the loan
     * @param fPayment          amount per period to pay off the loan.
     * @param compoundInterest  the periodic interest rate.
     * @return the present value of the loan to the 2 d.p.
     */
    public static double finanPV(double fPayment, double compoundInterest, double nPeriods) {
        // Discounts the future value by (1+r)^n: 100 at 0.1 for 2 periods gives 210/1.21 = 173.55.
        // Rates of zero or below use the no-interest future value.
        return Math.round((finanFV(fPayment, compoundInterest, nPeriods) / Math.pow(1 + compoundInterest, nPeriods)) * Math.pow(10, 2)) / Math.pow(10, 2);
    }

    public static double finanRate(double fv, double pv, double nPeriods) {
        // Per-period compound rate that takes pv to fv: fv 121, pv 100 over 2 periods gives 0.1.
        // Rounding to 2 d.p. resolves rates only to whole percents.
        return Math.round((Math.pow(fv / pv, 1 / nPeriods) - 1) * Math.pow(10, 2)) / Math.pow(10, 2);
    }

    /**
     * Calculates the number of periods needed to reach a target amount.
     *
     * @param monthlyInt interest rate applied per period.
     * @param amount target amount to reach.
     * @param payment amount paid per period.
     * @return the number of periods needed to reach the amount.
     */
    public static double finanTerm(double payment, double monthlyInt, double amount) {
        // Each period adds the payment, then interest on the whole balance. Periods are counted
        // until the total reaches amount, so an amount of 0 or less gives 0. Example: 100 at 0.1
        // towards 300 runs 110, 231, 364.1, giving 3.
        double result = 0;
        int periods = 0;
        // With no payment the total never grows towards a positive amount.
        if (payment == 0 && amount > 0) {
            return Double.POSITIVE_INFINITY;
        }
        while (result < amount) {
            result += payment;
            result += result * monthlyInt;
            periods++;
        }
        return periods;
    }

    public static void main(String[] args) {
        System.out.println(finanTerm(475, 0.05, 15000));
    }

    /**
     * Returns the absolute value of the input.
     *
     * @param num a number
     * @return absolute value of number
     */
    public static double mathAbs(double num) {
        return Math.abs(num);
    }

    /**
     * Computes the arithmetic average of an array.
     *
     * @param nums array of numbers
     * @return the mean average of the array
     */
    public static double mathAvg(double[] nums) {
        double avg = 0;

        for (double num : nums) {
            avg += num;
        }

        // An empty array gives 0/0, which is NaN.
        return avg / nums.length;
    }

    /**
     * The ceiling of a value, which is its next highest integer.
     *
     * @param num a number
     * @return the ceiling of the given number
     */
    public static double mathCeil(double num) {
        return Math.ceil(num);
    }

    /**
     * Counts the array elements.
     *
     * @param nums array of doubles
     * @return the number of array elements
     */
    public static double mathCount(double[] nums) {
        return nums.length;
    }

    /**
     * The floor of a value, which is its next lowest integer.
     *
     * @param num a number
     * @return the floor of the given number
     */
    public static double mathFloor(double num) {
        return Math.floor(num);
    }

    /**
     * Computes the maximum of an array of arguments.
     *
     * @param nums a double array
     * @return the max number in the array
     */
    public static double mathMax(double[] nums) {
        // An empty array throws ArrayIndexOutOfBoundsException. A NaN never wins the comparison,
        // so it is returned only when it is the first element.
        double max = nums[0];
        for (double num : nums) {
            if (num > max) max = num;
        }
        return max;
    }

    /**
     * Computes the minimum of an array of arguments.
     *
     * @param nums a double array
     * @return the min number in the array
     */
    public static double mathMin(double[] nums) {
        // Same empty-array and NaN behaviour as mathMax.
        double min = nums[0];
        for (double num : nums) {
            if (num < min) min = num;
        }
        return min;
    }

    /**
     * The remainder from the division of two numbers.
     *
     * @param num1 dividend
     * @param num2 divisor
     * @return the remainder from the division of the given numbers
     */
    public static double mathModulus(double num1, double num2) {
        // Java's % on doubles keeps the sign of the dividend, so -7 % 3 is -1. A divisor of 0
        // gives NaN.
        return num1 % num2;
    }

    /**
     * Computes the total of an array.
     *
     * @param nums a double array
     * @return the sum of the array
     */
    public static double mathSum(double[] nums) {
        double total = 0;
        for (double num : nums) {
            total += num;
        }
        return total;
    }

    /**
     * Get the formatted text for just alphanumeric data.
     *
     * @param picture the picture property for the text data.
     * @param rawData the data to format.
     * @return a string of the formatted data, or of the rawData if unable to format.
     */
    public static String getFormattedText(String picture, String rawData) {
        // Tries each '|'-separated alternative in turn and uses the first whose picture matches
        // the data. No match, or any exception, returns rawData unchanged.
        try {
            final String alphanumericsOnly = "[A-Za-z0-9]*";
            final String allFormatting = "[AXO9\\-\\+\\.\\^:,\\(\\) ]*";
            final String formattingOnly = "[\\-\\+\\.\\^:,\\(\\) ]";
            for (String segment : picture.split("\\|")) {
                if (segment.startsWith("text{")) {
                    // 'text{...}' is unwrapped to what lies between the first '{' and the last
                    // '}'.
                    segment = segment.substring(segment.indexOf("{") + 1, segment.lastIndexOf("}"));
                }
                String format = segment;
                // Quoted literal text is dropped from the copy used for matching. Each quote
                // toggles whether characters are kept.
                if (segment.contains("'")) {
                    format = "";
                    boolean included = true;
                    for (int i = 0; i < segment.length(); i++) {
                        String charAtSegment = String.valueOf(segment.charAt(i));
                        if (charAtSegment.equals("'")) {
                            included = !included;
                        }
                        if (included && !charAtSegment.equals("'")) {
                            format += charAtSegment;
                        }
                    }
                }
                // Only pictures made of A, X, O, 9 and the listed punctuation are handled.
                if (format.matches(allFormatting)) {
                    String cleanedRaw = rawData.replaceAll(formattingOnly, "");
                    // Punctuation is stripped from both sides before matching. A stands for one
                    // letter, X for any one character, 9 for one digit, and O or 0 for one word character. Example: picture
                    // 999-99 with data 123-45 compares 12345 against five digits.
                    String formatNoFormatting = format
                            .replaceAll(formattingOnly, "")
                            .replaceAll("A", "[A-Za-z]{1}")
                            .replaceAll("X", ".{1}")
                            .replaceAll("9", "\\\\d{1}")
                            .replaceAll("O", "\\\\w{1}")
                            .replaceAll("0", "\\\\w{1}") ;
                    if (cleanedRaw.matches(formatNoFormatting)) {
                        int indexOfRawData = 0;
                        String formattedData = "";
                        boolean formatCurrent = true;
                        // Rebuilds from the original segment. Each unquoted alphanumeric picture
                        // character takes the next cleaned data character, while punctuation and
                        // quoted text are copied, so 999-99 with 12345 gives 123-45.
                        for (int i = 0; i < segment.length(); i++) {
                            String charAtSegment = String.valueOf(segment.charAt(i));
                            if (charAtSegment.equals("'")) {
                                formatCurrent = !formatCurrent;
                            }
                            if (charAtSegment.matches(alphanumericsOnly) && formatCurrent) {
                                charAtSegment = String.valueOf(cleanedRaw.charAt(indexOfRawData));
                                indexOfRawData++;
                            }
                            formattedData += charAtSegment;
                        }
                        return formattedData.replaceAll("'", "");
                    }
                }
            }
            return rawData;
        } catch (Exception e) {
            return rawData;
        }
    }

    /**
     * Get the formatted text for numeric data.
     *
     * @param picture the picture property for the numeric data.
     * @param rawData the data to format.
     * @return a string of the formatted data, or of the rawData if unable to format.
     */
    public static String getFormattedNumeric(String picture, String rawData) {
        if (rawData == null || rawData.isEmpty()) {
            // Empty data with a picture like null{'n/a'} returns the quoted text; the +6 skips the
            // six characters of null{'. Otherwise rawData is returned as is, null included.
            if (picture.startsWith("null{") && picture.indexOf("'}") > 0) {
                return picture.substring(picture.indexOf("null{") + 6, picture.indexOf("'}"));
            }
            return rawData;
        }
        try {
            // Non-numeric data throws here, and rawData is returned.
            double rawNum = Double.parseDouble(rawData);
            List<String> patterns = new ArrayList<String>();
            List<Boolean> patternformats = new ArrayList<Boolean>();

            // For 'null{...}|...' only the part after the first '|' is used, and 'num{...}' is
            // unwrapped.
            if (picture.startsWith("null{")) {
                picture = picture.substring(picture.indexOf("|" ) + 1);
            } else if (picture.startsWith("num{")) {
                picture = picture.substring(4, picture.lastIndexOf("}"));
            }
            // Splits the picture on quotes into formatted pieces (true) and literal pieces
            // (false). Example: '$'zzz9 gives the literal $ then the format zzz9, and zz9' USD'
            // gives the format zz9 then the literal ' USD'.
            if (picture.contains("'")) {
                String pattern = "";
                for (int i = 0; i < picture.length(); i++) {
                    if (!String.valueOf(picture.charAt(i)).equals("'") || !pattern.contains("'") || i == 0) {
                        pattern += picture.charAt(i);
                    } else {
                        if (pattern.startsWith("'")) { // First value
                            patterns.add(pattern.replace("'", ""));
                            patternformats.add(false);
                            pattern = "";
                        } else { // End value
                            patterns.add(pattern.substring(0, pattern.indexOf("'")));
                            patternformats.add(true);
                            patterns.add(pattern.substring(pattern.indexOf("'") + 1));
                            patternformats.add(false);
                            pattern = "";
                        }
                    }
                }
                if (!pattern.isEmpty()) {
                    patterns.add(pattern);
                    patternformats.add(true);
                }
            } else {
                patterns.add(picture);
                patternformats.add(true);
            }
            String finalFormat = "";
            for (int i = 0; i < patterns.size(); i++) {
                String currentPattern = patterns.get(i);
                if (patternformats.get(i)) {
                    // A format piece containing any other character abandons formatting and
                    // returns rawData.
                    if (!currentPattern.matches("[$zZ98,.Ss]+")) {
                        return rawData;
                    }
                    // 9 becomes DecimalFormat's required digit 0, and 8, z or Z its optional digit #.
                    currentPattern = currentPattern
                            .replace("9", "0")
                            .replace("8", "#")
                            .replace("Z", "#")
                            .replace("z", "#");
                    DecimalFormat df = new DecimalFormat(currentPattern);
                    // Extra decimals are truncated, not rounded: 12.349 with zz9.99 gives 12.34.
                    df.setRoundingMode(RoundingMode.DOWN);
                    currentPattern = df.format(rawNum).replace("$", "");
                }
                finalFormat += currentPattern;
            }
            return finalFormat;
        } catch (Exception e) {
            return rawData;
        }
    }

    /**
     * Get the formatted text for timestamp data.
     *
     * @param xPattern the x-px property for the timestamp data formatting.
     * @param wPattern the w-px property for the timestamp data formatting.
     * @param rawData the data to format in the format of the xPattern.
     * @return a string of the formatted data, or of the rawData if unable to format.
     */
    public static String getFormattedDateTime(String xPattern, String wPattern, String rawData) {
        final String xSW = "Y";
        final String wSW = "y";
        final String xDW = "D";
        final String wDW = "d";

        final String datePattern1 = "dd MMM yyyy";
        final String datePattern2 = "dd/MM/yy";
        final String datePattern3 = "dd MMMM yyyy";
        final String datePattern4 = "EEEE, dd MMMM yyyy";
        // Maps the date.default/short/medium/long/full{} names to fixed SimpleDateFormat patterns.
        // rawData is parsed with the x pattern and formatted with the w pattern; any failure
        // returns rawData.
        try {
            if (wPattern.equals("date.default{}")) {
                wPattern = datePattern1;
            } else if (wPattern.equals("date.short{}")) {
                wPattern = datePattern2;
            } else if (wPattern.equals("date.medium{}")) {
                wPattern = datePattern1;
            } else if (wPattern.equals("date.long{}")) {
                wPattern = datePattern3;
            } else if (wPattern.equals("date.full{}")) {
                wPattern = datePattern4;
            } else {
                // Y and D are lowered because SimpleDateFormat reads Y as week year and D as day
                // of year, so YYYY-MM-DD becomes yyyy-MM-dd.
                wPattern = wPattern.replaceAll(xSW, wSW).replaceAll(xDW, wDW);
            }
            if (xPattern.equals("date.default{}")) {
                xPattern = datePattern1;
            } else if (xPattern.equals("date.short{}")) {
                xPattern = datePattern2;
            } else if (xPattern.equals("date.medium{}")) {
                xPattern = datePattern1;
            } else if (xPattern.equals("date.long{}")) {
                xPattern = datePattern3;
            } else if (xPattern.equals("date.full{}")) {
                xPattern = datePattern4;
            } else {
                xPattern = xPattern.replaceAll(xSW, wSW).replaceAll(xDW, wDW);
            }
            SimpleDateFormat sourceDate = new SimpleDateFormat(xPattern);
            SimpleDateFormat outputDate = new SimpleDateFormat(wPattern);

            return outputDate.format(sourceDate.parse(rawData));
        } catch (Exception e) {
            return rawData;
        }
    }
}
