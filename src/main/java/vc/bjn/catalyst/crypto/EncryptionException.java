/*
 * A checked exception, so every caller of encrypt and decrypt must handle a cipher failure or a
 * malformed value.
 */
package vc.bjn.catalyst.crypto;

/**
 * Encrypting or decrypting a value failed.
 */
public class EncryptionException extends Exception {

    private static final long serialVersionUID = 1L;

    public EncryptionException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
