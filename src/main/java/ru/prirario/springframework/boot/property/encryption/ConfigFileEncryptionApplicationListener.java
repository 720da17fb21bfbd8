/*
 * Runs as a Spring Boot EnvironmentPostProcessor and replaces encrypted property values in place
 * before the application uses them. postProcessEnvironment loads the key once through
 * AesUtils.getAesKeyBytesFromResource. Every property source is then flattened into
 * MapPropertySource instances. For each one whose backing map accepts writes, String values
 * matching ENCRYPTED_PROPERTY_PATTERN are decrypted and stored back under the same key. A missing
 * key is only logged, which leaves encrypted values unchanged. A value that fails to decrypt
 * throws RuntimeException out of AesUtils.
 */
package ru.prirario.springframework.boot.property.encryption;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertySource;

/**
 * Listener for decryption spring boot properties.
 */
public class ConfigFileEncryptionApplicationListener implements EnvironmentPostProcessor {

    /** Logger from SLF4j */
    private static final Logger logger = LoggerFactory.getLogger(ConfigFileEncryptionApplicationListener.class);

    /** Pattern for encrypted properties values */
    static final Pattern ENCRYPTED_PROPERTY_PATTERN = Pattern.compile(EncryptPropertyFile.ENCRYPTED_PROPERTY_PREFIX + "(.*)");

    @Override
    public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
        try {
            // The key is read once and shared by all property sources.
            findAndDecryptProperties(environment.getPropertySources(), AesUtils.getAesKeyBytesFromResource());
        } catch (IOException ex) {
            logger.error("ConfigFileEncryptionApplicationListener can't find aes key.", ex);
        }
    }

    /**
     * Enumerate all property sources (unpacking nested ones), search encrypted properties
     * and decrypt it.
     *
     * @param propertySources property sources list
     * @param aesKeyBytes array {@code byte}, representing aes key.
     */
    private void findAndDecryptProperties(MutablePropertySources propertySources, byte[] aesKeyBytes) {

        for (PropertySource propertySource : propertySources) {

            // Composite or wrapping sources are broken down into their MapPropertySource leaves.
            recursivePropertySourceUnpacking(propertySource).forEach(pps -> {

                if (pps != null) {
                    Map<String, Object> propertiesPropertySourceMap = pps.getSource();

                    // Sources backed by unmodifiable maps are skipped, so their encrypted values
                    // stay encrypted.
                    if (checkMapModifiable(propertiesPropertySourceMap)) {

                        // Decrypted values are collected separately and merged after the loop, so
                        // the map is not changed while its own forEach is running.
                        Map<String, Object> decryptedPropertyMap = new HashMap<>();

                        propertiesPropertySourceMap.forEach((key, value) -> {

                            // Only String values are examined; for "ENC@abc=", the part "abc=" is
                            // what gets decrypted.
                            if (value instanceof String && checkPropertyOnEncryption((String) value)) {
                                decryptedPropertyMap.put(
                                        key,
                                        AesUtils.decryptBase64String(
                                                aesKeyBytes,
                                                extractEncryptedProperty((String) value))
                                );
                            }
                        });

                        // Overwrites just the encrypted entries with plaintext under the same
                        // keys; other entries stay untouched.
                        propertiesPropertySourceMap.putAll(decryptedPropertyMap);
                    }
                }
            });
        }
    }

    /**
     * Check that received map object is modifiable.
     *
     * @param map object for checking
     * @param <K> map key type
     * @param <V> map value type
     * @return true - if {@link java.util.Map} implementation allow changes, else - false.
     */
    private <K,V> boolean checkMapModifiable(Map<K, V> map) {
        // Probes writability with an empty putAll. Unmodifiable maps throw
        // UnsupportedOperationException, while ordinary maps accept it without changing.
        try {
            map.putAll(Collections.emptyMap());
            return true;
        } catch (Exception e) {
            // nothing to do
            return false;
        }
    }

    /**
     * Recursive to unravel a possibly nested PropertySource.
     *
     * @param propertySource field, that ihereted from abstract class {@link PropertySource}
     * @return list of {@link MapPropertySource}, that was unpacking from nested property source.
     */
    private List<MapPropertySource> recursivePropertySourceUnpacking(PropertySource propertySource) {

        // A source whose own source is null yields an empty list.
        Object sourceOfPropertySource = propertySource.getSource();

        if (sourceOfPropertySource != null) {
            // A MapPropertySource is returned as it is, without looking inside it.
            if (MapPropertySource.class.isAssignableFrom(propertySource.getClass())) {
                return Collections.singletonList((MapPropertySource) propertySource);
            } else if (PropertySource.class.isAssignableFrom(sourceOfPropertySource.getClass())) {
                // A source that wraps another PropertySource is followed down the chain one level
                // at a time.
                return recursivePropertySourceUnpacking((PropertySource) sourceOfPropertySource);
            } else if (Collection.class.isAssignableFrom(sourceOfPropertySource.getClass())) {

                List<MapPropertySource> resultList = new ArrayList<>();

                // Elements that are null or are not property sources are skipped; each of the
                // others may expand into many map sources.
                for (Object sourceOfProperty : ((Collection<Object>) sourceOfPropertySource)) {
                    if (sourceOfProperty != null && PropertySource.class.isAssignableFrom(sourceOfProperty.getClass())) {
                        resultList.addAll(recursivePropertySourceUnpacking((PropertySource) sourceOfProperty));
                    }
                }

                return resultList;
            }
        }

        // Any other kind of source, such as one backed by a plain object, adds nothing.
        return Collections.emptyList();
    }

    /**
     * Check string for encryption pattern.
     *
     * @param propertyValue encrypted property value, represent as string
     * @return true - if property encrypted, else - false
     */
    private boolean checkPropertyOnEncryption(String propertyValue) {
        // matches() requires the whole value to fit, so the prefix must come first; " ENC@x" and
        // "x ENC@y" do not qualify.
        return ENCRYPTED_PROPERTY_PATTERN.matcher(propertyValue).matches();
    }

    /**
     * Extract encrypted property (in pattern ENC@EncryptedProperty).
     *
     * @param propertyValue full property value with encryption pattern
     * @return extracted value from pattern
     */
    private String extractEncryptedProperty(String propertyValue) {

        Matcher encryptedPropertyMatcher = ENCRYPTED_PROPERTY_PATTERN.matcher(propertyValue);
        // The match is run again to read group 1; in this class, callers reach here only after
        // checkPropertyOnEncryption has passed.
        if (!encryptedPropertyMatcher.matches()) {
            throw new IllegalStateException("Property doesn't checked on encrypted pattern!");
        }

        // Group 1 is everything after the prefix, so "ENC@q83v" gives "q83v".
        return encryptedPropertyMatcher.group(1);
    }

}
