/*
 * Runs the EncryptPropertyFile tool's main method against a key and a property file in a temporary
 * folder, then reads the file back to see what changed. setUp saves a fresh 128-bit key and writes
 * four lines: a plain pair, a value holding an equals sign, a comment and an already encrypted
 * token. The tests check that only listed names are rewritten as ENC@ plus cipher text that
 * decrypts with the saved key, that spacing and ISO-8859-1 bytes survive, and that bad input
 * throws CommandLineException without touching the file.
 */
package ru.prirario.springframework.boot.property.encryption;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests of the {@link EncryptPropertyFile} command line tool.
 */
public class EncryptPropertyFileTest {

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    /**
     * Holds the key file and is also passed to the tool as --key-file-source-folder.
     */
    private File keyFolder;

    private Path propertyFile;

    /**
     * Makes a key and a property file in a temporary folder.
     *
     * @throws Exception if the files can't be written
     */
    @Before
    public void setUp() throws Exception {
        keyFolder = temporaryFolder.getRoot();
        AesUtils.saveAesKey(AesUtils.generateKey(128), keyFolder.getPath());
        propertyFile = temporaryFolder.newFile("application.properties").toPath();
        // pa=ss shows that only the first equals sign splits name from value, and token already
        // starts with ENC@.
        Files.write(propertyFile, Arrays.asList("user=admin", "password=pa=ss", "# note", "token=ENC@abc"));
    }

    /**
     * The listed properties become {@code ENC@} values that decrypt back to the originals, the others stay as they were.
     *
     * @throws IOException if the files can't be read
     */
    @Test
    public void encryptsListedPropertiesOnly() throws IOException {
        EncryptPropertyFile.main(new String[] {
                "--target-property-file=" + propertyFile,
                "--key-file-source-folder=" + keyFolder,
                "--list-properties-to-encryption=password"});

        List<String> lines = Files.readAllLines(propertyFile);
        // Line order is kept, so the password is still the second line; cutting off the name and =
        // leaves the prefix and the cipher text.
        String password = lines.get(1).substring("password=".length());
        assertEquals(Arrays.asList("user=admin", "# note", "token=ENC@abc"), Arrays.asList(lines.get(0), lines.get(2), lines.get(3)));
        // The prefix is four characters long, so substring(0, 4) is the prefix and substring(4) is
        // the Base64 text.
        assertEquals(EncryptPropertyFile.ENCRYPTED_PROPERTY_PREFIX, password.substring(0, 4));
        assertEquals("pa=ss", AesUtils.decryptBase64String(AesUtils.getAesKeyBytesFromFile(keyFolder.getPath()), password.substring(4)));
    }

    /**
     * A name written with spaces around the {@code =} is found, its value is encrypted without the leading spaces,
     * and the other lines keep their ISO-8859-1 bytes.
     *
     * @throws IOException if the files can't be read
     */
    @Test
    public void encryptsNameWithSpacesAndKeepsOtherBytes() throws IOException {
        // The é is a single byte in ISO-8859-1, so comparing bytes catches the file being
        // rewritten in another charset.
        byte[] comment = "# caf\u00e9".getBytes(StandardCharsets.ISO_8859_1);
        Files.write(propertyFile, Arrays.asList("user = admin", "# caf\u00e9"), StandardCharsets.ISO_8859_1);

        EncryptPropertyFile.main(new String[] {
                "--target-property-file=" + propertyFile,
                "--key-file-source-folder=" + keyFolder,
                "--list-properties-to-encryption=user"});

        List<String> lines = Files.readAllLines(propertyFile, StandardCharsets.ISO_8859_1);
        // The name and the space before = are kept, and ENC@ follows = directly, so in user
        // =ENC@... the cipher text starts after ten characters.
        assertEquals("admin", AesUtils.decryptBase64String(AesUtils.getAesKeyBytesFromFile(keyFolder.getPath()), lines.get(0).substring("user =ENC@".length())));
        assertArrayEquals(comment, lines.get(1).getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * A missing required parameter, or only properties that are already encrypted, end the tool with
     * {@link CommandLineException} and leave the file as it was.
     *
     * @throws IOException if the file can't be read
     */
    @Test
    public void failsWithoutParameterOrWithNothingToWrite() throws IOException {
        // Snapshot taken once; each failing run must leave the file equal to it.
        List<String> before = Files.readAllLines(propertyFile);
        for (String[] argv : Arrays.asList(
                new String[] {"--target-property-file=" + propertyFile},
                new String[] {"--target-property-file=" + propertyFile, "--key-file-source-folder=" + keyFolder, "--list-properties-to-encryption=token"})) {
            try {
                EncryptPropertyFile.main(argv);
                // fail throws AssertionError, which the catch below does not take, so a run that
                // returns normally ends the test as failed.
                fail("CommandLineException expected for " + Arrays.toString(argv));
            } catch (CommandLineException expected) {
                assertEquals(before, Files.readAllLines(propertyFile));
            }
        }
    }
}
