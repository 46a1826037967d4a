package ai.index;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * The dictionary, read once from the resource {@value #RESOURCE}. A line per word: its did, the
 * word, and the node ids that it stands for with their weights, separated by tabs, for instance
 * {@code 3<TAB>green apple<TAB>1:0.5,4:0.5}. Node id n is row n of the matrix K.
 */
public class DictZindex {

    private static final String RESOURCE = "/dict_zindex.txt";

    /** Word to did, in file order. */
    private static final Map<String, Integer> words = new LinkedHashMap<>();
    /** Did to the node ids of its word, with their weights, in file order. */
    private static final Map<Integer, Map<Integer, Double>> nidWeights = new HashMap<>();
    private static final TreeSet<Integer> allNids = new TreeSet<>();

    static {
        try (BufferedReader reader =
                new BufferedReader(
                        new InputStreamReader(
                                DictZindex.class.getResourceAsStream(RESOURCE),
                                StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.split("\t");
                int did = Integer.parseInt(parts[0].trim());
                Map<Integer, Double> weights = new LinkedHashMap<>();
                for (String pair : parts[2].split(",")) {
                    String[] nidWeight = pair.split(":");
                    int nid = Integer.parseInt(nidWeight[0].trim());
                    weights.put(nid, Double.parseDouble(nidWeight[1].trim()));
                    allNids.add(nid);
                }
                words.put(parts[1], did);
                nidWeights.put(did, weights);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Every node id of the dictionary once, ascending. */
    public List<Integer> getAllNids() {
        return new ArrayList<>(allNids);
    }

    /** Word to did, in file order. */
    public Map<String, Integer> getWords() {
        return words;
    }

    /** The node ids that a did stands for, with their weights. */
    public Map<Integer, Double> getNidWeights(int did) {
        return nidWeights.get(did);
    }
}
