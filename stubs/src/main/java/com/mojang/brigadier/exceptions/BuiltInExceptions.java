/* Stand-in for Brigadier's BuiltInExceptions: the errors the reader, the argument types and the dispatcher raise, in Brigadier's English wording. */
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.LiteralMessage;

/**
 * Unlike Brigadier's class, this implements no BuiltInExceptionProvider and has no float-bound,
 * float-reading or dispatcherParseException types.
 */
public class BuiltInExceptions {
    private static final SimpleCommandExceptionType DISPATCHER_EXPECTED_ARGUMENT_SEPARATOR = simple(
            "Expected whitespace to end one argument, but found trailing data");
    private static final SimpleCommandExceptionType DISPATCHER_UNKNOWN_ARGUMENT = simple("Incorrect argument for command");
    private static final SimpleCommandExceptionType DISPATCHER_UNKNOWN_COMMAND = simple("Unknown command");
    private static final Dynamic2CommandExceptionType DOUBLE_TOO_BIG = tooBig("Double");
    private static final Dynamic2CommandExceptionType DOUBLE_TOO_SMALL = tooSmall("Double");
    private static final Dynamic2CommandExceptionType INTEGER_TOO_BIG = tooBig("Integer");
    private static final Dynamic2CommandExceptionType INTEGER_TOO_SMALL = tooSmall("Integer");
    private static final DynamicCommandExceptionType LITERAL_INCORRECT = dynamic("Expected literal %s");
    private static final Dynamic2CommandExceptionType LONG_TOO_BIG = tooBig("Long");
    private static final Dynamic2CommandExceptionType LONG_TOO_SMALL = tooSmall("Long");
    private static final SimpleCommandExceptionType READER_EXPECTED_BOOL = simple("Expected bool");
    private static final SimpleCommandExceptionType READER_EXPECTED_DOUBLE = simple("Expected double");
    private static final SimpleCommandExceptionType READER_EXPECTED_END_OF_QUOTE = simple("Unclosed quoted string");
    private static final SimpleCommandExceptionType READER_EXPECTED_INT = simple("Expected integer");
    private static final SimpleCommandExceptionType READER_EXPECTED_LONG = simple("Expected long");
    private static final SimpleCommandExceptionType READER_EXPECTED_START_OF_QUOTE = simple("Expected quote to start a string");
    private static final DynamicCommandExceptionType READER_EXPECTED_SYMBOL = dynamic("Expected '%s'");
    private static final DynamicCommandExceptionType READER_INVALID_BOOL = dynamic(
            "Invalid bool, expected true or false but found '%s'");
    private static final DynamicCommandExceptionType READER_INVALID_DOUBLE = dynamic("Invalid double '%s'");
    private static final DynamicCommandExceptionType READER_INVALID_ESCAPE = dynamic(
            "Invalid escape sequence '%s' in quoted string");
    private static final DynamicCommandExceptionType READER_INVALID_INT = dynamic("Invalid integer '%s'");
    private static final DynamicCommandExceptionType READER_INVALID_LONG = dynamic("Invalid long '%s'");

    public SimpleCommandExceptionType dispatcherExpectedArgumentSeparator() { return DISPATCHER_EXPECTED_ARGUMENT_SEPARATOR; }

    public SimpleCommandExceptionType dispatcherUnknownArgument() { return DISPATCHER_UNKNOWN_ARGUMENT; }

    public SimpleCommandExceptionType dispatcherUnknownCommand() { return DISPATCHER_UNKNOWN_COMMAND; }

    /** Arguments: the value found, then the maximum. */
    public Dynamic2CommandExceptionType doubleTooHigh() { return DOUBLE_TOO_BIG; }

    /** Arguments: the value found, then the minimum. */
    public Dynamic2CommandExceptionType doubleTooLow() { return DOUBLE_TOO_SMALL; }

    private static DynamicCommandExceptionType dynamic(String format) {
        return new DynamicCommandExceptionType(a -> new LiteralMessage(String.format(format, a)));
    }

    public Dynamic2CommandExceptionType integerTooHigh() { return INTEGER_TOO_BIG; }

    public Dynamic2CommandExceptionType integerTooLow() { return INTEGER_TOO_SMALL; }

    public DynamicCommandExceptionType literalIncorrect() { return LITERAL_INCORRECT; }

    public Dynamic2CommandExceptionType longTooHigh() { return LONG_TOO_BIG; }

    public Dynamic2CommandExceptionType longTooLow() { return LONG_TOO_SMALL; }

    public SimpleCommandExceptionType readerExpectedBool() { return READER_EXPECTED_BOOL; }

    public SimpleCommandExceptionType readerExpectedDouble() { return READER_EXPECTED_DOUBLE; }

    public SimpleCommandExceptionType readerExpectedEndOfQuote() { return READER_EXPECTED_END_OF_QUOTE; }

    public SimpleCommandExceptionType readerExpectedInt() { return READER_EXPECTED_INT; }

    public SimpleCommandExceptionType readerExpectedLong() { return READER_EXPECTED_LONG; }

    public SimpleCommandExceptionType readerExpectedStartOfQuote() { return READER_EXPECTED_START_OF_QUOTE; }

    public DynamicCommandExceptionType readerExpectedSymbol() { return READER_EXPECTED_SYMBOL; }

    public DynamicCommandExceptionType readerInvalidBool() { return READER_INVALID_BOOL; }

    public DynamicCommandExceptionType readerInvalidDouble() { return READER_INVALID_DOUBLE; }

    public DynamicCommandExceptionType readerInvalidEscape() { return READER_INVALID_ESCAPE; }

    public DynamicCommandExceptionType readerInvalidInt() { return READER_INVALID_INT; }

    public DynamicCommandExceptionType readerInvalidLong() { return READER_INVALID_LONG; }

    private static SimpleCommandExceptionType simple(String text) {
        return new SimpleCommandExceptionType(new LiteralMessage(text));
    }

    private static Dynamic2CommandExceptionType tooBig(String kind) {
        return new Dynamic2CommandExceptionType((found, max) ->
                new LiteralMessage(kind + " must not be more than " + max + ", found " + found));
    }

    private static Dynamic2CommandExceptionType tooSmall(String kind) {
        return new Dynamic2CommandExceptionType((found, min) ->
                new LiteralMessage(kind + " must not be less than " + min + ", found " + found));
    }
}
