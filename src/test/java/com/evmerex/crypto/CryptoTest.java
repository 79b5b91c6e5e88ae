/*
 * Runs under Robolectric because AES calls android.util.Base64. It checks string and file round
 * trips with the right and a wrong password, and MD5 on a known text, a missing file and differing
 * content.
 */
package com.evmerex.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;

/** The AES round trips and the MD5 that the sync rests on. */
@RunWith(RobolectricTestRunner.class)
public class CryptoTest {

    private static AES aes(String password) {
        AES aes = new AES();
        aes.setPassword(password);
        return aes;
    }

    @Test
    public void stringRoundTripAndWrongPassword() {
        // The non-ASCII character exercises the UTF-8 conversion in both directions.
        String encrypted = aes("com.evmerex.drivesyncrypt").encryptString("s3cret pässword");
        assertFalse(encrypted.contains("s3cret"));
        assertEquals("s3cret pässword", aes("com.evmerex.drivesyncrypt").decryptString(encrypted));
        // A wrong password fails the GCM tag check, so decryptString returns "" rather than other
        // text.
        assertEquals("", aes("other").decryptString(encrypted));
        assertEquals("", aes("com.evmerex.drivesyncrypt").decryptString(""));
        assertEquals("", aes("com.evmerex.drivesyncrypt").encryptString(""));
    }

    @Test
    public void fileRoundTripAndWrongPassword() throws IOException {
        File dir = Files.createTempDirectory("aes").toFile();
        File plain = new File(dir, "photo.jpg");
        // The content spans 37 full 8192-byte buffers plus 4,103 bytes, so the copy loops run past
        // one buffer and end on a partial one; seed 1 gives the same content on every run.
        byte[] content = new byte[300 * 1024 + 7];
        new Random(1).nextBytes(content);
        Files.write(plain.toPath(), content);

        File encrypted = aes("pw").encryptFile(plain);
        assertEquals("photo.jpg.enc", encrypted.getName());
        assertEquals(dir, encrypted.getParentFile());
        assertFalse(java.util.Arrays.equals(content, Files.readAllBytes(encrypted.toPath())));

        // The plaintext is deleted first so the next check can show that the failed decryption
        // left no photo.jpg behind.
        plain.delete();
        try {
            aes("wrong").decryptFile(encrypted);
            fail("a wrong password decrypted the file");
        } catch (IOException expected) {
            assertFalse(plain.exists());
        }
        File decrypted = aes("pw").decryptFile(encrypted);
        assertEquals(plain, decrypted);
        assertArrayEquals(content, Files.readAllBytes(decrypted.toPath()));
    }

    @Test
    public void md5OfFileAndUnreadableFile() throws IOException {
        File file = Files.createTempFile("md5", ".txt").toFile();
        Files.write(file.toPath(), "hello".getBytes("UTF-8"));
        assertEquals("5d41402abc4b2a76b9719d911017c592", MD5.calculateMD5(file));
        assertNull(MD5.calculateMD5(new File(file.getParentFile(), "missing-" + file.getName())));
        // The second temp file is empty, so its digest must differ.
        assertNotEquals(MD5.calculateMD5(file), MD5.calculateMD5(Files.createTempFile("md5", ".txt").toFile()));
    }
}
