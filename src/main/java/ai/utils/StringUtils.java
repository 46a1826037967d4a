package ai.utils;

import java.util.ArrayList;
import java.util.List;

/** String helpers. */
public class StringUtils {

    /**
     * Cuts a text into short phrases at punctuation and line breaks. Phrases are trimmed, and
     * empty ones are dropped.
     */
    public static List<String> toShortPhrase(String text) {
        List<String> result = new ArrayList<>();
        for (String phrase : text.split("[\\p{P}\\r\\n]+")) {
            phrase = phrase.trim();
            if (!phrase.isEmpty()) {
                result.add(phrase);
            }
        }
        return result;
    }
}
