/*
 * Sorts the tools' arguments into bare options and name=value parameters, and prints their status
 * lines. Each main method calls getOptionList and getParameterMap on the same argv, checks
 * required names with traceEmptyOperandError, and reports with trace, traceWarning or traceError.
 * The traceError variants always throw CommandLineException after printing, so caller code after
 * them runs only when no error occurred.
 */
package ru.prirario.springframework.boot.property.encryption;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Util class for command line utils.
 */
class CommandLineUtils {

    /**
     * The split happens at the first of these only, so values may themselves contain '='.
     */
    private static final String PARAMETER_SEPARATOR = "=";
    private static final String OPTION_SEPARATOR = "--";
    static final String HELP_PARAMETER = "--help";

    /** Utils class, prohibits instancing */
    private CommandLineUtils() { }

    /**
     * Return option list from line arguments on command line.
     *
     * @param argv command line arguments
     * @return list of options
     */
    static List<String> getOptionList(String[] argv) {
        // An argument counts as an option only if it has no '=' and contains "--" somewhere, so
        // "--help" qualifies but "help" and "--a=b" do not.
        return Stream
                .of(argv)
                .filter(p -> !p.contains(PARAMETER_SEPARATOR))
                .filter(p -> p.contains(OPTION_SEPARATOR))
                .collect(Collectors.toList());
    }

    /**
     * Return parameter Map from line arguments on command line.
     *
     * @param argv command line arguments
     * @return map of parameters
     */
    static Map<String, String> getParameterMap(String[] argv) {

        // Keys keep their leading dashes, and "--list=a=b" maps "--list" to "a=b". If the same
        // name appears twice, Collectors.toMap throws IllegalStateException.
        return Stream
                .of(argv)
                .filter(p -> p.contains(PARAMETER_SEPARATOR))
                .map(p -> p.split(PARAMETER_SEPARATOR, 2))
                .filter(p -> p.length == 2)
                .collect(Collectors.toMap(p -> p[0], p -> p[1]));
    }

    /**
     * Check parameter map. If map doesn't contain key with specified parameter, throw exception.
     *
     * @param utilName name of utils, that run operation
     * @param parameterMap map of parameters that was initialize on command line
     * @param parameterName name of parameter id map
     */
    static void traceEmptyOperandError(String utilName, Map<String, String> parameterMap, String parameterName) {

        // Only presence is checked, so "--x=" passes with an empty value.
        if (!parameterMap.containsKey(parameterName)) {
            traceError(utilName, "missing parameter " + parameterName);
        }
    }

    /**
     * Trace message to console about success operation.
     *
     * @param utilName name of utils, that run operation
     * @param message information message
     */
    static void trace(String utilName, String message) {
        System.out.println(utilName + ": " + message);
    }

    /**
     * Trace message to console about warning in operation.
     *
     * @param utilName name of utils, that run operation
     * @param message information message
     */
    static void traceWarning(String utilName, String message) {
        // Warnings only print; execution goes on.
        System.out.println(utilName + ": Warning! " + message);
        System.out.println("Try --help for more information");
    }

    /**
     * Trace message to console about failed operation and throw {@link CommandLineException} exception.
     *
     * @param utilName name of utils, that run operation
     * @param message information message
     */
    static void traceError(String utilName, String message) {
        System.out.println(utilName + ": " + message + ".");
        System.out.println("Try --help for more information");

        // Always throws, so a caller never runs past a failed check.
        throw new CommandLineException(utilName, message);
    }

    /**
     * Trace message to console about failed operation and throw {@link CommandLineException} exception.
     *
     * @param utilName name of utils, that run operation
     * @param message information message
     * @param throwable exception, that occurred in operation
     */
    static void traceError(String utilName, String message, Throwable throwable) {
        System.out.println(utilName + ": " + message + ".");
        System.out.println("Try --help for more information");

        // Same as above, but the cause is attached to the thrown exception.
        throw new CommandLineException(utilName, message, throwable);
    }
}
