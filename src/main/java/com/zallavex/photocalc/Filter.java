/*
 * Holds one named filter factor, stored either as an integer fraction numerator/denominator or as
 * a decimal, with the useDecimal flag choosing which form counts. getValue turns either form into
 * a double, and formatting, equality and ordering all rely on it. The id and link fields mirror
 * the database row, with link holding the predecessor's id.
 */
package com.zallavex.photocalc;

import java.text.DecimalFormat;

/**
 * The Filter class represents a filter to be used in the calculations
 */
public class Filter implements Comparable<Object> {
    private String name;
    private int numerator;
    private int denominator;
    private double decimal;
    private long id;
    private boolean useDecimal;
    /**
     * -1 means no predecessor, which marks the first filter in the linked order.
     */
    private long link = -1;

    public Filter() {
    }

    /**
     * Whole-number factor: denominator is fixed at 1, so getValue returns the numerator directly,
     * e.g. 4 gives 4.0.
     */
    public Filter(String nm, int decr) {
        name = nm;
        numerator = decr;
        denominator = 1;
        useDecimal = false;
    }

    public Filter(String nm, double dec) {
        name = nm;
        decimal = dec;
        useDecimal = true;
    }

    /**
     * Fraction form, e.g. (1, 3) gives 0.333... and formats as "0.33"; a zero denominator makes
     * the double division yield Infinity or NaN rather than throw.
     */
    public Filter(String nm, int numer, int denom) {
        name = nm;
        numerator = numer;
        denominator = denom;
        useDecimal = false;
    }

    double getDecimal() {
        return decimal;
    }

    int getDenominator() {
        return denominator;
    }

    String getName() {
        return name;
    }

    public long getId() {
        return id;
    }

    int getNumerator() {
        return numerator;
    }

    long getLink() {
        return link;
    }

    double getValue() {
        // The decimal form takes precedence whenever the flag is set, even if numerator and
        // denominator still hold older values.
        if (useDecimal)
            return decimal;
        else if (denominator == 1)
            return (double)numerator;
        else
            return (double)numerator / (double)denominator;
    }

    void setDecimal(double dec) {
        decimal = dec;
    }

    void setDenominator(int denom) {
        denominator = denom;
    }

    boolean isUseDecimal() {
        return useDecimal;
    }

    void setUseDecimal(boolean b) {
        useDecimal = b;
    }

    void setName(String nm) {
        name = nm;
    }

    public void setId(long id) {
        this.id = id;
    }

    void setNumerator(int numer) {
        numerator = numer;
    }

    void setLink(long link) {
        this.link = link;
    }

    String formatValue() {
        // Always two decimal places, e.g. 8 becomes "8.00" and 1/3 becomes "0.33".
        return new DecimalFormat("0.00").format(getValue());
    }

    @Override
    public String toString() {
        return name + " " + formatValue();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof Filter)) {
            return false;
        }

        Filter other = (Filter) o;

        if (!name.equals(other.getName())){
            return false;
        }

        // Compares the derived values, so a 2/4 filter and a decimal 0.5 filter with the same name
        // are equal.
        return getValue() == other.getValue();
    }

    /**
     * Orders by name, then by value, and returns 0 for the same name and value.
     */
    @Override
    public int compareTo(Object o) {
        if (this == o) {
            return 0;
        }

        // A non-Filter argument makes this cast throw ClassCastException.
        Filter other = (Filter) o;

        if (!name.equals(other.getName())) {
            return name.compareTo(other.getName());
        }

        return Double.compare(getValue(), other.getValue());
    }
}
