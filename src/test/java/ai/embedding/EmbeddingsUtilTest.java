/*
 * Runs the embedding path against the dictionary resource and the model zip, using one shared text
 * for lookup, weighting, embedding and reranking. Every expected number follows from the
 * dictionary's dids, node ids and weights, so changing the dictionary means changing these tests.
 */
package ai.embedding;

import static org.junit.Assert.assertEquals;

import ai.utils.MatrixFp8Reader;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class EmbeddingsUtilTest {

    /** "green apple" (did 3: nodes 1 and 3 at 0.5) wins over "green" and "apple"; "banana" is node 4. */
    private static final String TEXT = "Green apple, and a banana.";

    @Test
    public void embeddingsIsTheWeightsTimesTheRowsOfK() throws IOException {
        // The model is opened through its relative path, so these tests must run from the folder
        // that holds data.
        MatrixFp8Reader k =
                MatrixFp8Reader.getInstance(Paths.get(EmbeddingGlobal.EMBEDDING_WEIGHT), "sv.npy");
        List<Double> row1 = k.getRowData(1);
        List<Double> row3 = k.getRowData(3);
        List<Double> row4 = k.getRowData(4);

        List<Double> vector = EmbeddingsUtil.embeddings(TEXT);

        assertEquals(k.getShape()[1], vector.size());
        for (int j = 0; j < vector.size(); j++) {
            // The node weights are 1 and 3 at 0.5 and node 4 at 1.0, so column j is that weighted
            // sum of K's rows; the tolerance absorbs a different order of additions.
            assertEquals(0.5 * row1.get(j) + 0.5 * row3.get(j) + row4.get(j), vector.get(j), 1e-12);
        }
    }

    @Test
    public void linearEmbeddingsHasOneValuePerNodeId() {
        // Positions follow the node ids in ascending order, so 0.5, 0.5 and 1.0 sit where nodes 1,
        // 3 and 4 sort.
        List<Double> expected = Arrays.asList(0.5, 0.0, 0.5, 1.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0);

        assertEquals(expected, EmbeddingsUtil.embeddings(TEXT, 0));
        assertEquals(expected, EmbeddingsUtil.vectoring(EmbeddingsUtil.textToNormalizedMap(TEXT)));
    }

    @Test
    public void rerankOrdersByNodesSharedThenInputOrder() {
        List<String> chunks =
                Arrays.asList(
                        "nothing here", "a ripe banana", "red cherry", "green apple and banana pie", "an apple");

        // The pie chunk shares nodes 1, 3 and 4, and the banana and apple chunks share one node
        // each and keep their input order; the last two stay in input order.
        assertEquals(
                Arrays.asList(
                        "green apple and banana pie", "a ripe banana", "an apple", "nothing here", "red cherry"),
                EmbeddingsUtil.rerank(TEXT, chunks));
    }

    @Test
    public void lookupIgnoresCaseKeepsTheLongerWordAndPhraseOrder() {
        // Phrases: "Banana" (4), "GREEN APPLE and apple juice" (3, 9), "nothing" (none, filtered out).
        assertEquals(
                Arrays.asList(4, 3, 9),
                EmbeddingsUtil.lookup("Banana! GREEN APPLE and apple juice\nnothing"));
    }

    @Test
    public void textToNormalizedMapSumsEachNodeOverItsWords() {
        // "apple juice" is nodes 8 and 1 at 0.5, "apple" node 1 at 1.0.
        Map<Integer, Double> expected = new HashMap<>();
        expected.put(8, 0.5);
        expected.put(1, 1.5);

        assertEquals(expected, EmbeddingsUtil.textToNormalizedMap("apple juice, apple"));
    }
}
