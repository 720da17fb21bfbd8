/*
 * Command-line tool that encrypts chosen values of a Spring property file in place, producing the
 * ENC@ values that ConfigFileEncryptionApplicationListener decrypts at startup. main reads the
 * arguments through CommandLineUtils, loads the file as lines split at the first '=', and reads
 * the key with AesUtils.getAesKeyBytesFromFile. It then replaces each listed value with the prefix
 * plus Base64 ciphertext and writes all lines back to the same file. The file is read and written
 * as ISO-8859-1, so other lines come back unchanged except that line endings become the platform
 * separator.
 */
package ru.prirario.springframework.boot.property.encryption;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.Assert;

/**
 * Utils class for encryption spring property file.
 *
 */
public class EncryptPropertyFile {

    /** Prefix for encrypted properties values. */
    static final String ENCRYPTED_PROPERTY_PREFIX = "ENC@";

    /** Encoding of property files, the one Spring Boot reads them in. */
    private static final String PROPERTY_FILE_ENCODING = "ISO-8859-1";

    /**
     * Tool name that prefixes every printed line and every exception message.
     */
    private static final String UTIL_NAME = "EncryptPropertyFile";
    /**
     * Parameter names include their dashes because getParameterMap keeps the dashes in its keys.
     */
    private static final String TARGET_PROPERTY_FILE = "--target-property-file";
    private static final String KEY_FILE_SOURCE_FOLDER = "--key-file-source-folder";
    private static final String LIST_PROPERTIES_TO_ENCRYPTION = "--list-properties-to-encryption";

    /**
     * Execution point for util operation.
     *
     * @param argv command line arguments
     */
    public static void main(String[] argv) {
        List<String> optionList = CommandLineUtils.getOptionList(argv);
        Map<String, String> parameterMap = CommandLineUtils.getParameterMap(argv);

        // --help takes priority even when required parameters are missing.
        if (optionList.contains(CommandLineUtils.HELP_PARAMETER)) {
            traceHelp();
            return;
        }

        // Both checks throw when a name is absent, so the two values read below are not null; the
        // key folder is optional.
        CommandLineUtils.traceEmptyOperandError(UTIL_NAME, parameterMap, TARGET_PROPERTY_FILE);
        CommandLineUtils.traceEmptyOperandError(UTIL_NAME, parameterMap, LIST_PROPERTIES_TO_ENCRYPTION);

        String targetPropertyFilePath = parameterMap.get(TARGET_PROPERTY_FILE);
        String keyFileSourceFolder = parameterMap.get(KEY_FILE_SOURCE_FOLDER);

        // A missing folder reaches AesUtils as null, which trims it to "" and looks for the key
        // file in the working directory.
        if (keyFileSourceFolder == null) {
            CommandLineUtils.traceWarning(UTIL_NAME, KEY_FILE_SOURCE_FOLDER + " property doesn't specify, current folder will be used.");
        }

        String listPropertiesToEncryption = parameterMap.get(LIST_PROPERTIES_TO_ENCRYPTION);

        List<String[]> targetPropertyFileList = null;
        try {
            targetPropertyFileList = loadPropertyFileToListStringArrays(targetPropertyFilePath);
        } catch (IOException ex) {
            // traceError throws, so the method stops here when the file cannot be read.
            CommandLineUtils.traceError(UTIL_NAME, "Can't open property file.", ex);
        }

        byte[] aesKey = null;
        try {
            aesKey = AesUtils.getAesKeyBytesFromFile(keyFileSourceFolder);
        } catch (IOException ex) {
            CommandLineUtils.traceError(UTIL_NAME, "Can't open key file.", ex);
        }

        // Names are split on commas and trimmed, so "a.b, c" gives [a.b, c]. Found names are
        // removed from this list, which leaves only the names missing from the file.
        List<String> listPropertiesToEncryptionList = Stream.of(listPropertiesToEncryption.split(","))
                .map(String::trim)
                .collect(Collectors.toList());

        int writeToPropertiesCounter = 0;

        Assert.notNull(targetPropertyFileList, "targetPropertyFileList is null");
        for (String[] propertyFileLine : targetPropertyFileList) {
            // Keys are compared after trimming, so "db.password = x" matches db.password. Lines
            // without '=', such as blank lines, are one-element arrays and are skipped.
            String propertyName = propertyFileLine[0].trim();

            if (propertyFileLine.length > 1 && listPropertiesToEncryptionList.contains(propertyName)) {
                // Removing the name means only its first line is processed; a later duplicate line
                // of the same key stays in plaintext.
                listPropertiesToEncryptionList.remove(propertyName);

                // A value that already starts with the prefix is left unchanged and is not
                // counted.
                if (propertyFileLine[1].trim().startsWith(ENCRYPTED_PROPERTY_PREFIX)) {
                    CommandLineUtils.traceWarning(UTIL_NAME, "property '" + propertyName + "' already encoded. skipping");
                    continue;
                }

                // Leading spaces of the value are stripped before encryption, but trailing ones
                // are kept and the key side keeps its spacing, so "db.password = secret" becomes
                // "db.password =ENC@" followed by Base64.
                propertyFileLine[1] = ENCRYPTED_PROPERTY_PREFIX + AesUtils.encryptStringToBase64(aesKey, StringUtils.stripStart(propertyFileLine[1], null));
                CommandLineUtils.trace(UTIL_NAME, "property '" + propertyName + "', successfully encoded.");
                writeToPropertiesCounter++;
            }
        }

        // Any names still left in the list were not found on any line.
        String notFoundedString = listPropertiesToEncryptionList.stream().collect(Collectors.joining(", "));
        if (!notFoundedString.isEmpty()) {
            CommandLineUtils.traceWarning(UTIL_NAME, "'" + notFoundedString + "' properties doesn't found in property file ");
        }

        // When no value changed, the file is not rewritten and traceError ends the run.
        if (writeToPropertiesCounter == 0) {
            CommandLineUtils.traceError(UTIL_NAME, "nothing to write, aborting");
        }

        try {
            // Overwrites the source file itself with the edited lines.
            dumpPropertyFileFromStringArray(targetPropertyFilePath, targetPropertyFileList);
        } catch (IOException ex) {
            CommandLineUtils.traceError(UTIL_NAME, "Can't write result into property file.", ex);
        }

    }

    /**
     * Load property file, convert it to strings array and the return.
     * @param propertyFilePath path to target property file
     * @return list of {@link String}[], that represent nodes of property file.
     * @throws IOException
     */
    private static List<String[]> loadPropertyFileToListStringArrays(String propertyFilePath) throws IOException {

        // Line terminators are dropped here. The split limit of 2 keeps any '=' inside a value,
        // and a line without '=' becomes a one-element array.
        try (Scanner scanner = new Scanner(new FileInputStream(propertyFilePath), PROPERTY_FILE_ENCODING)) {
            List<String> propertyFileLineList = new ArrayList<>();

            while(scanner.hasNextLine()){
                propertyFileLineList.add(scanner.nextLine());
            }

            return propertyFileLineList
                    .stream()
                    .map(p -> p.split("=", 2))
                    .collect(Collectors.toList());
        }
    }

    /**
     * Rebuilds each line from key and value, puts '=' back only where a line was split, and ends
     * every line with the platform separator.
     */
    private static void dumpPropertyFileFromStringArray(String propertyFilePath, List<String[]> propertyFile) throws IOException {

        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(propertyFilePath), PROPERTY_FILE_ENCODING))) {

            for (String[] propertyFileLine : propertyFile) {
                if (propertyFileLine.length > 0) {
                    String tempResultString = propertyFileLine[0];
                    if (propertyFileLine.length > 1) {
                        tempResultString += "=" + propertyFileLine[1];
                    }
                    writer.write(tempResultString);
                }
                writer.newLine();
            }
        }
    }

    /**
     * Display help message.
     */
    private static void traceHelp() {

        System.out.println("Usage: [jar execution] [parameter]=[value]... [option]...");
        System.out.println("Encrypt spring property file.");
        System.out.println();
        System.out.println("Parameters: ");
        // Parameters are listed with their dashes, and each is passed as name=value.
        System.out.println("    " + TARGET_PROPERTY_FILE + "               path to spring property file, that will be encoded");

        System.out.println("    " + KEY_FILE_SOURCE_FOLDER + "             path to folder, where AES key was generated");
        System.out.println("    " + LIST_PROPERTIES_TO_ENCRYPTION + "      list of properties, that will be encoded. delimiter: ','");

        System.out.println("Options: ");
        System.out.println("    " + CommandLineUtils.HELP_PARAMETER + "                            display this help and exit");
        System.out.println();
        System.out.println("Good luck!");
    }

}
