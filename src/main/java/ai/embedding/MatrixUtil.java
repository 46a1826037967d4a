package ai.embedding;

import Jama.Matrix;

import ai.index.DictZindex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/** Matrix helpers of the embedding code. */
public class MatrixUtil {

    private static final DictZindex zindexDict = new DictZindex();

    /**
     * Row 0 holds a node id per column from column 1 on, in order of first appearance. Row r
     * (r >= 1) stands for the r-th did of the list: column 0 holds the did, and each other column
     * its weight for that node, 0 where it has none.
     */
    public static Matrix translateDid2Uid(List<Integer> didList) {
        // Node id to its column
        Map<Integer, Integer> columns = new LinkedHashMap<>();
        for (int did : didList) {
            for (int nid : zindexDict.getNidWeights(did).keySet()) {
                columns.putIfAbsent(nid, columns.size() + 1);
            }
        }

        Matrix matrix = new Matrix(didList.size() + 1, columns.size() + 1);
        for (Map.Entry<Integer, Integer> column : columns.entrySet()) {
            matrix.set(0, column.getValue(), column.getKey());
        }
        for (int r = 1; r <= didList.size(); r++) {
            int did = didList.get(r - 1);
            matrix.set(r, 0, did);
            for (Map.Entry<Integer, Double> weight : zindexDict.getNidWeights(did).entrySet()) {
                matrix.set(r, columns.get(weight.getKey()), weight.getValue());
            }
        }
        return matrix;
    }

    /** 2 x n: the entries with a non-zero weight in map order; row 0 the node ids, row 1 the weights. */
    public static Matrix getNonZeroMatrix(Map<Integer, Double> normalizedMap) {
        List<Map.Entry<Integer, Double>> nonZero = new ArrayList<>();
        for (Map.Entry<Integer, Double> entry : normalizedMap.entrySet()) {
            if (entry.getValue() != 0) {
                nonZero.add(entry);
            }
        }

        Matrix matrix = new Matrix(2, nonZero.size());
        for (int i = 0; i < nonZero.size(); i++) {
            matrix.set(0, i, nonZero.get(i).getKey());
            matrix.set(1, i, nonZero.get(i).getValue());
        }
        return matrix;
    }

    /** One value per id of allNid: its weight in the map, or 0. */
    public static List<Double> vectoringLinear(Map<Integer, Double> normalizedMap, List<Integer> allNid) {
        List<Double> result = new ArrayList<>(allNid.size());
        for (Integer nid : allNid) {
            result.add(normalizedMap.getOrDefault(nid, 0.0));
        }
        return result;
    }

    /** The values of the matrix, column by column. */
    public static Vector<Double> getColumnVector(Matrix matrix) {
        Vector<Double> vector = new Vector<>();
        for (double value : matrix.getColumnPackedCopy()) {
            vector.add(value);
        }
        return vector;
    }
}
