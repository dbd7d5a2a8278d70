/*
 * Encrypts strings for storage and reads them back. encrypt and decrypt share cipher, which hashes
 * any key material into an AES key. decrypt checks the form with isEncryptedPassword before
 * decoding anything.
 */
package vc.bjn.catalyst.crypto;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM with a key that is the SHA-256 digest of the key material. An encrypted value is
 * "{AES}" followed by the Base64 of a random 12-byte IV and the cipher text with its tag, so a
 * wrong key fails to decrypt instead of giving garbage.
 */
public class AesSecretKeyPasswordEncrypter implements TwoWayEncrypter {

    private static final String PREFIX = "{AES}";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    /**
     * One shared generator supplies the IVs; GCM needs a fresh IV for every encryption under the
     * same key.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    @Override
    public boolean isEncryptedPassword(final String value) {
        if (value == null || !value.startsWith(PREFIX)) {
            return false;
        }
        try {
            // Needs more decoded bytes than the 12-byte IV plus the 16-byte tag (128 / 8), so 29
            // or more. Text that is not Base64 gives false instead of an exception.
            return Base64.getDecoder().decode(value.substring(PREFIX.length())).length > IV_LENGTH + TAG_BITS / 8;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public String encrypt(final String plainText, final byte[] keyMaterial) throws EncryptionException {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A new random IV on every call, so the same plain text encrypts to a different string
            // each time.
            RANDOM.nextBytes(iv);
            byte[] cipherText = cipher(Cipher.ENCRYPT_MODE, keyMaterial, iv).doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            // The IV goes first and the cipher text with its tag follows; decrypt splits the bytes
            // at IV_LENGTH.
            return PREFIX + Base64.getEncoder().encodeToString(ByteBuffer.allocate(IV_LENGTH + cipherText.length).put(iv).put(cipherText).array());
        } catch (GeneralSecurityException e) {
            throw new EncryptionException("Encryption failed", e);
        }
    }

    @Override
    public String decrypt(final String encrypted, final byte[] keyMaterial) throws EncryptionException {
        if (!isEncryptedPassword(encrypted)) {
            throw new EncryptionException("Value is not in the encrypted format", null);
        }
        // This decode cannot fail, because isEncryptedPassword has already decoded the same text.
        byte[] bytes = Base64.getDecoder().decode(encrypted.substring(PREFIX.length()));
        try {
            byte[] iv = new byte[IV_LENGTH];
            System.arraycopy(bytes, 0, iv, 0, IV_LENGTH);
            // Decrypts everything after the IV. A wrong key or altered bytes fail the tag check
            // and end as EncryptionException.
            byte[] plain = cipher(Cipher.DECRYPT_MODE, keyMaterial, iv).doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new EncryptionException("Decryption failed", e);
        }
    }

    private static Cipher cipher(final int mode, final byte[] keyMaterial, final byte[] iv) throws GeneralSecurityException {
        // SHA-256 gives 32 bytes whatever the length of keyMaterial, so the key is always 256-bit.
        byte[] key = MessageDigest.getInstance("SHA-256").digest(keyMaterial);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
        return cipher;
    }
}
