package vc.bjn.catalyst.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class AesSecretKeyPasswordEncrypterTest {

    private final TwoWayEncrypter encrypter = new AesSecretKeyPasswordEncrypter();
    private final byte[] key = "enterprise".getBytes(StandardCharsets.UTF_8);

    @Test
    void roundTripGivesBackThePlainTextInARecognisableForm() throws Exception {
        String encrypted = encrypter.encrypt("s3cret", key);
        assertTrue(encrypter.isEncryptedPassword(encrypted));
        assertFalse(encrypter.isEncryptedPassword("s3cret"));
        assertEquals("s3cret", encrypter.decrypt(encrypted, key));
    }

    @Test
    void wrongKeyFails() throws Exception {
        String encrypted = encrypter.encrypt("s3cret", key);
        assertThrows(EncryptionException.class, () -> encrypter.decrypt(encrypted, "other".getBytes(StandardCharsets.UTF_8)));
    }
}
