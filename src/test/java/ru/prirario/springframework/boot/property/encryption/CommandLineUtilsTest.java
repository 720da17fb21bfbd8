/*
 * Checks that one argument array is split two ways: a name=value argument goes into a map keyed by
 * the name with its dashes kept, and a bare name goes into a list.
 */
package ru.prirario.springframework.boot.property.encryption;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;

/**
 * Tests of {@link CommandLineUtils}.
 */
public class CommandLineUtilsTest {

    /**
     * {@code --name=value} is a parameter and a bare {@code --name} an option.
     */
    @Test
    public void splitsParametersFromOptions() {
        String[] argv = {"--key-file-target-folder=keys", "--help"};

        assertEquals(Collections.singletonMap("--key-file-target-folder", "keys"), CommandLineUtils.getParameterMap(argv));
        assertEquals(Collections.singletonList("--help"), CommandLineUtils.getOptionList(argv));
    }
}
