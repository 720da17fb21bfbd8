/*
 * Unchecked exception that CommandLineUtils.traceError throws after printing, so a command-line
 * tool stops with a message that names the tool.
 */
package ru.prirario.springframework.boot.property.encryption;

/**
 * Communication exception for command line utils.
 */
class CommandLineException extends RuntimeException {

    /**
     * Constructs a exception with the specified detail message and
     * utils name.
     *
     * @param message the detail message
     * @param utilName name of utils, that throw exception
     */
    CommandLineException(String utilName, String message) {
        // The message reads "utilName: message", for example "GenerateAesKey: Can't parse
        // number.".
        super(utilName + ": " + message);
    }

    /**
     * Constructs a exception with the specified detail message, cause
     * and	 utils name.
     *
     * @param message the detail message
     * @param throwable the cause which is saved for later retrieval by the
     * 		{@link #getCause()} method.  (A <tt>null</tt> value is permitted,
     * 		and indicates that the cause is nonexistent or unknown.)
     * @param utilName name of utils, that throw exception
     */
    CommandLineException(String utilName, String message, Throwable throwable) {
        // Uses the same prefix as above and keeps the cause for the stack trace.
        super(utilName + ": " + message, throwable);
    }
}
