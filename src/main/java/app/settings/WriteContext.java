package app.settings;

/**
 * Where the generator is in the output: at the root, in an array or in an object.
 */
public interface WriteContext {

    boolean inArray();

    boolean inObject();

    String getPathDescription();
}
