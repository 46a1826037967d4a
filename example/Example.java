import ai.embedding.EmbeddingsUtil;

import java.util.Arrays;

/** Prints the embedding of a text, then the chunks reranked against it. Usage: Example text chunk... */
public class Example {

    public static void main(String[] args) {
        System.out.println("embeddings: " + EmbeddingsUtil.embeddings(args[0]));
        System.out.println("rerank: " + EmbeddingsUtil.rerank(args[0], Arrays.asList(args).subList(1, args.length)));
    }
}
