/*
 * Calls the GenerateAesKey tool's main method with a target folder and a key size in bits,
 * checking the written file's length, or that an unreadable size throws CommandLineException.
 */
package ru.prirario.springframework.boot.property.encryption;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests of the {@link GenerateAesKey} command line tool.
 */
public class GenerateAesKeyTest {

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    /**
     * The tool writes a key file of the asked size into the given folder.
     */
    @Test
    public void writesKeyFileOfAskedSizeIntoFolder() {
        File folder = temporaryFolder.getRoot();

        GenerateAesKey.main(new String[] {"--key-file-target-folder=" + folder, "--aes-key-bits-size=256"});

        // 256 bits is 32 bytes, so the file holds the raw key with nothing added.
        assertEquals(32, new File(folder, GenerateAesKey.AES_KEY_FILE_NAME).length());
    }

    /**
     * A key size that is not a number ends the tool with {@link CommandLineException}.
     */
    @Test(expected = CommandLineException.class)
    public void unreadableKeySizeFails() {
        // big can't be parsed as a number, and the test passes only if CommandLineException or a
        // subclass is thrown.
        GenerateAesKey.main(new String[] {"--key-file-target-folder=" + temporaryFolder.getRoot(), "--aes-key-bits-size=big"});
    }
}
