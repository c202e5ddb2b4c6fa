/*
 * Builds random strings of letters and digits, one character per nextSymbol call, from a Random
 * seeded with the current time.
 */
package com.jetbrains.launcher.util;

import java.util.Random;

import org.jetbrains.annotations.NotNull;

public class RandomStringGenerator {
    @NotNull
    private final Random myRandom;

    public RandomStringGenerator() {
        myRandom = new Random(System.currentTimeMillis());
    }

    @NotNull
    public String next(int length) {
        // A length of 0 gives an empty string, and a negative length throws
        // NegativeArraySizeException.
        char[] symbols = new char[length];
        for (int i = 0; i < symbols.length; i++) {
            symbols[i] = nextSymbol();
        }
        return new String(symbols);
    }

    private char nextSymbol() {
        int lowerCount = 'z' - 'a';
        int upperCount = 'Z' - 'A';
        int digitCount = '9' - '0';
        // One index is drawn across the three ranges and mapped in order: 3 gives 'd', 30 gives
        // 30-25=5, 'F', and 52 gives 52-25-25=2, '2'.
        int index = myRandom.nextInt(lowerCount + upperCount + digitCount);
        if (index < lowerCount) {
            return (char) ('a' + index);
        } else {
            index -= lowerCount;
            if (index < upperCount) {
                return (char) ('A' + index);
            } else {
                index -= upperCount;
                return (char) ('0' + index);
            }
        }
    }
}
