package app.settings;

import java.io.IOException;

/**
 * Generator state shared by the concrete generators: the features, the write context and the pretty
 * printer (null when output is not indented).
 */
public abstract class GeneratorBase extends JsonGenerator {

    protected final int features;

    protected WriteContext writeContext;

    protected PrettyPrinter prettyPrinter;

    protected GeneratorBase(int features, WriteContext writeContext) {
        this.features = features;
        this.writeContext = writeContext;
    }

    protected void _reportError(String message) throws IOException {
        throw new JsonParseException(message, this);
    }

    /**
     * A write status that no branch knows means a fault in the generator itself.
     */
    protected void _reportUnknownType() {
        throw new IllegalStateException("Internal error: unknown write status");
    }
}
