/*
 * Turns strings into Base64 text under one AES key and back again. The constructor runs PBKDF2
 * over the password and the fixed salt once and keeps the resulting key. After that, encrypt and
 * decrypt only build a Cipher per call, so one instance serves any number of messages, and two
 * instances agree whenever they share the password. Decrypt splits the decoded bytes at the
 * 12-byte mark into the IV and the ciphertext with its tag, which reverses the layout encrypt
 * writes.
 */
package software.pritanor.crypto;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.Builder;
import lombok.NonNull;

/**
 * AES-GCM cryptor whose key is derived once, on construction, from the password with PBKDF2. Each
 * message gets a fresh random IV; the output is Base64 of the IV followed by the ciphertext.
 */
public final class DefaultStringCryptor implements StringCryptor {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * Both GCMParameterSpec calls use this IV length, and decrypt relies on it to find where the
     * ciphertext starts.
     */
    private static final int IV_LEN = 12;
    /**
     * doFinal appends a 16-byte tag, so the output is the 12-byte IV, then the text bytes, then 16
     * more; "text" gives 12 + 4 + 16 = 32 bytes, which is 44 Base64 characters.
     */
    private static final int TAG_BITS = 128;
    /**
     * 256 bits makes getEncoded return a 32-byte key.
     */
    private static final int KEY_BITS = 256;
    private static final int ITERATIONS = 10_000;
    /**
     * Both peers derive the key from the shared password alone, so the salt is fixed.
     */
    private static final byte[] SALT = "software.pritanor.crypto".getBytes(StandardCharsets.UTF_8);

    /**
     * All instances share this generator; each encrypt draws a new IV from it, because GCM must
     * not reuse an IV under one key.
     */
    private static final SecureRandom secureRandom = new SecureRandom();

    private final SecretKey key;

    @Builder
    DefaultStringCryptor(@NonNull String encryptionPassword) {
        try {
            // Changing the salt, the iteration count or the key length changes the derived key,
            // and text encrypted before the change would no longer decrypt.
            PBEKeySpec spec = new PBEKeySpec(encryptionPassword.toCharArray(), SALT, ITERATIONS, KEY_BITS);
            byte[] keyBytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            this.key = new SecretKeySpec(keyBytes, "AES");
        } catch (GeneralSecurityException e) {
            throw new CryptoException("Failed to derive key", e);
        }
    }

    @Override
    public String encrypt(@NonNull String text) {
        byte[] iv = new byte[IV_LEN];
        secureRandom.nextBytes(iv);
        try {
            // A new Cipher is built for each call, because a Cipher holds per-operation state.
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            byte[] cipherText = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // The buffer is sized exactly to the IV plus the ciphertext, so array() returns no
            // spare bytes.
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(IV_LEN + cipherText.length)
                    .put(iv).put(cipherText).array());
        } catch (GeneralSecurityException e) {
            throw new CryptoException("Failed to encrypt", e);
        }
    }

    @Override
    public String decrypt(@NonNull String encryptedText) {
        try {
            byte[] data = Base64.getDecoder().decode(encryptedText);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // If the decoded input is shorter than 12 bytes, this constructor throws
            // IllegalArgumentException, as with the 3 bytes "AAAA" decodes to.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, data, 0, IV_LEN));
            // doFinal checks the tag before it returns any plaintext; a wrong key or any altered
            // byte makes it throw AEADBadTagException, which is a GeneralSecurityException.
            return new String(cipher.doFinal(data, IV_LEN, data.length - IV_LEN), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // IllegalArgumentException from Base64 decoding or from the IV spec is wrapped as
            // well, so callers only ever see CryptoException.
            throw new CryptoException("Failed to decrypt", e);
        }
    }
}
