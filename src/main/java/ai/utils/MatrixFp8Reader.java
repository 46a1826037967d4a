package ai.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A class for reading and parsing NPY files containing float8 matrices directly from ZIP archives.
 * This class provides functionality to: - List NPY files in a zip archive - Parse NPY headers from
 * zip archives - Convert float8 bytes to double values - Get matrix shape information - Access row
 * data by row number in the 2D array
 *
 * <p>Parsed header information is cached per thread, and the NPY entry is extracted once to a
 * temporary file so that row reads do not have to go through the zip archive. For row data access,
 * it builds an index by reading positions only (not data).
 *
 * <p>Instances are cached per zip file and entry name. Subsequent calls to getInstance() with the
 * same parameters return the cached instance.
 */
public class MatrixFp8Reader {

    // Static map of cached instances, keyed by zip path and entry name
    private static final ConcurrentHashMap<String, MatrixFp8Reader>
            instanceCache = new ConcurrentHashMap<>();
    // Register shutdown hook to cleanup temp files
    static {
        // On normal JVM exit every matrix-fp8-reader-* file in the temp directory is removed, not
        // just this instance's. A file survives into a later run only if shutdown hooks do not
        // run.
        Runtime.getRuntime()
                .addShutdownHook(
                        new Thread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // Cleanup all temporary files when JVM shuts down
                                        cleanupAllTempFiles();
                                    }
                                }));
    }

    private static class ParsedHeaderInfo {
        final int[] shape;
        final boolean fortranOrder;
        final long dataStartPosition;
        final int bytesPerElement;

        ParsedHeaderInfo(
                int[] shape, boolean fortranOrder, long dataStartPosition, int bytesPerElement) {
            // The shape is cloned on the way in, and getShape clones on the way out, so the cached
            // array is never shared with callers.
            this.shape = shape.clone();
            this.fortranOrder = fortranOrder;
            this.dataStartPosition = dataStartPosition;
            this.bytesPerElement = bytesPerElement;
        }
    }

    private static class HeaderParseResult {
        final int[] shape;
        final boolean fortranOrder;

        HeaderParseResult(int[] shape, boolean fortranOrder) {
            this.shape = shape.clone();
            this.fortranOrder = fortranOrder;
        }
    }

    private static class RowResult {
        final int lineNumber;
        final List<Double> rowData;
        final long timeTaken;
        final IOException exception;

        RowResult(int lineNumber, List<Double> rowData, long timeTaken) {
            this.lineNumber = lineNumber;
            this.rowData = rowData;
            this.timeTaken = timeTaken;
            this.exception = null;
        }

        RowResult(int lineNumber, List<Double> rowData, long timeTaken, IOException exception) {
            this.lineNumber = lineNumber;
            this.rowData = rowData;
            this.timeTaken = timeTaken;
            this.exception = exception;
        }
    }

    // Instance variables
    private final Path zipPath;
    private final String entryName;
    /**
     * Each thread parses the header once on its own. A new thread pays one zip open and one header
     * read on its first call.
     */
    private final ThreadLocal<ParsedHeaderInfo> headerInfoCache = new ThreadLocal<>();

    /**
     * Private constructor to prevent direct instantiation. Use getInstance() method instead.
     *
     * @param zipPath Path to the zip file containing NPY files
     * @param entryName Name of the NPY entry (optional for matrix reading)
     */
    private MatrixFp8Reader(Path zipPath, String entryName) {
        this.zipPath = zipPath;
        this.entryName = entryName;
    }

    /**
     * Gets or creates a cached instance of MatrixFp8Reader for the given zip file and entry name.
     *
     * @param zipPath Path to the zip file containing NPY files
     * @param entryName Name of the NPY entry (optional for matrix reading)
     * @return Cached instance of MatrixFp8Reader for the zip file and entry
     * @throws IllegalArgumentException if zipPath is null
     */
    public static MatrixFp8Reader getInstance(Path zipPath, String entryName) {
        if (zipPath == null) {
            throw new IllegalArgumentException("zipPath cannot be null");
        }

        // A null entry name and an empty one map to the same key, and so to the same cached
        // reader.
        String key = zipPath.toString() + "|" + (entryName != null ? entryName : "");
        MatrixFp8Reader reader = instanceCache.get(key);
        if (reader == null) {
            reader = new MatrixFp8Reader(zipPath, entryName);
            // Prebuild index and temp file when instance is first created
            try {
                reader.prebuildIndex();
                reader.prebuildTempFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            instanceCache.put(key, reader);
        }
        return reader;
    }

    /**
     * Creates a new, empty temporary file for NPY file extraction. The file is placed in the system
     * temp directory under a name of its own, so no other reader or user shares it.
     *
     * @param entryName The entry to be extracted; the file name does not depend on it
     * @return Path to the temporary file
     * @throws IOException if the file cannot be created
     */
    private Path generateTempFilePath(String entryName) throws IOException {
        Path tempDir = Paths.get(System.getProperty("java.io.tmpdir"));
        return Files.createTempFile(tempDir, "matrix-fp8-reader-", ".tmp");
    }

    private volatile Path tempNpyFile = null; // Instance run variable for temporary file path
    private volatile boolean tempFileCreated = false;
    private final Object tempFileLock = new Object();

    /**
     * Checks if the existing temporary file is complete and matches the ZIP entry.
     *
     * @param zipPath Path to the zip file
     * @param entryName Name of the entry in the zip
     * @return true if file exists and is complete, false otherwise
     * @throws IOException if there's an error reading the zip file
     */
    private boolean isFileComplete(Path zipPath, String entryName) throws IOException {
        // Use instance variable if available, otherwise generate new path
        if (tempNpyFile == null) {
            // Runs only under tempFileLock when reached through createTempNpyFile, so the path is
            // assigned once.
            tempNpyFile = generateTempFilePath(entryName);
        }

        if (!Files.exists(tempNpyFile)) {
            return false;
        }

        try (ZipFile zipFile = new ZipFile(zipPath.toFile())) {
            ZipEntry targetEntry = zipFile.getEntry(entryName);
            if (targetEntry == null) {
                return false;
            }

            // Check file size
            long zipEntrySize = targetEntry.getSize();
            // ZipEntry.getSize() is -1 when the size is unknown. That never equals a file size, so
            // such an entry is extracted again every time.
            long tempFileSize = Files.size(tempNpyFile);

            // If sizes don't match, file is incomplete
            if (zipEntrySize != tempFileSize) {
                return false;
            }

            // Check modification time (if available)
            long zipEntryTime = targetEntry.getTime();
            // extractZipEntry stamps the file with the entry's time, so a freshly extracted file
            // passes this check with equal times.
            long tempFileTime = Files.getLastModifiedTime(tempNpyFile).toMillis();

            // If temp file is older than zip entry, it might be stale
            return tempFileTime >= zipEntryTime;
        }
    }

    /**
     * Extracts the NPY entry from the zip file to a temporary file for easier and faster
     * processing.
     *
     * @param zipPath Path to the zip file
     * @param entryName Name of the entry in the zip
     * @throws IOException if there's an error reading the zip file
     */
    private void extractZipEntry(Path zipPath, String entryName) throws IOException {
        // Use instance variable if available, otherwise generate new path
        if (tempNpyFile == null) {
            tempNpyFile = generateTempFilePath(entryName);
        }

        try (ZipFile zipFile = new ZipFile(zipPath.toFile())) {
            ZipEntry targetEntry = zipFile.getEntry(entryName);
            if (targetEntry == null) {
                throw new IOException("Entry not found in zip: " + entryName);
            }

            // Create parent directories if they don't exist
            Files.createDirectories(tempNpyFile.getParent());

            try (InputStream is = zipFile.getInputStream(targetEntry);
                    OutputStream os = Files.newOutputStream(tempNpyFile)) {
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = is.read(buffer)) != -1) {
                    os.write(buffer, 0, bytesRead);
                }
            }

            // Set the file's last modified time to match the ZIP entry
            Files.setLastModifiedTime(tempNpyFile, FileTime.fromMillis(targetEntry.getTime()));
        }
    }

    /** Cleans up the temporary file if it exists. This can be called manually or by JVM shutdown. */
    public void cleanupTempFile() throws IOException {
        // Resetting tempFileCreated makes the next row read extract the entry again.
        synchronized (tempFileLock) {
            if (tempNpyFile != null && Files.exists(tempNpyFile)) {
                Files.deleteIfExists(tempNpyFile);
                tempNpyFile = null;
                tempFileCreated = false;
            }
        }
    }

    /**
     * Static utility method to clean up all temporary files in the system temp directory. This will
     * remove all files matching the "matrix-fp8-reader-*" pattern. WARNING: This will affect ALL
     * instances using temporary files, not just this one.
     */
    public static void cleanupAllTempFiles() {
        try {
            Path tempDir = Paths.get(System.getProperty("java.io.tmpdir"));
            for (Path path : Files.newDirectoryStream(tempDir)) {
                // Matches by name prefix only, so files of every reader and every process sharing
                // the temp directory are deleted.
                if (path.getFileName().toString().startsWith("matrix-fp8-reader-")) {
                    try {
                        Files.deleteIfExists(path);
                    } catch (IOException e) {
                        // Ignore files that cannot be deleted
                    }
                }
            }
        } catch (IOException e) {
            // Ignore errors when cleaning up
        }
    }

    // Magic bytes for NPY files
    private static final byte[] NPY_MAGIC = {
        (byte) 0x93,
        (byte) 0x4E,
        (byte) 0x55,
        (byte) 0x4D,
        (byte) 0x50,
        (byte) 0x59
    }; // '\x93NUMPY'

    // Header parsing pattern
    private static final Pattern HEADER_PATTERN =
            Pattern.compile(
                    "\\{'descr': '([^']+)', 'fortran_order': (False|True), 'shape': \\(([^)]+)\\)\\}\\s*");

    /**
     * Reads the NPY header from the zip file, validates the dimensions and returns a float array
     * sized to the total number of elements. The element data itself is not read.
     *
     * @return Flat float array with one slot per matrix element, or an empty array if the element
     *     count exceeds Integer.MAX_VALUE
     * @throws IOException if there's an error reading the zip file
     */
    public float[] readMatrixFromZip() throws IOException {
        try (ZipFile zipFile = new ZipFile(zipPath.toFile())) {
            ZipEntry npyEntry = findNpyEntry(zipFile);

            try (InputStream inputStream = zipFile.getInputStream(npyEntry)) {
                // Parse header directly from stream to avoid rewind
                ParsedHeaderInfo headerInfo = parseHeaderFromStream(inputStream);
                // Seeds this thread's header cache, so later getShape or getRowData calls on the
                // same thread skip the zip.
                headerInfoCache.set(headerInfo);

                // Validate NPY dimensions to prevent integer overflow
                long totalElements = 1;
                for (int i = 0; i < headerInfo.shape.length; i++) {
                    int dim = headerInfo.shape[i];
                    // A zero dimension is rejected, so an empty matrix is an error rather than a
                    // zero-length array.
                    if (dim <= 0) {
                        throw new IllegalArgumentException(
                                "Invalid matrix dimension at index "
                                        + i
                                        + ": "
                                        + dim
                                        + ". All dimensions must be positive integers.");
                    }

                    // This check runs before multiplying, so totalElements * dim never exceeds
                    // Long.MAX_VALUE. Example: with a total of 2^40, any dim above 2^23 - 1 is
                    // rejected.
                    if (dim > 0 && totalElements > 0 && dim > Long.MAX_VALUE / totalElements) {
                        throw new IllegalArgumentException(
                                "Matrix too large: dimension "
                                        + i
                                        + " = "
                                        + dim
                                        + ". "
                                        + "Would cause long overflow when calculating total elements.");
                    }

                    totalElements *= dim;
                }

                // Oversized but valid shapes return an empty array instead of throwing. A scalar
                // shape () leaves the total at 1 and gives a one-slot array.
                if (totalElements > Integer.MAX_VALUE) {
                    return new float[0];
                }
                // Create matrix array
                float[] matrix = new float[(int) totalElements];

                // The array holds zeros only, because no element data is read. Example: shape (3,
                // 4) gives a float array of 12 zeros.
                return matrix;
            }
        }
    }

    /**
     * Lists all NPY files in the zip archive.
     *
     * @return Array of NPY file names in the zip
     * @throws IOException if there's an error reading the zip file
     */
    public String[] listNpyFilesInZip() throws IOException {
        try (ZipFile zipFile = new ZipFile(zipPath.toFile())) {
            List<String> npyFiles = new ArrayList<>();

            for (ZipEntry entry : Collections.list(zipFile.entries())) {
                // The extension test ignores case, so names ending in ".NPY" are listed too.
                if (entry.getName().toLowerCase().endsWith(".npy")) {
                    npyFiles.add(entry.getName());
                }
            }

            return npyFiles.toArray(new String[0]);
        }
    }

    /**
     * Finds the NPY entry from the zip file.
     *
     * @param zipFile The zip file to search
     * @return The ZIP entry containing the NPY data
     * @throws IOException if the entry is not found
     */
    private ZipEntry findNpyEntry(ZipFile zipFile) throws IOException {
        ZipEntry npyEntry = zipFile.getEntry(entryName);
        if (npyEntry == null) {
            throw new IOException("NPY file not found in zip: " + entryName);
        }
        return npyEntry;
    }

    /**
     * Parses the NPY header from an input stream.
     *
     * @param inputStream The input stream to read from
     * @return Parsed header information
     * @throws IOException if there's an error reading the stream
     */
    private ParsedHeaderInfo parseHeaderFromStream(InputStream inputStream) throws IOException {
        // Read magic bytes
        byte[] magicBytes = new byte[NPY_MAGIC.length];
        // Only this single read call is checked. An empty entry yields -1, and fewer than six
        // bytes is rejected as well.
        int bytesRead = inputStream.read(magicBytes);
        if (bytesRead != NPY_MAGIC.length) {
            throw new IllegalArgumentException(
                    "Failed to read magic bytes. Expected: 6, Got: " + bytesRead);
        }

        // Validate magic bytes
        for (int i = 0; i < NPY_MAGIC.length; i++) {
            if ((magicBytes[i] & 0xFF) != (NPY_MAGIC[i] & 0xFF)) {
                throw new IllegalArgumentException("Invalid NPY file format at byte " + i);
            }
        }

        // Read version
        byte[] versionBytes = new byte[2];
        // Only the major version byte is used. The minor byte is read solely to advance the
        // stream.
        inputStream.read(versionBytes);

        byte majorVersion = versionBytes[0];

        // Read header length
        int headerLen;
        if (majorVersion == 1) {
            byte[] lenBytes = new byte[2];
            inputStream.read(lenBytes);
            // The header length is little-endian. Example: bytes 0x76 0x00 give 118, so it can be
            // at most 65535 here.
            headerLen = (lenBytes[1] & 0xFF) << 8 | (lenBytes[0] & 0xFF);
        } else {
            byte[] lenBytes = new byte[4];
            inputStream.read(lenBytes);
            // Any major version other than 1 uses a 4-byte little-endian length. A set top bit
            // makes it negative, which the check below rejects.
            headerLen =
                    (lenBytes[3] & 0xFF) << 24
                            | (lenBytes[2] & 0xFF) << 16
                            | (lenBytes[1] & 0xFF) << 8
                            | (lenBytes[0] & 0xFF);
        }

        // Only the 4-byte form can produce a negative value here.
        if (headerLen < 0) {
            throw new IllegalArgumentException("Invalid NPY header length: " + headerLen);
        }

        // Read header data
        byte[] headerBytes = readHeaderBytes(inputStream, headerLen);
        // Decoded with the platform default charset. NPY headers are ASCII, so any
        // ASCII-compatible default gives the same text.
        String header = new String(headerBytes);

        HeaderParseResult parseResult = parseHeaderString(header);

        // The data starts right after the fixed preamble and the header. The 8 bytes are 6 magic
        // bytes plus 2 version bytes, followed by a 2- or 4-byte length field. Example: version 1
        // with headerLen 118 gives 8 + 2 + 118 = 128.
        long dataStartPosition = 8 + (majorVersion == 1 ? 2 : 4) + headerLen;

        // Every element is taken as exactly one byte. The descr text captured by the header
        // pattern is never consulted, and both the offsets and fp8ToDouble rely on this width.
        int bytesPerElement = 1;

        return new ParsedHeaderInfo(
                parseResult.shape, parseResult.fortranOrder, dataStartPosition, bytesPerElement);
    }

    /**
     * Reads up to the given number of header bytes, growing the buffer only as data arrives.
     *
     * @param inputStream The input stream to read from
     * @param length The header length declared in the file
     * @return The header bytes that were available
     * @throws IOException if there's an error reading the stream
     */
    private static byte[] readHeaderBytes(InputStream inputStream, int length) throws IOException {
        // Initial capacity is capped at 8192, so a huge declared length does not allocate up
        // front. Memory grows only with bytes actually read.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
        byte[] buffer = new byte[8192];
        int remaining = length;
        while (remaining > 0) {
            int n = inputStream.read(buffer, 0, Math.min(buffer.length, remaining));
            // If the stream ends early the shorter header is returned as is, and parsing decides
            // whether it is usable.
            if (n == -1) {
                break;
            }
            out.write(buffer, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Parses the header string into shape information.
     *
     * @param header The header string from the NPY file
     * @return HeaderParseResult containing all parsed header information
     */
    private HeaderParseResult parseHeaderString(String header) {
        // Clean header string
        header = header.trim();

        // Parse header components
        Matcher matcher = HEADER_PATTERN.matcher(header);
        // The strict pattern needs the keys in the order descr, fortran_order, shape with single
        // spaces. Anything else falls through to the shape-only parser.
        if (!matcher.find()) {
            // Try more flexible parsing
            HeaderParseResult flexResult = parseHeaderFlexibly(header);
            if (flexResult == null) {
                throw new IllegalArgumentException("Invalid NPY header format: " + header);
            }
            return flexResult;
        }

        // Parse shape
        String shapeStr = matcher.group(3);
        int[] shape;

        if (!shapeStr.isEmpty()) {
            // String.split drops trailing empty parts, so "5," yields one dimension of 5, and
            // "1000, 300" yields [1000, 300]. A non-numeric part throws NumberFormatException
            // here.
            String[] shapeParts = shapeStr.split(",");
            shape = new int[shapeParts.length];
            for (int i = 0; i < shapeParts.length; i++) {
                String part = shapeParts[i].trim();
                shape[i] = Integer.parseInt(part);
            }
        } else {
            // Scalar array
            shape = new int[0];
        }

        return new HeaderParseResult(shape, "True".equals(matcher.group(2)));
    }

    /**
     * Fallback method for parsing headers with non-standard formatting. Extracts shape information
     * using more flexible pattern matching.
     *
     * @param header The header string to parse
     * @return HeaderParseResult with parsed shape information, or null if parsing fails
     */
    private HeaderParseResult parseHeaderFlexibly(String header) {
        try {
            // Remove any non-printable characters
            header = header.replaceAll("[^\\x20-\\x7E]", "");

            // Remove any trailing commas or spaces
            header = header.replaceAll(",\\s*\\}", "}");

            // Find shape
            int shapeStart = header.indexOf("'shape': (");
            if (shapeStart == -1) return null;

            shapeStart += "'shape': (".length();
            // The shape ends at the first ')' after "'shape': (", which is enough because a shape
            // tuple holds no nested parentheses.
            int shapeEnd = header.indexOf(")", shapeStart);
            if (shapeEnd == -1) return null;
            String shapeStr = header.substring(shapeStart, shapeEnd);

            int[] shape;
            if (!shapeStr.isEmpty()) {
                String[] shapeParts = shapeStr.split(",");
                shape = new int[shapeParts.length];
                for (int i = 0; i < shapeParts.length; i++) {
                    shape[i] = Integer.parseInt(shapeParts[i].trim());
                }
            } else {
                shape = new int[0];
            }

            // A header without the fortran_order key is read as column-major.
            return new HeaderParseResult(shape, !header.contains("'fortran_order': False"));

        } catch (Exception e) {
            // Any failure, including a bad number, becomes null, and the caller turns that into an
            // IllegalArgumentException carrying the header text.
            return null; // Return null if parsing fails
        }
    }

    /**
     * Converts an 8-bit value to a double using an FP8 layout with 1 sign bit, 4 exponent bits and
     * 3 mantissa bits.
     *
     * @param fp8Value The 8-bit value
     * @return The corresponding double value
     */
    private double fp8ToDouble(byte fp8Value) {
        // Interpret as unsigned byte
        int x = fp8Value & 0xFF;

        // Extract bits
        int sign = (x >> 7) & 0x1;
        // Bit layout is seeeemmm. Example: 0x3C has sign 0, exponent 7 and mantissa 4, giving 2^0
        // * 1.5 = 1.5. The largest finite value is 0x77, which gives 2^7 * 1.875 = 240.
        int exponent = (x >> 3) & 0xF;
        int mantissa = x & 0x7;

        // Calculate the value
        double result;

        // Handle special cases
        int bias = 7; // 2^(4-1) - 1
        if (exponent == 0) {
            // Zero or denormalized number
            if (mantissa == 0) {
                // The sign of zero is kept, so 0x80 gives -0.0 and not 0.0.
                result = sign == 1 ? -0.0 : 0.0;
            } else {
                // Denormalized: (-1)^sign * 2^(1 - bias) * (0.mantissa)
                result = Math.pow(-1, sign) * Math.pow(2, 1 - bias) * (mantissa / 8.0);
            }
        } else if (exponent == 0xF) {
            // Infinity or NaN
            if (mantissa == 0) {
                // Infinity with the sign of the value
                result = (sign == 1) ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
            } else {
                // NaN
                result = Double.NaN;
            }
        } else {
            // Normalized number: (-1)^sign * 2^(exponent - bias) * (1.mantissa)
            result = Math.pow(-1, sign) * Math.pow(2, exponent - bias) * (1.0 + mantissa / 8.0);
        }

        return result;
    }

    /**
     * Gets the shape of the matrix without loading the data.
     *
     * @return The shape of the matrix
     * @throws IllegalStateException if there's an error reading the header
     */
    public int[] getShape() {
        // Get header info without loading any data
        try {
            ParsedHeaderInfo info = getOrParseHeaderInfo();
            return info.shape.clone();
        } catch (IOException e) {
            // Fallback: throw runtime exception if header parsing fails
            throw new IllegalStateException("Failed to parse header: " + e.getMessage(), e);
        }
    }

    // Row indexing fields
    private volatile List<Long> rowOffsets = null;
    private volatile boolean indexBuilt = false;
    private final Object indexLock = new Object();

    /**
     * Builds an index of row offsets for fast row access. This method reads only the header and
     * calculates row offsets without reading any actual data. Row offsets array: first element is
     * data start offset, subsequent elements are row offsets.
     *
     * <p>Getting rowOffsets[0] = data start offset Getting rowOffsets[rowNumber] = row offset for
     * rowNumber
     *
     * @throws IOException if there's an error reading the header
     */
    private void buildRowIndex() throws IOException {
        // Double-checked locking. indexBuilt is volatile and set only after rowOffsets is filled,
        // so a thread that sees true also sees the complete list.
        if (indexBuilt) {
            return;
        }

        synchronized (indexLock) {
            if (indexBuilt) {
                return;
            }

            ParsedHeaderInfo headerInfo = getOrParseHeaderInfo();

            // This IllegalStateException is unchecked. getInstance catches only IOException, so a
            // non-2D entry makes getInstance throw and nothing is cached.
            if (headerInfo.shape.length != 2) {
                throw new IllegalStateException("Matrix must be 2D to build row index");
            }

            int rows = headerInfo.shape[0];
            int rowStride = headerInfo.fortranOrder ? 1 : headerInfo.shape[1];

            rowOffsets = new ArrayList<>(rows + 1);
            rowOffsets.add(headerInfo.dataStartPosition); // Data start offset

            // In column-major data a row spans across all columns, not consecutive bytes
            for (int i = 1; i <= rows; i++) {
                // In column-major, elements are stored: col0[row0,row1,row2,...], col1[row0,row1,row2,...], etc.
                // So first element of row i is at: dataStart + (i-1) * elementSize, and in
                // row-major order at dataStart + (i-1) * columns * elementSize
                long offset =
                        headerInfo.dataStartPosition
                                + (long) (i - 1) * rowStride * headerInfo.bytesPerElement;
                rowOffsets.add(offset);
            }

            indexBuilt = true;
        }
    }

    /**
     * Prebuilds the row index if not already built. This method can be called to eagerly build the
     * index rather than lazily on first access.
     *
     * @throws IOException if there's an error building the index
     */
    public void prebuildIndex() throws IOException {
        buildRowIndex();
    }

    /**
     * Prebuilds the temporary NPY file if not already created. This method can be called to eagerly
     * create the temporary file rather than lazily on first access.
     *
     * @throws IOException if there's an error creating the temporary file
     */
    public void prebuildTempFile() throws IOException {
        createTempNpyFile();
    }

    /**
     * Creates the temporary NPY file if it doesn't already exist. This is done once and reused for
     * all subsequent row reads.
     *
     * @throws IOException if there's an error creating the temporary file
     */
    private void createTempNpyFile() throws IOException {
        // Same double-checked pattern as the row index. tempFileCreated is volatile and set only
        // after the file is verified or fully written.
        if (tempFileCreated) {
            return;
        }

        synchronized (tempFileLock) {
            if (tempFileCreated) {
                return;
            }

            // Check if existing temp file is complete
            if (isFileComplete(zipPath, entryName)) {
                // Only this reader's own file is checked, so nothing that another reader or user
                // left in the temp directory is reused.
                tempFileCreated = true;
                return;
            }

            // Create temporary NPY file from zip entry
            extractZipEntry(zipPath, entryName);
            tempFileCreated = true;
        }
    }

    /**
     * Gets row data by row number in the 2D array. Note: Row numbers start from 1 (not 0). For row
     * 1, the actual index used internally is 0. This method first builds the row index (if not
     * already built), then reads the requested row from the extracted NPY file.
     *
     * @param rowNumber The row number to extract (starting from 1, not 0)
     * @return List of double values from the specified row
     * @throws IOException if there's an error reading from the file
     * @throws IllegalArgumentException if row number is out of bounds or matrix is not 2D
     */
    public List<Double> getRowData(long rowNumber) throws IOException {
        // Build index if not already built
        buildRowIndex();

        // On a thread other than the one that built the index, this is where the header gets
        // parsed for that thread.
        ParsedHeaderInfo headerInfo = getOrParseHeaderInfo();

        // Row numbers are 1-based. 0 or anything above shape[0] is rejected before any file
        // access.
        if (headerInfo.shape.length != 2) {
            throw new IllegalArgumentException("Matrix must be 2D to access rows");
        }

        // Convert from 1-based row number to 0-based index
        if (rowNumber < 1 || rowNumber > headerInfo.shape[0]) {
            throw new IllegalArgumentException(
                    "Row number must be between 1 and "
                            + headerInfo.shape[0]
                            + ", got: "
                            + rowNumber);
        }

        int columns = headerInfo.shape[1];
        // The cast cannot overflow, because the bounds check limits rowNumber to shape[0], which
        // is an int.
        int rowIndex = (int) (rowNumber - 1); // Convert to 0-based index

        // Data is read in the order that the header declares
        // For row i, directly access each column position
        List<Double> rowData = new ArrayList<>(columns);

        // Read directly from extracted temporary NPY file for faster access
        readRowWithIndex(rowIndex, columns, headerInfo, rowData);

        return rowData;
    }

    /**
     * Reads a row directly from the extracted NPY file, computing each element's position in
     * column-major or row-major order, as the header declares.
     *
     * @param rowIndex The row index to read (0-based)
     * @param columns Number of columns in the row
     * @param headerInfo Header information
     * @param rowData The list to populate with row data
     * @throws IOException if there's an error reading the file
     */
    private void readRowWithIndex(
            int rowIndex, int columns, ParsedHeaderInfo headerInfo, List<Double> rowData)
            throws IOException {

        // Create temporary file if needed
        createTempNpyFile();

        // Read row data directly from extracted NPY file
        int rows = headerInfo.shape[0];
        // A channel is opened and closed for every row read. Threads therefore share only the
        // file, never a position.
        try (FileChannel channel = FileChannel.open(tempNpyFile, StandardOpenOption.READ)) {

            // Simple loop-based approach - check shape before calling this method
            for (int j = 0; j < columns; j++) {
                // Use linear indexing: element at (row, col) in column-major order is at
                // index = row + col * rows, and in row-major order at index = row * columns + col
                long index =
                        headerInfo.fortranOrder
                                ? rowIndex + (long) j * rows
                                : (long) rowIndex * columns + j;
                long elementPos = headerInfo.dataStartPosition + index * headerInfo.bytesPerElement;
                // In column-major order consecutive elements of one row lie rows bytes apart, so
                // each column gets its own one-byte mapping instead of one mapping for the whole
                // row.
                ByteBuffer buffer =
                        channel.map(
                                FileChannel.MapMode.READ_ONLY, elementPos, headerInfo.bytesPerElement);
                byte elementByte = buffer.get();
                double value = fp8ToDouble(elementByte);
                rowData.add(value);
            }
        }
    }

    /**
     * Gets or parses header information, using cache if available. Uses ThreadLocal cache for
     * efficient header parsing.
     *
     * @return Parsed header information
     * @throws IOException if there's an error reading the zip file
     */
    private ParsedHeaderInfo getOrParseHeaderInfo() throws IOException {
        ParsedHeaderInfo cachedInfo = headerInfoCache.get();
        if (cachedInfo != null) {
            return cachedInfo;
        }

        // If not cached, parse header directly
        try (ZipFile zipFile = new ZipFile(zipPath.toFile())) {
            ZipEntry npyEntry = findNpyEntry(zipFile);

            try (InputStream inputStream = zipFile.getInputStream(npyEntry)) {
                ParsedHeaderInfo headerInfo = parseHeaderFromStream(inputStream);
                headerInfoCache.set(headerInfo);
                return headerInfo;
            }
        }
    }

    /**
     * Parses a float8 element from byte data at the specified offset.
     *
     * @param arrayData The array data to parse from
     * @param offset The offset in the array data
     * @param headerInfo Parsed header information
     * @return Double value of the element
     */
    private double parseElementFromBytes(
            byte[] arrayData, int offset, ParsedHeaderInfo headerInfo) {
        return fp8ToDouble(arrayData[offset]);
    }

    /**
     * Test method to demonstrate reading an NPY file from ZIP archive.
     *
     * @param args Command line arguments (not used)
     */
    public static void main(String[] args) {
        test();
    }

    /** Test method to demonstrate reading an NPY file from ZIP archive. */
    public static void test() {

        Path zipPath = Paths.get("D:/Lagi/embeddings/embedding_4.model");

        // Use getInstance with caching
        MatrixFp8Reader reader = MatrixFp8Reader.getInstance(zipPath, "sv.npy");
        try {
            System.out.println("Testing ZIP file reading...");

            // List NPY files in the zip
            String[] npyFiles = reader.listNpyFilesInZip();
            System.out.println("NPY files found in zip: " + Arrays.toString(npyFiles));

            if (npyFiles.length > 0) {
                System.out.println(
                        "\nReading first NPY file from zip: " + npyFiles[0]);
                // Reader already initialized via getInstance

                System.out.println("Successfully read from zip!");
                System.out.println("Shape: " + Arrays.toString(reader.getShape()));

                // Test getting specific row data
                int rows = reader.getShape()[0];
                int cols = reader.getShape()[1];
                System.out.println("\nMatrix dimensions: " + rows + " x " + cols);

                // Test reading specific rows
                System.out.println("Testing first few rows for data correctness:");
                // Prints at most five rows, fewer for a smaller matrix.
                for (int i = 1; i <= Math.min(5, rows); i++) {
                    try {
                        List<Double> rowData = reader.getRowData(i);
                        System.out.println(
                                "Row "
                                        + i
                                        + " (first 4 elements): "
                                        + rowData.subList(0, Math.min(4, cols)));
                    } catch (IOException e) {
                        System.err.println("Error reading row " + i + ": " + e.getMessage());
                    }
                }

                System.out.println("\nTesting multi-threaded random row access:");

                // Hard coded target lines
                final int[] targetLines = {
                        1404009,
                        1404822,
                        1405713,
                        1405715,
                        1406516,
                        1406517,
                        1406908
                };

                // Start timing
                long totalStartTime = System.currentTimeMillis();

                // Create thread pool
                ExecutorService executor =
                        Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
                List<Future<RowResult>> futures = new ArrayList<>();

                System.out.println(
                        "Using "
                                + Runtime.getRuntime().availableProcessors()
                                + " threads for parallel processing");

                // Submit tasks for each target line
                for (int lineNumber : targetLines) {
                    Future<RowResult> future =
                            executor.submit(
                                    new Callable<RowResult>() {
                                        @Override
                                        public RowResult call() {
                                            long startTime = System.currentTimeMillis();
                                            try {
                                                // getRowData counts from 1, so each target value is
                                                // read as row target + 1.
                                                List<Double> rowData = reader.getRowData(lineNumber + 1);
                                                long endTime = System.currentTimeMillis();
                                                return new RowResult(
                                                        lineNumber,
                                                        rowData.subList(0, Math.min(4, cols)),
                                                        endTime - startTime);
                                            } catch (IOException e) {
                                                return new RowResult(lineNumber, null, -1, e);
                                            }
                                        }
                                    });
                    futures.add(future);
                }

                // Collect results
                for (Future<RowResult> future : futures) {
                    try {
                        RowResult result = future.get();
                        if (result.exception != null) {
                            System.err.println(
                                    "Error reading row "
                                            + result.lineNumber
                                            + ": "
                                            + result.exception.getMessage());
                        } else {
                            System.out.println("Row " + result.lineNumber + ": " + result.rowData);
                            System.out.println("Time taken: " + result.timeTaken + "ms");
                        }
                    } catch (Exception e) {
                        System.err.println("Error getting result: " + e.getMessage());
                    }
                }

                // End timing
                long totalEndTime = System.currentTimeMillis();
                System.out.println("\nTotal execution time: " + (totalEndTime - totalStartTime) + "ms");

                // Shutdown executor service
                executor.shutdown();

                // Demonstrate temporary file cleanup
                System.out.println("\nDemonstrating temporary file cleanup...");
                System.out.println("Current temporary file: " + reader.tempNpyFile);
                System.out.println(
                        "Temporary file exists: "
                                + (reader.tempNpyFile != null && Files.exists(reader.tempNpyFile)));

                // Note: In a real application, you might want to call cleanupTempFile() here
                // But for demonstration, we'll leave the file so you can inspect it

                System.out.println("Demo completed. Check temp directory for persistent files.");
            }
        } catch (IOException e) {
            System.err.println("Error reading zip file: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // Errors from close are swallowed, so super.finalize() always runs.
            close();
        } catch (Exception e) {
            // Ignore errors during finalization
        }
        super.finalize();
    }

    // Reusable zip file for efficient access
    private volatile ZipFile cachedZipFile;
    private final Object zipFileLock = new Object();

    /** Closes and releases resources associated with this MatrixFp8Reader instance. */
    public void close() {
        // Only cachedZipFile is released here. The extracted temp file is left in place for reuse.
        synchronized (zipFileLock) {
            if (cachedZipFile != null) {
                try {
                    cachedZipFile.close();
                } catch (IOException e) {
                    // Ignore close errors
                }
                cachedZipFile = null;
            }
        }

        // The temporary file is kept for this instance's later row reads, so it is not deleted here
        synchronized (tempFileLock) {
        }
    }
}
