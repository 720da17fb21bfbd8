/*
 * Generates AES keys, stores and finds key files, and encrypts or decrypts strings with AES in CBC
 * mode with PKCS5 padding, passing ciphertext around as Base64 text. The command-line tools create
 * a key with generateKey and saveAesKey and read it back with getAesKeyBytesFromFile to encrypt
 * values. The Spring listener loads the key with getAesKeyBytesFromResource and decrypts. Both
 * directions build their Cipher through initCypher with the shared static initVector, so a value
 * decrypts only with the same key bytes it was encrypted with. Every key file uses the name
 * GenerateAesKey.AES_KEY_FILE_NAME.
 */
package ru.prirario.springframework.boot.property.encryption;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.Assert;
import org.springframework.util.Base64Utils;

/**
 * Util class contains AES logic.
 */
class AesUtils {

    /**
     * Charset that turns plaintext into bytes before encryption and back after decryption; both
     * directions must use the same one, or non-ASCII characters come back altered.
     */
    static String ENCODING = "UTF-8";

    /** AES initial vector, that gives more chaos in encryption */
    private static byte[] initVector = {5, 4, 8, 40, -6, 17, 20, 38, 0, 17, 2, 2, -120, 30, 40, 48};

    /**
     * Generate AES key.
     *
     * @param keyBitSize size of key in bits
     * @return {@code byte} array, that contains aes key.
     *
     * @throws NoSuchAlgorithmException
     */
    static byte[] generateKey(int keyBitSize) throws NoSuchAlgorithmException {

        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        // An unsupported size such as 100 makes init throw InvalidParameterException, which is
        // unchecked and is not caught here.
        keyGenerator.init(keyBitSize);
        SecretKey secretKey = keyGenerator.generateKey();

        // The raw key bytes, 16 of them for 128 bits, are exactly what saveAesKey writes and what
        // the getAesKeyBytes methods return.
        return secretKey.getEncoded();
    }

    /**
     * Run encryption operation for specific string.
     *
     * @param aesKey aes bytes array
     * @param stringToEncryption string with data to encryption
     *
     * @return encrypted base64 string
     */
    static String encryptStringToBase64(byte[] aesKey, String stringToEncryption) {
        Assert.notNull(aesKey, "aesKey is null");
        Assert.notNull(stringToEncryption, "stringToEncryption is null");

        try {
            Cipher cipher = initCypher(aesKey, Cipher.ENCRYPT_MODE);
            // Padding rounds the plaintext up to whole 16-byte blocks, so a 5-byte value becomes
            // 16 ciphertext bytes and 24 Base64 characters.
            return Base64Utils.encodeToString(cipher.doFinal(stringToEncryption.getBytes(ENCODING)));
        } catch (Exception e) {
            // Every checked failure, including a key of the wrong length, is rethrown unchecked
            // with the original cause kept.
            throw new RuntimeException(e);
        }
    }

    /**
     * Run decryption operation for specific string.
     *
     * @param aesKey aes bytes array
     * @param base64StringToDecryption string base64 with encrypted data.
     *
     * @return decrypted result string
     */
    static String decryptBase64String(byte[] aesKey, String base64StringToDecryption) {
        Assert.notNull(aesKey, "aesKey is null");
        Assert.notNull(base64StringToDecryption, "base64StringToDecryption is null");

        try {
            Cipher cipher = initCypher(aesKey, Cipher.DECRYPT_MODE);
            // Reverses encryptStringToBase64: decode the Base64, decrypt and strip the padding,
            // then turn the bytes back into text with ENCODING. A wrong key or damaged text
            // usually fails as a padding error wrapped below.
            return new String(cipher.doFinal(Base64Utils.decodeFromString(base64StringToDecryption)), ENCODING);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Save {@code byte} aes key array to folder.
     *
     * @param keyBytes represent aes key
     * @param keyFileTargetFolder folder, that will be store AES key
     * @throws IOException
     */
    static void saveAesKey(byte[] keyBytes, String keyFileTargetFolder) throws IOException {
        Assert.notNull(keyBytes, "keyBytes is null");
        Assert.notNull(keyFileTargetFolder, "keyFileTargetFolder is null");

        // The file goes into the folder joined with the fixed file name and overwrites any
        // existing file. An empty folder string gives a path relative to the working directory.
        try (FileOutputStream fileOutputStream = new FileOutputStream(Paths.get(keyFileTargetFolder, GenerateAesKey.AES_KEY_FILE_NAME).toFile())) {
            fileOutputStream.write(keyBytes);
            fileOutputStream.flush();
        }
    }

    /**
     * Convert AES key file to {@code byte} array.
     *
     * @param keyFileSourceFolder folder with aes key
     * @return AES key {@code byte} array
     * @throws IOException
     */
    static byte[] getAesKeyBytesFromFile(String keyFileSourceFolder) throws IOException {
        // A null or blank folder becomes "", so Paths.get resolves the bare file name against the
        // working directory.
        keyFileSourceFolder = StringUtils.trimToEmpty(keyFileSourceFolder);

        try (InputStream inputStream = new FileInputStream(Paths.get(keyFileSourceFolder, GenerateAesKey.AES_KEY_FILE_NAME).toFile())) {
            return getBytesFromInputStream(inputStream);
        }
    }

    /**
     * Convert resource file to {@code byte} array.
     *
     * @return Convert resource file to {@code byte} array.
     * @throws IOException
     */
    static byte[] getAesKeyBytesFromResource() throws IOException {

        // The classpath is searched first. getResourceAsStream gives null when the key is absent,
        // and the try block still closes normally on a null resource.
        try (InputStream inputStream = AesUtils.class.getClassLoader().getResourceAsStream(GenerateAesKey.AES_KEY_FILE_NAME)) {
            if (inputStream != null) {
                return getBytesFromInputStream(inputStream);
            }
        }

        // Falls back to the key file in the working directory; a missing file there fails as
        // FileNotFoundException from FileInputStream, not as the plain IOException below.
        String userDir = System.getProperty("user.dir");
        if (userDir != null) {
            try (InputStream inputStream = new FileInputStream(Paths.get(userDir, GenerateAesKey.AES_KEY_FILE_NAME).toFile())) {
                return getBytesFromInputStream(inputStream);
            }
        }

        // Reached only when the user.dir property is unset.
        throw new IOException();
    }

    /**
     * Builds a new Cipher for each call. The key must be 16, 24 or 32 bytes long, or init throws
     * InvalidKeyException.
     */
    private static Cipher initCypher(byte[] aesKey, int cipherMode) throws
            InvalidKeyException,
            InvalidAlgorithmParameterException,
            NoSuchAlgorithmException,
            NoSuchPaddingException {

        SecretKeySpec aesKeySpec = new SecretKeySpec(aesKey, "AES");
        IvParameterSpec ivParameterSpec = new IvParameterSpec(initVector);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
        cipher.init(cipherMode, aesKeySpec, ivParameterSpec);

        return cipher;
    }

    /**
     * Reads to the end of the stream, at most 100 bytes per read, so a 250-byte file takes at
     * least three reads, such as 100, 100 and 50.
     */
    private static byte[] getBytesFromInputStream(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            throw new IOException();
        }

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[100];
        int bytes;

        while ((bytes = inputStream.read(buffer)) != -1) {
            output.write(buffer, 0, bytes);
        }
        output.flush();

        return output.toByteArray();
    }

}
