/*
 * A reversible encryption contract: decrypt only succeeds when given the same key material that
 * encrypt was given.
 */
package vc.bjn.catalyst.crypto;

/**
 * Encrypts values so that they can be decrypted again with the same key material.
 */
public interface TwoWayEncrypter {

    /**
     * Tells whether the value has the form this encrypter writes.
     */
    boolean isEncryptedPassword(String value);

    String encrypt(String plainText, byte[] keyMaterial) throws EncryptionException;

    String decrypt(String encrypted, byte[] keyMaterial) throws EncryptionException;
}
