package ai.learning;

/** Global settings of the learning code. */
public class AiGlobalLrn {

    /** Debug level: 0 prints nothing; higher values turn on more debug output. */
    public static int _DEBUG_LEVEL = 0;
}
