/*
 * Packs a small folder tree with CompressTask into zip, tar or gzip, reopens the result with
 * ArchiveReader, compares every entry's type, size, time and bytes with the source files and runs
 * ArchiveVerifier over it. Further tests cover the password path of an encrypted zip and
 * ChecksumTask's auth codes, a source file vanishing before packing, and one damaged byte found by
 * the verifier. The rest test lower pieces directly: AES on a partial block, tar pax times and
 * entries over 2 GB, WrappedInputStream.available, and skip, mark and reset on ZipDecryptStream.
 * Every file gets the fixed TIME, so dates compare exactly after a round trip.
 */
package it.medieval.library.archive;

import static org.junit.Assert.*;

import it.medieval.dualfm.ArchiveRequest;
import it.medieval.library.aes.AesDecrypter;
import it.medieval.library.aes.AesEncrypter;
import it.medieval.library.archive.tar.TarArchive;
import it.medieval.library.archive.tar.TarArchiver;
import it.medieval.library.exception.WrongPasswordException;
import it.medieval.library.fs.FsItem;
import it.medieval.library.fs.VfsPath;
import it.medieval.library.fs.local.LocalFileSystem;
import it.medieval.library.stream.WrappedInputStream;
import it.medieval.library.task.ArchiveVerifier;
import it.medieval.library.task.ChecksumTask;
import it.medieval.library.task.Listener;
import it.medieval.library.task.Progress;
import it.medieval.library.task.CompressTask;
import it.medieval.library.zip.archive.ZipCipher;
import it.medieval.library.zip.archive.ZipDecryptStream;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Archives written by CompressTask, read back by ArchiveReader and tested by ArchiveVerifier. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveRoundTripTest {

    static final LocalFileSystem LFS = LocalFileSystem.getInstance();
    /** Whole even seconds: kept exactly by zip (DOS), tar and gzip times. */
    static final long TIME = 1600000000000L;

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Lists the parent folder and matches the name; null when the listing lacks the file.
     */
    static FsItem item(File f) {
        for (FsItem i : LFS.listFolder(new VfsPath(f.getParent())).getItems())
            if (i.getName().equals(f.getName())) return i;
        return null;
    }

    /**
     * Creates parent folders as needed and stamps the file with TIME so its date survives every
     * format tested.
     */
    static File put(File dir, String name, byte[] data) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        f.setLastModified(TIME);
        return f;
    }

    /** a.txt (compressible), sub/b.bin (random) and an empty folder. */
    File tree() throws Exception {
        File src = tmp.newFolder();
        byte[] random = new byte[70000];
        // The fixed seed gives the same 70000 bytes on every run; random bytes barely compress,
        // unlike a.txt's repeated line.
        new Random(7).nextBytes(random);
        put(src, "a.txt", "hello archive, hello archive, hello archive\n".repeat(50).getBytes());
        put(src, "sub/b.bin", random);
        // An empty folder checks that folders without files are kept too.
        new File(src, "empty").mkdir();
        return src;
    }

    File pack(File src, ArchiveType type, String password, int mode, int level) throws Exception {
        File out = tmp.newFolder();
        // The task gets the listing of src, so src's children land at the archive's root, matching
        // the null root path assertSameTree starts from.
        CompressTask task = new CompressTask(LFS.listFolder(new VfsPath(src.getPath())),
                new ArchiveRequest(type, "out." + type, password, mode, level), LFS, new VfsPath(out.getPath()));
        assertTrue(task.start(null));
        // The file actually written is found through getOutputName, not the name passed in the
        // request.
        return new File(out, task.getOutputName());
    }

    static byte[] readAll(InputStream in) throws Exception {
        // The stream is closed even when reading fails.
        try (InputStream s = in) { return s.readAllBytes(); }
    }

    /** Same names, sizes, dates and bytes as the source folder, at every level. */
    static void assertSameTree(ArchiveReader r, VfsPath path, File dir) throws Exception {
        // Collects the names seen at this level for the final comparison with the source folder.
        TreeSet<String> names = new TreeSet<>();
        for (FsItem i : r.listFolder(path).getItems()) {
            names.add(i.getName());
            File f = new File(dir, i.getName());
            assertEquals(f.getName(), f.isDirectory(), i.isFolder());
            if (f.isDirectory()) {
                assertSameTree(r, i.getPathNamed(), f);
            } else {
                assertEquals(f.getName(), f.length(), i.getSize());
                assertEquals(f.getName(), TIME, i.getLastModified());
                // openInput takes the entry's folder path, file name and size, and its bytes must
                // match the source file exactly.
                assertArrayEquals(f.getName(), Files.readAllBytes(f.toPath()),
                        readAll(r.openInput(i.getPath(), i.getFileName(), i.getSize())));
            }
        }
        // Set equality fails both on an entry missing from the archive and on one that has no
        // source file.
        assertEquals(new TreeSet<>(java.util.Arrays.asList(dir.list())), names);
    }

    ArchiveReader roundTrip(File src, ArchiveType type, String password, int mode, int level) throws Exception {
        File archive = pack(src, type, password, mode, level);
        ArchiveReader r = new ArchiveReader(item(archive), type);
        // Plain archives get a null password here.
        r.setPassword(password);
        assertSameTree(r, null, src);
        ArchiveVerifier verifier = new ArchiveVerifier(r);
        assertTrue(verifier.start(null));
        // A null report means the verifier found nothing wrong; a damaged entry puts its path at
        // the start of the report.
        assertNull(verifier.getReport());
        return r;
    }

    @Test
    public void zipStoredDeflatedTarAndGzipRoundTrip() throws Exception {
        File src = tree();
        // Levels 0 and 9 give a stored and a deflated zip, as the test's name says.
        roundTrip(src, ArchiveType.Zip, null, 0, 0);
        roundTrip(src, ArchiveType.Zip, null, 0, 9);
        roundTrip(src, ArchiveType.Tar, null, 0, 0);
        // A gzip holds a single file, so it gets a folder with one file instead of the tree.
        File single = tmp.newFolder();
        put(single, "only.txt", "one file in a gzip\n".repeat(30).getBytes());
        roundTrip(single, ArchiveType.GZip, null, 0, 6);
    }

    @Test
    public void aesZipNeedsItsPassword() throws Exception {
        File src = tree();
        // With password and mode 3, roundTrip must still read back and verify every entry before
        // the encryption checks below.
        ArchiveReader r = roundTrip(src, ArchiveType.Zip, "s3cret", 3, 6);
        assertTrue(r.isEncrypted());
        assertTrue(r.checkPassword("s3cret"));
        assertFalse(r.checkPassword("wrong"));
        // ChecksumTask shows the stored and the computed AES auth codes; they agree
        final Progress[] last = new Progress[1];
        // The first file at the archive's root; only onUpdate keeps its Progress, and the last one
        // holds the codes.
        new ChecksumTask(r.listFolder(null).getFiles().firstElement()).start(new Listener() {
            public void onProgress(Progress p) { }
            public void onUpdate(Progress p) { last[0] = p; }
        });
        // Line two of detail is the stored code and line two of currentName the computed one; both
        // are 20 characters long.
        String stored = last[0].detail.toString().split("\n")[1];
        assertEquals(20, stored.length());
        assertEquals(stored, last[0].currentName.toString().split("\n")[1]);
        r.setPassword("wrong");
        try {
            // With the wrong password set, opening an entry must throw WrongPasswordException
            // instead of returning bytes.
            r.openInput(new VfsPath(), new it.medieval.library.fs.FileName("a.txt"), -1);
            fail("wrong password accepted");
        } catch (WrongPasswordException expected) {
        }
    }

    @Test
    public void fileThatCannotBeReadFailsTheTask() throws Exception {
        File src = tree();
        CompressTask task = new CompressTask(LFS.listFolder(new VfsPath(src.getPath())),
                new ArchiveRequest(ArchiveType.Zip, "out.zip", null, 0, 6), LFS, new VfsPath(tmp.newFolder().getPath()));
        new File(src, "a.txt").delete(); // gone between listing and packing
        // The missing file makes start return false instead of throwing.
        assertFalse(task.start(null));
    }

    @Test
    public void verifierReportsDamagedEntry() throws Exception {
        File archive = pack(tree(), ArchiveType.Zip, null, 0, 9);
        try (RandomAccessFile f = new RandomAccessFile(archive, "rw")) {
            long middle = f.length() / 2; // inside b.bin's data
            f.seek(middle);
            int b = f.read();
            f.seek(middle);
            // Flipping all eight bits makes the byte differ from the original whatever its value
            // was.
            f.write(b ^ 0xFF);
        }
        ArchiveVerifier verifier = new ArchiveVerifier(new ArchiveReader(item(archive), ArchiveType.Zip));
        verifier.start(null);
        assertNotNull(verifier.getReport());
        // The report begins with the damaged entry's path, which requires the middle offset to lie
        // inside b.bin's data.
        assertTrue(verifier.getReport(), verifier.getReport().startsWith("sub/b.bin"));
    }

    @Test
    public void aesHandlesAShortLastBlock() throws Exception {
        // 20 bytes are one full 16-byte AES block plus 4 left over, the short last block under
        // test.
        byte[] plain = "twenty bytes of data".getBytes();
        byte[] data = plain.clone();
        AesEncrypter enc = new AesEncrypter(256);
        // Initializing with the password makes the salt and verifier that the decrypter takes
        // next.
        enc.initialize("pw");
        enc.encrypt(data, data.length);
        AesDecrypter dec = new AesDecrypter(256);
        dec.initialize("pw", enc.getSalt(), enc.getPasswordVerifier());
        dec.decrypt(data, data.length);
        assertArrayEquals(plain, data);
        // Equal auth codes show that both sides processed the same bytes, the 4-byte tail
        // included.
        assertArrayEquals(enc.getAuthCode(), dec.getAuthCode());
    }

    /** A bare tar header block: name, size, type and checksum; the other fields left empty. */
    static byte[] tarHeader(String name, long size, char type) {
        byte[] h = new byte[512];
        // Name at offset 0, size as 11 octal digits at 124, type flag at 156; everything else
        // stays zero.
        System.arraycopy(name.getBytes(), 0, h, 0, name.length());
        System.arraycopy(String.format("%011o", size).getBytes(), 0, h, 124, 11);
        h[156] = (byte) type;
        // The tar checksum is summed with its own eight bytes counted as spaces, then six octal
        // digits are written over the first six, leaving the last two as spaces.
        Arrays.fill(h, 148, 156, (byte) ' ');
        int sum = 0;
        for (byte b : h) sum += b & 0xFF;
        System.arraycopy(String.format("%06o", sum).getBytes(), 0, h, 148, 6);
        return h;
    }

    @Test
    public void tarReadsPaxFractionalTimeAndEntryOver2GB() throws Exception {
        // A pax record is its own length in decimal, a space, key=value and a newline: 2 + 1 + 6 +
        // 10 + 2 + 1 = 22 bytes.
        String record = "22 mtime=1600000000.5\n";
        File pax = tmp.newFile("pax.tar");
        try (FileOutputStream out = new FileOutputStream(pax)) {
            // The x header's size is the record's length, its data padded to one 512-byte block,
            // and its time applies to f.txt, which follows it.
            out.write(tarHeader("PaxHeaders/f.txt", record.length(), 'x'));
            out.write(Arrays.copyOf(record.getBytes(), 512));
            out.write(tarHeader("f.txt", 0, '0'));
            // Two zero blocks end the archive.
            out.write(new byte[1024]);
        }
        TarArchive t = new TarArchive(pax, pax.length());
        t.load();
        // 1600000000.5 s becomes 1600000000500 ms, so the half second is kept.
        assertEquals(1600000000500L, t.getEntryInfo(0).modified.getTime());

        // 2^31 + 10 = 2147483658, above Integer.MAX_VALUE, so this size fits only in a long.
        long size = (1L << 31) + 10; // its data is left a hole of the file
        File big = tmp.newFile("big.tar");
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
            f.write(tarHeader("big.bin", size, '0'));
            // Grows the file to header, data rounded up to whole blocks and two end blocks,
            // without writing the data.
            f.setLength(512 + TarArchiver.roundUpToBlock(size) + 1024);
        }
        t = new TarArchive(big, big.length());
        t.load();
        try (InputStream in = t.openEntry("big.bin", null)) {
            // Skipping to the last byte and reading it gives 0 from the unwritten region, then -1
            // at the entry's end.
            assertEquals(size - 1, in.skip(size - 1));
            assertEquals(0, in.read());
            assertEquals(-1, in.read());
        }
    }

    @Test
    public void wrappedStreamCountsBufferedBytes() throws Exception {
        WrappedInputStream in = new WrappedInputStream(new ByteArrayInputStream(new byte[100000]));
        in.read();
        // After one byte is read, available must count all 99999 remaining bytes, whether held in
        // the wrapper's buffer or still in the source.
        assertEquals(99999, in.available());
    }

    @Test
    public void zipCryptoStreamSkipsAndResets() throws Exception {
        byte[] plain = "zip crypto data, skipped and read again".getBytes();
        byte[] data = plain.clone();
        ZipCipher enc = new ZipCipher("pw".getBytes(), (short) 0x1234);
        enc.encryptRange(data, 0, data.length);
        InputStream in = new ZipDecryptStream(new ByteArrayInputStream(data),
                new ZipCipher("pw".getBytes(), enc.getHeader().clone()));
        // The ZipCrypto keys change with every byte, so skip must decrypt the 4 bytes it passes;
        // after reset the rest must still come out from offset 4.
        assertEquals(4, in.skip(4));
        in.mark(100);
        assertEquals(6, in.read(new byte[6]));
        in.reset();
        assertArrayEquals(Arrays.copyOfRange(plain, 4, plain.length), in.readAllBytes());
    }
}
