// Stand-in for Brigadier's RequiredArgumentBuilder: a node taking a named string argument.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Map;

public class RequiredArgumentBuilder<S, T> extends ArgumentBuilder<S, RequiredArgumentBuilder<S, T>> {
    private final String name;
    private final StringArgumentType type;

    /**
     * Public and limited to string arguments here. Brigadier's constructor is private and takes
     * any ArgumentType.
     */
    public RequiredArgumentBuilder(String name, StringArgumentType type) {
        this.name = name;
        this.type = type;
    }

    @Override protected RequiredArgumentBuilder<S, T> getThis() { return this; }

    @Override
    public int parse(String input, int start, Map<String, Object> arguments) {
        int end = type.end(input, start);
        if (end >= 0) arguments.put(name, input.substring(start, end));
        return end;
    }
}
