/*
 * Builds small zip archives in memory, writes them to temporary files and checks that
 * EncryptedBookLoader opens a plain one with an empty password and an encrypted one only with the
 * matching password. In both cases the chapter text must read back unchanged. The encrypted file
 * is laid out as a header to skip, then the AES ciphertext, then a trailing marker followed by the
 * header's length in decimal.
 */
package app.book.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/** The book archive's rules: a plain archive opens without a password, an encrypted one only with its own. */
@RunWith(RobolectricTestRunner.class)
public class EncryptedBookLoaderTest {
    /**
     * The expected text for every successful read, compared character for character after
     * decoding.
     */
    private static final String CHAPTER = "<html><body><p>Rivers begin in the hills.</p></body></html>";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * try-with-resources closes the zip stream before the bytes are taken, which writes the
     * archive's central directory; bytes taken inside the block would not open as an archive.
     */
    private static byte[] archive() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("OPS/ch1.xhtml"));
            zip.write(CHAPTER.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    @Test
    public void aPlainArchiveOpensWithoutAPassword() throws Exception {
        File book = folder.newFile("plain.epub");
        Files.write(book.toPath(), archive());
        EncryptedBookLoader loader = new EncryptedBookLoader();
        // A plain archive is opened with an empty password.
        loader.open(book.getPath(), "");
        assertTrue(loader.isOpen());
        assertEquals(CHAPTER, loader.readText("OPS/ch1.xhtml"));
    }

    /** Ciphertext from the offset written after the trailing marker up to the marker; what precedes it is skipped. */
    @Test
    public void anEncryptedArchiveOpensWithItsPasswordOnly() throws Exception {
        // The same 16 bytes serve as the PBKDF2 salt and as the CBC IV, so the read only succeeds
        // if the loader uses them for both.
        byte[] salt = org.apache.commons.codec.binary.Hex.decodeHex("68756D68616E68696E64757374616E69".toCharArray());
        // With 1000 iterations and a 128-bit length, the password yields a 16-byte AES-128 key.
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(new PBEKeySpec("book-password".toCharArray(), salt, 1000, 128)).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(salt));
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write("a header the reader skips".getBytes(StandardCharsets.US_ASCII));
        // offset is the header length, 25 bytes for this ASCII header, so the ciphertext starts at
        // byte 25 and the trailer reads OPCPLT_V00125.
        int offset = file.size();
        // PKCS5 padding rounds the ciphertext up to a multiple of 16 bytes.
        file.write(cipher.doFinal(archive()));
        file.write(("OPCPLT_V001" + offset).getBytes(StandardCharsets.US_ASCII));
        File book = folder.newFile("book.epub");
        Files.write(book.toPath(), file.toByteArray());

        EncryptedBookLoader loader = new EncryptedBookLoader();
        loader.open(book.getPath(), "book-password");
        assertTrue(loader.isOpen());
        assertEquals(CHAPTER, loader.readText("OPS/ch1.xhtml"));

        // A fresh loader is used so the state of the first open cannot carry over.
        EncryptedBookLoader wrong = new EncryptedBookLoader();
        wrong.open(book.getPath(), "another-password");
        // open must return without throwing and leave the loader closed.
        assertTrue(!wrong.isOpen());
    }
}
