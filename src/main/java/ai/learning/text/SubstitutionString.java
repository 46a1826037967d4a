package ai.learning.text;

import java.util.List;

/** One phrase after substitution: the phrase and the dids of the dictionary words found in it. */
public class SubstitutionString {

    public final String phrase;
    /** Dids of the words found, in the order they stand in the phrase. */
    public final List<Integer> dids;

    public SubstitutionString(String phrase, List<Integer> dids) {
        this.phrase = phrase;
        this.dids = dids;
    }
}
