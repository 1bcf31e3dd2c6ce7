// Stand-in for Brigadier's StringArgumentType: a word, or (greedy) the rest of the line.
package com.mojang.brigadier.arguments;

public class StringArgumentType {
    private final boolean greedy;

    private StringArgumentType(boolean greedy) { this.greedy = greedy; }

    public static StringArgumentType greedyString() { return new StringArgumentType(true); }

    // host side: end of the argument starting at start, or -1 if there is none
    public int end(String input, int start) {
        if (start >= input.length()) return -1;
        int sp = input.indexOf(' ', start);
        return greedy || sp < 0 ? input.length() : (sp == start ? -1 : sp);
    }
}
