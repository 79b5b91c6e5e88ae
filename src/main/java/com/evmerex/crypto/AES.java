/*
 * Encrypts and decrypts strings and files with a key derived from the password set through
 * setPassword. Each operation draws a fresh salt and IV, and cipher turns the password, salt and
 * IV into a ready Cipher, so decryption must read the salt and IV back first. Strings travel as
 * Base64 of salt, IV and ciphertext, and files as a sibling ending in SUFFIX that holds the same
 * three parts raw. String decryption turns every failure into "", while the file methods throw
 * IOException and delete their output when the cipher fails.
 */
package com.evmerex.crypto;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256 in GCM mode, its key made from the password with PBKDF2 and a random salt. Encrypted
 * data is salt, IV, then the ciphertext with its tag, so a wrong password fails the tag check
 * instead of giving other bytes.
 */
public class AES {
    /**
     * Appended by encryptFile and required, then stripped, by decryptFile, so photo.jpg becomes
     * photo.jpg.enc and back.
     */
    public static final String SUFFIX = ".enc";
    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 12;
    private static final int ITERATIONS = 10000;

    /**
     * Read on every cipher call rather than copied at setPassword, so a change affects only later
     * operations; a null password makes toCharArray throw NullPointerException.
     */
    private String mPassword = "";

    public void setPassword(String password) {
        mPassword = password;
    }

    /**
     * Derives a 256-bit key with PBKDF2-HMAC-SHA256 over ITERATIONS rounds, then sets up GCM with
     * a 128-bit (16-byte) tag. The derivation runs once per string or file, and the same password
     * with another salt gives another key.
     */
    private Cipher cipher(int mode, byte[] salt, byte[] iv) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(mPassword.toCharArray(), salt, ITERATIONS, 256);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }

    private static byte[] random(int length) {
        byte[] bytes = new byte[length];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    /**
     * Base64 of salt, IV and ciphertext; "" for "", so that an empty password stays unset.
     */
    public String encryptString(String plain) {
        if (plain.isEmpty()) {
            return "";
        }
        try {
            byte[] salt = random(SALT_LENGTH);
            byte[] iv = random(IV_LENGTH);
            // The result is the ciphertext followed by the 16-byte tag; for "hello" (5 UTF-8
            // bytes) that is 21 bytes, 49 with salt and IV, and 68 Base64 characters.
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, salt, iv).doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[SALT_LENGTH + IV_LENGTH + encrypted.length];
            System.arraycopy(salt, 0, out, 0, SALT_LENGTH);
            System.arraycopy(iv, 0, out, SALT_LENGTH, IV_LENGTH);
            System.arraycopy(encrypted, 0, out, SALT_LENGTH + IV_LENGTH, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Gives "" for "" (no password stored) and for text that this password did not encrypt.
     */
    public String decryptString(String encrypted) {
        try {
            byte[] in = Base64.decode(encrypted, Base64.NO_WRAP);
            // 28 bytes or fewer leave no ciphertext, which covers "", since it decodes to nothing;
            // inputs longer than 28 bytes but shorter than the tag still fail, in doFinal.
            if (in.length <= SALT_LENGTH + IV_LENGTH) {
                return "";
            }
            byte[] salt = java.util.Arrays.copyOfRange(in, 0, SALT_LENGTH);
            byte[] iv = java.util.Arrays.copyOfRange(in, SALT_LENGTH, SALT_LENGTH + IV_LENGTH);
            // doFinal checks the tag before it returns any plaintext, so a wrong password or a
            // changed byte throws AEADBadTagException, a GeneralSecurityException, and the caller
            // gets "". IllegalArgumentException comes from Base64.decode on text that is not
            // Base64.
            byte[] plain = cipher(Cipher.DECRYPT_MODE, salt, iv)
                    .doFinal(in, SALT_LENGTH + IV_LENGTH, in.length - SALT_LENGTH - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return "";
        }
    }

    /**
     * Writes NAME.enc beside NAME and returns it.
     */
    public File encryptFile(File file) throws IOException {
        File out = new File(file.getParentFile(), file.getName() + SUFFIX);
        try (InputStream in = new FileInputStream(file); OutputStream os = new FileOutputStream(out)) {
            byte[] salt = random(SALT_LENGTH);
            byte[] iv = random(IV_LENGTH);
            // Salt and IV go out unencrypted ahead of the cipher stream, and decryptFile reads
            // them back with readFully.
            os.write(salt);
            os.write(iv);
            Cipher cipher = cipher(Cipher.ENCRYPT_MODE, salt, iv);
            // Closing the CipherOutputStream finishes the cipher and writes the tag, so the file
            // is complete only once this inner block has closed.
            try (OutputStream cos = new CipherOutputStream(os, cipher)) {
                copy(in, cos);
            }
        } catch (GeneralSecurityException e) {
            out.delete();
            throw new IOException(e);
        } catch (IOException e) {
            out.delete();
            throw e;
        }
        return out;
    }

    /**
     * Turns X.enc into X beside it and returns X. A wrong password or changed bytes throw and
     * leave no X.
     */
    public File decryptFile(File file) throws IOException {
        String name = file.getName();
        if (!name.endsWith(SUFFIX)) {
            throw new IOException("Not an encrypted file: " + name);
        }
        // Strips SUFFIX: photo.jpg.enc is 13 characters, and removing 4 leaves photo.jpg.
        File out = new File(file.getParentFile(), name.substring(0, name.length() - SUFFIX.length()));
        try (InputStream in = new FileInputStream(file)) {
            byte[] salt = readFully(in, SALT_LENGTH);
            byte[] iv = readFully(in, IV_LENGTH);
            Cipher cipher = cipher(Cipher.DECRYPT_MODE, salt, iv);
            byte[] buffer = new byte[8192];
            int read;
            try (OutputStream os = new FileOutputStream(out)) {
                // update may hold bytes back and return null, so only non-null output is written,
                // and the plaintext file fills before the tag is known.
                while ((read = in.read(buffer)) > 0) {
                    byte[] plain = cipher.update(buffer, 0, read);
                    if (plain != null) os.write(plain);
                }
                // doFinal verifies the tag; on failure the catch below deletes the plaintext
                // already written.
                os.write(cipher.doFinal());
            }
        } catch (GeneralSecurityException e) {
            out.delete();
            throw new IOException(e);
        }
        return out;
    }

    /**
     * read may return fewer bytes than asked, so this loops until length bytes have arrived;
     * reaching end of stream first means the file is too short to hold a salt and IV.
     */
    private static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] bytes = new byte[length];
        int off = 0;
        while (off < length) {
            int read = in.read(bytes, off, length - off);
            if (read < 0) throw new IOException("Encrypted data too short");
            off += read;
        }
        return bytes;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
    }
}
