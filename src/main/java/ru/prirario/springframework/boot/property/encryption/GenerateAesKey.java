/*
 * Command-line tool that generates a random AES key and writes its raw bytes to a file named
 * AES_KEY_FILE_NAME. AesUtils looks up the same name when EncryptPropertyFile and
 * ConfigFileEncryptionApplicationListener need the key. main accepts an optional target folder and
 * key size and falls back to the working directory and 128 bits, printing a warning for each.
 * Every failure goes through CommandLineUtils.traceError, which ends the run with
 * CommandLineException.
 */
package ru.prirario.springframework.boot.property.encryption;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;

/**
 * Utils class for AES key creation.
 */
public class GenerateAesKey {

    /**
     * Shared name for writing and reading the key file; changing it changes where every lookup in
     * AesUtils searches.
     */
    static final String AES_KEY_FILE_NAME = "utils.jar";

    private static final String UTIL_NAME = "GenerateAesKey";
    private static final String KEY_FILE_TARGET_FOLDER_PARAMETER = "--key-file-target-folder";
    private static final String AES_KEY_BITS_SIZE_PARAMETER = "--aes-key-bits-size";
    /**
     * Used when --aes-key-bits-size is absent, and gives a 16-byte key.
     */
    private static final int AES_KEY_BITS_DEFAULT_SIZE = 128;

    /**
     * Execution point for util operation.
     *
     * @param argv command line arguments
     */
    public static void main(String[] argv) {
        List<String> optionList = CommandLineUtils.getOptionList(argv);
        Map<String, String> parameterMap = CommandLineUtils.getParameterMap(argv);

        if (optionList.contains(CommandLineUtils.HELP_PARAMETER)) {
            traceHelp();
            return;
        }

        try {

            // An empty folder makes Paths.get resolve the file name against the working directory.
            String keyFileTargetFolder = "";

            if (parameterMap.containsKey(KEY_FILE_TARGET_FOLDER_PARAMETER)) {
                keyFileTargetFolder = parameterMap.get(KEY_FILE_TARGET_FOLDER_PARAMETER);
            } else {
                CommandLineUtils.traceWarning(UTIL_NAME, KEY_FILE_TARGET_FOLDER_PARAMETER + " parameter doesn't specified, current folder will be used");
            }

            int aesKeyBitsSize = AES_KEY_BITS_DEFAULT_SIZE;

            if (parameterMap.containsKey(AES_KEY_BITS_SIZE_PARAMETER)) {
                // Non-numeric text goes to the NumberFormatException branch. A number the AES
                // generator rejects, such as 100, raises an unchecked exception that the generic
                // branch catches.
                aesKeyBitsSize = Integer.parseInt(parameterMap.get(AES_KEY_BITS_SIZE_PARAMETER));
            } else {
                CommandLineUtils.traceWarning(UTIL_NAME, AES_KEY_BITS_SIZE_PARAMETER + " parameter doesn't specified, default value(" + AES_KEY_BITS_DEFAULT_SIZE + ") will be used");
            }

            // The key is generated before the file is opened, so a failed generation leaves no
            // file behind.
            AesUtils.saveAesKey(

                    AesUtils.generateKey(aesKeyBitsSize),
                    keyFileTargetFolder
            );
        } catch (NoSuchAlgorithmException ex) {
            CommandLineUtils.traceError(UTIL_NAME, "JRE doesn't support AES key generator.", ex);
        } catch (IOException ex) {
            CommandLineUtils.traceError(UTIL_NAME, "Can't create key file.", ex);
        } catch (NumberFormatException ex) {
            CommandLineUtils.traceError(UTIL_NAME, "Can't parse number.", ex);
        } catch (Exception ex) {
            CommandLineUtils.traceError(UTIL_NAME, "Error.", ex);
        }
    }

    /**
     * Display help message.
     */
    private static void traceHelp() {

        System.out.println("Usage: [jar execution] [parameter]=[value]... [option]...");
        System.out.println("Create AES key file for spring boot property encryption.");
        System.out.println();
        System.out.println("Parameters: ");
        System.out.println("    " + KEY_FILE_TARGET_FOLDER_PARAMETER + "          folder that will be store generated AES key");
        System.out.println("    " + AES_KEY_BITS_SIZE_PARAMETER + "               key size");

        System.out.println("Options: ");
        System.out.println("    " + CommandLineUtils.HELP_PARAMETER + "                            display this help and exit");
        System.out.println();
        // The key file must be where getAesKeyBytesFromResource looks: on the classpath or in the
        // working directory.
        System.out.println("Generated aes key file should be placed in spring boot application folder!");
        System.out.println();
        System.out.println("Good luck!");
    }

}
