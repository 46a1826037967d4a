/*
 * Turns text into weighted id maps, dense vectors and relevance orderings. Text goes through
 * lookup (phrase split, fuzzy dictionary substitution, filtering) into an id list, which
 * MatrixUtil turns into a matrix; normalizeLinear then collapses that matrix into an ordered map
 * from id to summed weight. vectoring either spreads the map over every dictionary id or
 * multiplies its weights by matching rows of a K matrix, read from an archive entry and cached in
 * an LRU map. The reader, the cache, DEFAULT_DIMENSION and the lazily loaded id list are static
 * state that every caller shares.
 */
package ai.embedding;

import Jama.Matrix;

import ai.index.DictZindex;
import ai.keywords.SubstitutionUtil;
import ai.learning.AiGlobalLrn;
import ai.learning.text.SubstitutionString;
import ai.utils.LRUCache;
import ai.utils.MatrixFp8Reader;
import ai.utils.StringUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/*
 * 
 * Embedding
 * 
 * Text embedding and reranking utilities.
 * 
 * */

public class EmbeddingsUtil {
	
	protected static boolean _DEBUG_1 = false;	
	protected static boolean _DEBUG_2 = false;	
	protected static boolean _DEBUG_3 = false;	protected static boolean _DEBUG_4 = false;	protected static boolean _DEBUG_5 = false;
	
	static {	
		// Each flag is set when the global level is at least its number, so level 3 turns on flags
		// 1 to 3 and leaves 4 and 5 off.
		if (AiGlobalLrn._DEBUG_LEVEL >= 5) _DEBUG_5 = true;
		if (AiGlobalLrn._DEBUG_LEVEL >= 4) _DEBUG_4 = true;
		if (AiGlobalLrn._DEBUG_LEVEL >= 3) _DEBUG_3 = true;
		if (AiGlobalLrn._DEBUG_LEVEL >= 2) _DEBUG_2 = true;
		if (AiGlobalLrn._DEBUG_LEVEL >= 1) _DEBUG_1 = true;
	
	}
	
    private static final int NORMALIZE_TYPE_DEFAULT = 1; 
    
    /**
     * The value 1024 applies only until the static block below calls init(), which replaces it
     * with the column count of K.
     */
    private static int DEFAULT_DIMENSION = 1024;
	
	private static final DictZindex zindexDict = new DictZindex();
    private static List<Integer> allNid = null;    

    private static final MatrixFp8Reader kMatrixReader;
    /**
     * Keyed by K row index, so each row is read from the archive at most once while it stays in
     * the cache.
     */
    private static final LRUCache<Long, double[]> kMatrixCache = new LRUCache<Long, double[]>(1000000);

    static {
        Path zip = Paths.get(EmbeddingGlobal.EMBEDDING_WEIGHT);
        String entry = "sv.npy";
        // The archive path comes from EmbeddingGlobal and the entry is always sv.npy; the reader
        // must be assigned before init() reads its shape.
        kMatrixReader = MatrixFp8Reader.getInstance(zip, entry);
        init();
        
    }

    private static void init() {      
        DEFAULT_DIMENSION = kMatrixReader.getShape()[1]; 
    }

    public static List<Double> embeddings(
            String text) {
        // When DEFAULT_DIMENSION is positive, this goes down the SVD path in vectoring(map,
        // dimension); otherwise it goes down the linear path.
        return embeddings(text, DEFAULT_DIMENSION);
    }
    public static List<Double> embeddings(
            String text, int dimension) {
        
        // Lookup and normalize the input text
       
    	Map<Integer, Double> normalizedMap = textToNormalizedMap(text);
    	
    	// Vectoring the normalized map
        return vectoring(normalizedMap, dimension);

    }
    
    public static List<String> rerank(String prompt, List<String> chunks) {
        
    	// The prompt and each chunk go through the same lookup and normalization, so their map
    	// keys are comparable ids.
    	Map<Integer, Double> promptNormalizedMap = textToNormalizedMap(prompt);

    	// Create a map to store the normalized maps for each string
    	final Map<String, Map<Integer, Double>> chunkNormalizedMaps = new HashMap<>();

    	// Populate the chunkNormalizedMaps map
    	for (String chunk : chunks) {
    	    Map<Integer, Double> chunkNormalizedMap = textToNormalizedMap(chunk);
    	    // Keyed by chunk text, so identical chunks share one map, which is harmless because
    	    // equal text yields equal maps.
    	    chunkNormalizedMaps.put(chunk, chunkNormalizedMap);
    	}

    	// Create a new list with the same elements as the original list
    	List<String> result = new ArrayList<>(chunks);

    	// Sort the new list by the size of the intersection with the promptNormalizedMap
    	Collections.sort(result, new Comparator<String>() {
    	    @Override
    	    public int compare(String chunk1, String chunk2) {
    	        Map<Integer, Double> chunk1NormalizedMap = chunkNormalizedMaps.get(chunk1);
    	        Map<Integer, Double> chunk2NormalizedMap = chunkNormalizedMaps.get(chunk2);

    	        int intersection1 = calculateIntersectionSize(promptNormalizedMap, chunk1NormalizedMap);
    	        int intersection2 = calculateIntersectionSize(promptNormalizedMap, chunk2NormalizedMap);

    	        // Arguments are reversed for a descending order. Collections.sort is stable, so
    	        // ties keep their input order. Example: prompt keys {1,2,3}, chunk A {2,5}, chunk
    	        // B {1,2,3,9} gives B (3) before A (1).
    	        return Integer.valueOf(intersection2).compareTo(intersection1);
    	    }
    	});

        return result;

    }	
	 
    public static int calculateIntersectionSize(Map<Integer, Double> map1, Map<Integer, Double> map2) {
        Set<Integer> keys1 = map1.keySet();
        Set<Integer> keys2 = map2.keySet();
        // The intersection is built on a copy, so retainAll does not change either map's key set;
        // only keys are compared and the weights are ignored.
        Set<Integer> intersection = new HashSet<>(keys1);
        intersection.retainAll(keys2);
        return intersection.size();
    }

    public static Map<Integer, Double> textToNormalizedMap(String text ) {

        // Lookup and normalize the input text
        List<Integer> didList = lookup(text);
        // The matrix must have the layout that normalizeLinear reads: ids in row 0, weights in the
        // rows below.
        Matrix matrix = MatrixUtil.translateDid2Uid(didList);
        return normalize(matrix);
    }
 
 
    public static List<Integer> lookup(String text) { 
        // [XXX] NEED  Tokenization
    	List<String> input = StringUtils.toShortPhrase(text);
        // Each substitution adds its id list in order, so an id that several phrases match appears
        // several times in the result.
        List<SubstitutionString> substituted = SubstitutionUtil.parallelFuzzySubstituteDict(input);
        substituted = SubstitutionUtil.filter(substituted);
        
        List<Integer> result = new ArrayList<>();
        for (SubstitutionString s : substituted) {
        	result.addAll(SubstitutionUtil.substitutedStringtoUidList(s));
        }

        return result;
    }
 
 
    public static Map<Integer, Double> normalize(Matrix matrix) { 
        // Normalize the input matrix based on the NORMALIZE_TYPE_DEFAULT
    	return normalize(matrix, NORMALIZE_TYPE_DEFAULT);
    }
	
    public static Map<Integer, Double> normalize(Matrix matrix, int type) { 
        Map<Integer, Double> result = null;
        // Every type, including 1 and the default, ends in normalizeLinear.
        switch (type) {
            case 1:
                // Perform linear normalization
                result = normalizeLinear(matrix);
                break;
            default:
            	result = normalizeLinear(matrix);
                break;
        }
        return result;

    }

    /*
     * 
     * Row 0 holds the node id of each column; the remaining rows
     * of a column are summed into its weight. Column 0 is skipped.
     * 
     * */
    public static Map<Integer, Double> normalizeLinear(Matrix matrix) {
    	Map<Integer, Double> result = new LinkedHashMap<Integer, Double>();
    	int w = matrix.getColumnDimension();
    	int h = matrix.getRowDimension();
    	// A matrix with one column or fewer yields an empty map. If an id appears in two columns,
    	// the later column's sum replaces the earlier one.
    	for (int i = 1; i < w; i++) {
    		double weight = 0;
    		// The id is stored as a double and truncated by the int cast. Example: column [7, 0.5,
    		// 0.25] gives the entry 7 → 0.75.
    		int nid = (int)matrix.get(0, i);
    		for (int j = 1; j < h; j++) {
    			weight += matrix.get(j, i);
    		}
    		result.put(nid, weight);
    	}
    	
    	return result;
    }
    
    public static List<Double> vectoring(Map<Integer, Double> normalizedMap) { 
    	// Passing -1 with type 1 always selects the linear path.
    	return vectoring(normalizedMap, -1, 1);
    }
    public static List<Double> vectoring(Map<Integer, Double> normalizedMap, int dimension) { 
    	int type = 2;
    	// A dimension of zero or less falls back to linear vectorization; any positive value
    	// selects SVD.
    	if (dimension <= 0) {
    		type = 1;
    	}
    	return vectoring(normalizedMap, dimension, type);
    }
    public static List<Double> vectoring(Map<Integer, Double> normalizedMap, int dimension, int type) { 
        List<Double> result = new ArrayList<>(); // Default vectorization result

        switch (type) {
            case 1:
                // Perform linear vectorization
                result = vectoringLinear(normalizedMap);
                break;
            case 2:
                // Perform SVD-based vectorization
                result = vectoringSVD(normalizedMap, dimension);
                break;
            case 3:
                // Perform cluster-based vectorization
                result = vectoringCluster(normalizedMap, dimension);
                break;
            default:
                // Default to linear vectorization
                result = vectoringLinear(normalizedMap);
                break;
        }

        return result;
    }
     

    public static  List<Double> vectoringLinear(Map<Integer, Double> normalizedMap) { 
    	
        // The id list is loaded once and reused, but it is fetched again if it came back empty.
        if (allNid == null || allNid.size() == 0) {
            allNid = Collections.unmodifiableList(zindexDict.getAllNids());
        }
        
        return MatrixUtil.vectoringLinear(normalizedMap, allNid);
    }

    private static Matrix getSubK(Matrix nonZeroMatrix) {
        double[][] kArray = new double[nonZeroMatrix.getColumnDimension()][];

        for (int i = 0; i < nonZeroMatrix.getColumnDimension(); i++) {
            // Row 0 of the non-zero matrix is read as a row index into K, so kArray gets one K row
            // per non-zero entry.
            long line = (long) nonZeroMatrix.get(0, i);
            double[] row = kMatrixCache.get(line);

            if (row == null) {
                List<Double> rowList = null;
                try {
                    rowList = kMatrixReader.getRowData(line);
                } catch (IOException e) {
                    // Read failures are rethrown unchecked, so embeddings and vectoring declare no
                    // IOException.
                    throw new UncheckedIOException(e);
                }
                row = new double[rowList.size()];

                for (int j = 0; j < rowList.size(); j++) {
                    row[j] = rowList.get(j);
                }

				kMatrixCache.put(line, row);
            }

            kArray[i] = row;
        }

        // Jama requires all rows of kArray to have the same length, which holds when every row
        // comes from the same K.
        return new Matrix(kArray);
    }
 
    public static List<Double> vectoringSVD(Map<Integer, Double> normalizedMap, int dimension) {
        // Convert normalizedMap to a matrix
    	Matrix nonZeroMatrix = MatrixUtil.getNonZeroMatrix(normalizedMap);
    	
        // Row 1 holds the weights of the non-zero entries
        Matrix subX = nonZeroMatrix.getMatrix(1,1,0, nonZeroMatrix.getColumnDimension() - 1);
        
        // Rows of K selected by the ids in row 0
        Matrix subK = getSubK(nonZeroMatrix);
        
        // Project the weights onto the selected rows of K
        
        Matrix subR = subX.times(subK);
        
        // Convert the vector R to a list of Double
        return MatrixUtil.getColumnVector(subR);
    }
 

    public static List<Double> vectoringCluster(Map<Integer, Double> normalizedMap, int dimension) { 
        
        List<Double> vector = new ArrayList<Double>();
        
        // Not implemented yet; returns an empty vector.
        
        return vector;
    }
    
}
