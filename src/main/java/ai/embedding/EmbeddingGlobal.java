package ai.embedding;

/** Global settings of the embedding code. */
public class EmbeddingGlobal {

    /** Path of the model zip holding the matrix K (entry sv.npy), relative to the working folder. */
    public static String EMBEDDING_WEIGHT = "data/embedding_4.model";
}
