/*
 * Starts a small Spring Boot application from a temporary folder whose property file holds
 * app.password, once with a saved AES key and once without, then reads the started application's
 * Environment. Each test saves the key and writes the property file before user.dir is pointed at
 * the folder, so the key saved there is in the folder the application runs from. tearDown puts
 * user.dir back after every test.
 */
package ru.prirario.springframework.boot.property.encryption;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.Environment;

/**
 * Tests of {@link ConfigFileEncryptionApplicationListener}, loaded by Spring Boot as an application starts.
 */
public class ConfigFileEncryptionApplicationListenerTest {

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    /**
     * Read when the test instance is built, before any test changes user.dir; JUnit builds a new
     * instance for each test method.
     */
    private final String userDir = System.getProperty("user.dir");

    /**
     * Gives back the folder the application runs from.
     */
    @After
    public void tearDown() {
        // Without this, user.dir would keep pointing at a deleted temporary folder for every later
        // test in the same JVM.
        System.setProperty("user.dir", userDir);
    }

    /**
     * With the key in the application's folder, an {@code ENC@} value is read as its plain text and a plain value unchanged.
     *
     * @throws Exception if the files can't be written
     */
    @Test
    public void decryptsEncryptedValuesAtStart() throws Exception {
        // Saving the key into the temporary root puts it in the folder that startApplication makes
        // the application run from.
        byte[] aesKey = AesUtils.generateKey(128);
        AesUtils.saveAesKey(aesKey, temporaryFolder.getRoot().getPath());

        // The password is stored as ENC@ followed by Base64 cipher text, while app.user stays
        // plain as a control.
        Environment environment = startApplication("ENC@" + AesUtils.encryptStringToBase64(aesKey, "pa=ss"));

        assertEquals("pa=ss", environment.getProperty("app.password"));
        assertEquals("admin", environment.getProperty("app.user"));
    }

    /**
     * Without a key the application still starts, its {@code ENC@} values left as they are.
     *
     * @throws Exception if the files can't be written
     */
    @Test
    public void startsWithValuesEncryptedWhenKeyIsMissing() throws Exception {
        // No key was saved and abc is not real cipher text, yet the start must succeed and the
        // value must come back unchanged.
        assertEquals("ENC@abc", startApplication("ENC@abc").getProperty("app.password"));
    }

    /**
     * Starts an application, from the temporary folder, whose {@code application.properties} holds the given password.
     *
     * @param password value of {@code app.password}
     * @return environment of the started application
     * @throws Exception if the property file can't be written
     */
    private Environment startApplication(String password) throws Exception {
        // newFile fails if the file already exists, so each test can call startApplication only
        // once.
        File properties = temporaryFolder.newFile("application.properties");
        Files.write(properties.toPath(), Arrays.asList("app.user=admin", "app.password=" + password));
        System.setProperty("user.dir", temporaryFolder.getRoot().getPath());

        // web(false) keeps a web server from starting, and the file URI points Spring Boot at the
        // property file written above; the context is closed on return, but the returned
        // Environment is still read afterwards.
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(TestApplication.class)
                .web(false)
                .run("--spring.config.location=" + properties.toURI())) {
            return context.getEnvironment();
        }
    }

    /**
     * Plain source class of the test application.
     */
    static class TestApplication {
    }
}
