// Stand-in for Mojang's brigadier CommandSyntaxException: a typed line the command tree refuses.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
