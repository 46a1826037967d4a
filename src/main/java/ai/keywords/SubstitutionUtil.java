package ai.keywords;

import ai.index.DictZindex;
import ai.learning.text.SubstitutionString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Finds the dictionary words in phrases. */
public class SubstitutionUtil {

    private static final DictZindex dict = new DictZindex();

    /** One SubstitutionString per phrase, in input order; the phrases are done in parallel. */
    public static List<SubstitutionString> parallelFuzzySubstituteDict(List<String> phrases) {
        return phrases.parallelStream()
                .map(SubstitutionUtil::fuzzySubstituteDict)
                .collect(Collectors.toList());
    }

    /**
     * Finds the dictionary words in a phrase, ignoring case. Where two words overlap the longer
     * wins, and of two as long the one that starts first.
     */
    private static SubstitutionString fuzzySubstituteDict(String phrase) {
        // Every match, as {start, end, did}
        List<int[]> matches = new ArrayList<>();
        for (Map.Entry<String, Integer> word : dict.getWords().entrySet()) {
            int length = word.getKey().length();
            for (int i = 0; i + length <= phrase.length(); i++) {
                if (phrase.regionMatches(true, i, word.getKey(), 0, length)) {
                    matches.add(new int[] {i, i + length, word.getValue()});
                }
            }
        }
        matches.sort(
                Comparator.comparingInt((int[] m) -> m[0] - m[1]).thenComparingInt(m -> m[0]));

        boolean[] taken = new boolean[phrase.length()];
        List<int[]> kept = new ArrayList<>();
        for (int[] m : matches) {
            boolean free = true;
            for (int i = m[0]; i < m[1]; i++) {
                free &= !taken[i];
            }
            if (free) {
                Arrays.fill(taken, m[0], m[1], true);
                kept.add(m);
            }
        }
        kept.sort(Comparator.comparingInt(m -> m[0]));

        List<Integer> dids = new ArrayList<>();
        for (int[] m : kept) {
            dids.add(m[2]);
        }
        return new SubstitutionString(phrase, dids);
    }

    /** Drops the phrases in which no word was found. */
    public static List<SubstitutionString> filter(List<SubstitutionString> substituted) {
        List<SubstitutionString> result = new ArrayList<>();
        for (SubstitutionString s : substituted) {
            if (!s.dids.isEmpty()) {
                result.add(s);
            }
        }
        return result;
    }

    /** The dids of a phrase in order, repeats kept. */
    public static List<Integer> substitutedStringtoUidList(SubstitutionString s) {
        return new ArrayList<>(s.dids);
    }
}
