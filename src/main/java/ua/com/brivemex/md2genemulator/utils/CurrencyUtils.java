/*
 * Formats a price given in micro-units so that it uses the currency text, the order and the
 * decimal separator of a sample price string. getFormattedNumber inspects the sample with two
 * regexes, strips it down to its currency label with getCurrencyName and formats the amount with
 * getFormattedDigits.
 */
package ua.com.brivemex.md2genemulator.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Currency;
import java.util.Locale;
import java.util.SortedMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("all")
public class CurrencyUtils {

    public static SortedMap<Currency, Locale> currencyLocaleMap;

    public static String getCurrencySymbol(String currencyCode) {
        Currency currency = Currency.getInstance(currencyCode);
        return currency.getSymbol();
    }

    /**
     * Worked example: firstNumber "12,99 €", macros 4990000; it starts with digits and has a comma
     * decimal, the label is "€", the amount is 4.99, giving "4,99 €". With "$1.99" the label comes
     * first and there is no space: "$4.99".
     */
    public static String getFormattedNumber(String firstNumber, long macros) {
        Pattern leadingDigits = Pattern.compile("^[0-9]+");
        Pattern decimalComma = Pattern.compile(",[0-9]");
        Matcher leadingDigitsMatcher = leadingDigits.matcher(firstNumber);
        Matcher commaMatcher = decimalComma.matcher(firstNumber);
        boolean isNumberFirst = leadingDigitsMatcher.find();
        boolean isCommaPresent = commaMatcher.find();
        String name = getCurrencyName(firstNumber);
        String digits = getFormattedDigits(isCommaPresent, macros);
        return isNumberFirst ? digits + " " + name : name + digits;
    }

    /**
     * Pattern "##.##" keeps at most two fraction digits and drops trailing zeros, so 2000000
     * micros gives "2" and 1500000 gives "1.5".
     */
    private static String getFormattedDigits(boolean isCommaPresent, long macros) {
        DecimalFormat format = new DecimalFormat("##.##");
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        if (isCommaPresent) symbols.setDecimalSeparator(',');
        format.setDecimalFormatSymbols(symbols);
        return format.format(macros / 1000000d);
    }

    /**
     * Removes one digit after each comma or dot, then spaces, then every remaining digit, leaving
     * only the non-numeric currency text, e.g. "12,99 €" becomes "€".
     */
    private static String getCurrencyName(String price) {
        return price.replaceAll(",[0-9]", "")
                .replaceAll("\\.[0-9]", "")
                .replaceAll(" ", "")
                .replaceAll("[0-9]", "");
    }

}
