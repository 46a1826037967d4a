/*
 * Tests the fp8 matrix reader by building small npy files in memory, zipping them into a temporary
 * folder and reading them back through getInstance. Each npy holds the magic bytes, the version, a
 * two-byte header length and the header, followed by the raw bytes. Each zip holds the tested
 * entry plus any empty extra ones. The tests cover row layout in both orders, both header forms,
 * fp8 decoding, range and argument checks, entry listing, the extracted temp copies, and main run
 * in a JVM of its own.
 */
package ai.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MatrixFp8ReaderTest {

    /** The header as numpy writes it: a trailing comma, padded with spaces and a newline. */
    private static final String NUMPY_HEADER =
            "{'descr': '|u1', 'fortran_order': True, 'shape': (3, 2), }                   \n";

    /** A 3 x 2 matrix in column-major order: column 1 is 1, 2, 3 and column 2 is 4, 5, 6. */
    private static final byte[] DATA = {0x38, 0x40, 0x44, 0x48, 0x4A, 0x4C};

    /**
     * TemporaryFolder gives each test a fresh folder and deletes it afterwards, so zip names only
     * need to be unique within one test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private static byte[] npy(String header, byte... data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The npy magic, a 0x93 byte followed by NUMPY, then format version 1.0.
        out.write(new byte[] {(byte) 0x93, 'N', 'U', 'M', 'P', 'Y', 1, 0});
        // Version 1.0 stores the header length in two little-endian bytes, low byte first; write
        // keeps only the low eight bits of its argument, so the second call stores the high byte.
        out.write(header.length() & 0xFF);
        out.write(header.length() >> 8);
        out.write(header.getBytes(StandardCharsets.US_ASCII));
        out.write(data);
        return out.toByteArray();
    }

    /** Writes a zip holding the entry with the given content, and an empty entry for each other name. */
    private Path zip(String entry, byte[] content, String... otherEntries) throws IOException {
        return zip(folder.getRoot().toPath().resolve(entry + ".zip"), entry, content, otherEntries);
    }

    private static Path zip(Path path, String entry, byte[] content, String... otherEntries)
            throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(path))) {
            ZipEntry zipEntry = new ZipEntry(entry);
            zipEntry.setTime(1_600_000_000_000L);
            out.putNextEntry(zipEntry);
            out.write(content);
            for (String other : otherEntries) {
                // Each putNextEntry closes the entry before it, and closing the stream finishes
                // the last one, so these entries stay empty.
                out.putNextEntry(new ZipEntry(other));
            }
        }
        return path;
    }

    private MatrixFp8Reader reader(String entry, String header, byte... data) throws IOException {
        // The zip is named after its entry inside the test's folder, so two calls with the same
        // entry name in one test would write to the same file.
        return MatrixFp8Reader.getInstance(zip(entry, npy(header, data)), entry);
    }

    @Test
    public void rowsAreReadColumnMajorCountingFromOne() throws IOException {
        MatrixFp8Reader reader = reader("rows.npy", NUMPY_HEADER, DATA);

        // Shape is rows, then columns, as in the header; rows count from 1, so row r takes element
        // r-1 of each column, which makes row 1 hold 1 and 4.
        assertArrayEquals(new int[] {3, 2}, reader.getShape());
        assertEquals(Arrays.asList(1.0, 4.0), reader.getRowData(1));
        assertEquals(Arrays.asList(2.0, 5.0), reader.getRowData(2));
        assertEquals(Arrays.asList(3.0, 6.0), reader.getRowData(3));
    }

    @Test
    public void rowMajorEntriesAreReadByRowInBothHeaderForms() throws IOException {
        // The same six values as DATA, laid out row after row: 1, 4, then 2, 5, then 3, 6.
        byte[] rowMajor = {0x38, 0x48, 0x40, 0x4A, 0x44, 0x4C};
        MatrixFp8Reader numpy =
                reader("c.npy", NUMPY_HEADER.replace("True", "False"), rowMajor);
        MatrixFp8Reader exact =
                reader("c-exact.npy", "{'descr': '|u1', 'fortran_order': False, 'shape': (3, 2)}", rowMajor);

        assertEquals(Arrays.asList(1.0, 4.0), numpy.getRowData(1));
        assertEquals(Arrays.asList(3.0, 6.0), numpy.getRowData(3));
        assertEquals(Arrays.asList(2.0, 5.0), exact.getRowData(2));
    }

    @Test
    public void archivesWithTheSameEntryNameKeepTheirOwnData() throws IOException {
        // Opens and reads a first archive, so the second one, with the same file and entry names
        // in another folder, must not be served from it.
        reader("same.npy", NUMPY_HEADER, DATA).getRowData(1);
        // DATA reversed: column 1 becomes 6, 5, 4 and column 2 becomes 3, 2, 1, so row 1 is 6 and
        // 3.
        byte[] other = {0x4C, 0x4A, 0x48, 0x44, 0x40, 0x38};
        Path zip = zip(folder.newFolder("other").toPath().resolve("same.zip"), "same.npy", npy(NUMPY_HEADER, other));

        assertEquals(Arrays.asList(6.0, 3.0), MatrixFp8Reader.getInstance(zip, "same.npy").getRowData(1));
    }

    @Test
    public void rowsOutOfRangeAndANullZipAreRefused() throws IOException {
        MatrixFp8Reader reader = reader("range.npy", NUMPY_HEADER, DATA);
        // Rows count from 1 to the row count of 3, so 0 and 4 lie just outside the range on either
        // side.
        for (long row : new long[] {0, 4}) {
            try {
                reader.getRowData(row);
                fail("row " + row);
            } catch (IllegalArgumentException expected) {
            }
        }
        try {
            MatrixFp8Reader.getInstance(null, "range.npy");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void fp8ValuesAreDecoded() throws IOException {
        MatrixFp8Reader reader =
                reader(
                        "fp8.npy",
                        "{'descr': '|u1', 'fortran_order': True, 'shape': (1, 7)}",
                        (byte) 0x3C, (byte) 0x01, (byte) 0x80, (byte) 0x78, (byte) 0xF8, (byte) 0x79,
                        (byte) 0xBC);

        // List equality uses Double.equals, which tells -0.0 apart from 0.0 and counts NaN as
        // equal to NaN, so the signed zero and NaN are checked exactly.
        assertEquals(
                Arrays.asList(
                        1.5,
                        Math.pow(2, -9),
                        -0.0,
                        Double.POSITIVE_INFINITY,
                        Double.NEGATIVE_INFINITY,
                        Double.NaN,
                        -1.5),
                reader.getRowData(1));
    }

    @Test
    public void headerIsCheckedAndParsedInBothForms() throws IOException {
        // The exact header, without a trailing comma or padding, must give the same shape and rows
        // as the padded numpy form.
        MatrixFp8Reader exact =
                reader("exact.npy", "{'descr': '|u1', 'fortran_order': True, 'shape': (3, 2)}", DATA);
        assertArrayEquals(new int[] {3, 2}, exact.getShape());
        assertEquals(Arrays.asList(2.0, 5.0), exact.getRowData(2));

        byte[] badMagic = npy(NUMPY_HEADER, DATA);
        // Replaces the N that follows the first byte, so the file no longer starts with the npy
        // magic.
        badMagic[1] = 'X';
        try {
            MatrixFp8Reader.getInstance(zip("magic.npy", badMagic), "magic.npy");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            // A header without a shape is refused when the reader is built, before any row is
            // read.
            reader("noshape.npy", "{'descr': '|u1', 'fortran_order': True, }", DATA);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void npyEntriesAreListedWhateverTheirCase() throws IOException {
        Path zip = zip("list.npy", npy(NUMPY_HEADER, DATA), "Other.NPY", "notes.txt");

        // Names ending in .npy in either case are listed in zip order, and notes.txt is left out.
        assertArrayEquals(
                new String[] {"list.npy", "Other.NPY"},
                MatrixFp8Reader.getInstance(zip, "list.npy").listNpyFilesInZip());
    }

    @Test
    public void readMatrixFromZipIsSizedToTheShapeAfterItsChecks() throws IOException {
        // The array holds rows times columns values: 3 times 2 is 6.
        assertEquals(6, reader("matrix.npy", NUMPY_HEADER, DATA).readMatrixFromZip().length);
        try {
            // A row count of zero with no data bytes is refused by readMatrixFromZip.
            reader("empty.npy", "{'descr': '|u1', 'fortran_order': True, 'shape': (0, 2)}")
                    .readMatrixFromZip();
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void cleanupRemovesTheExtractedCopyAndReadsExtractItAgain() throws IOException {
        // Every reader shares the temp directory, so this test moves it to a folder of its own.
        String tmpdir = System.getProperty("java.io.tmpdir");
        File tmp = folder.newFolder("tmp");
        // The old value is restored in finally, so later tests see the usual temp directory.
        System.setProperty("java.io.tmpdir", tmp.toString());
        try {
            MatrixFp8Reader reader = reader("cleanup.npy", NUMPY_HEADER, DATA);
            // Building the reader extracts exactly one copy of the entry into the temp directory,
            // named with the prefix checked below.
            File[] copies = tmp.listFiles();
            assertEquals(1, copies.length);
            assertTrue(copies[0].getName().startsWith("matrix-fp8-reader-"));

            reader.cleanupTempFile();
            assertEquals(0, tmp.listFiles().length);
            // cleanupTempFile has removed the copy, so reading a row extracts a fresh one, and
            // that fresh file is what copy names.
            assertEquals(Arrays.asList(2.0, 5.0), reader.getRowData(2));
            Path copy = tmp.listFiles()[0].toPath();

            reader.close();
            assertEquals(Arrays.asList(3.0, 6.0), reader.getRowData(3));

            MatrixFp8Reader.cleanupAllTempFiles();
            // cleanupAllTempFiles removes the copy extracted by the earlier read.
            assertFalse(Files.exists(copy));
        } finally {
            System.setProperty("java.io.tmpdir", tmpdir);
        }
    }

    @Test
    public void mainPrintsTheEntriesShapeAndFirstRowsOfTheModelAtItsFixedPath() throws Exception {
        // main reads a fixed relative path, so it runs in a JVM of its own whose working folder
        // and temp directory are this test's.
        File work = folder.newFolder("work");
        // Places a copy of the model at the fixed path that main reads, under the child's working
        // folder.
        Path model = work.toPath().resolve("D:/Lagi/embeddings/embedding_4.model");
        Files.createDirectories(model.getParent());
        Files.copy(Paths.get("data/embedding_4.model"), model);
        // Uses the same java binary and class path as this JVM, with the work folder as both the
        // working folder and the temp directory, so the child's extracted copies land there too.
        Process process =
                new ProcessBuilder(
                                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                                "-Djava.io.tmpdir=" + work,
                                "-cp",
                                System.getProperty("java.class.path"),
                                MatrixFp8Reader.class.getName())
                        .directory(work)
                        .redirectErrorStream(true)
                        .start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // The output is read to its end before waitFor, so the child cannot stall on a full pipe;
        // stderr is merged in, and the printed text becomes the failure message.
        for (int n; (n = process.getInputStream().read(buffer)) != -1; ) {
            output.write(buffer, 0, n);
        }
        process.waitFor();

        String printed = output.toString("UTF-8");
        // The expected values come from a reader in this JVM over the same model, compared on the
        // first four values of row 5.
        List<Double> row5 =
                MatrixFp8Reader.getInstance(Paths.get("data/embedding_4.model"), "sv.npy").getRowData(5);
        assertTrue(printed, printed.contains("NPY files found in zip: [sv.npy]"));
        assertTrue(printed, printed.contains("Shape: [11, 8]"));
        assertTrue(printed, printed.contains("Row 5 (first 4 elements): " + row5.subList(0, 4)));
    }
}
