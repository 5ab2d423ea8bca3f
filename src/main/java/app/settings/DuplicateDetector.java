package app.settings;

import java.util.HashSet;

/**
 * Helper that detects names that were already seen.
 */
public class DuplicateDetector
{
    /**
     * Keeps the first two names in fields and builds a HashSet only when a third distinct name
     * arrives, so short name lists allocate no set.
     */
    protected final Object _source;

    protected String firstName;

    protected String secondName;

    /**
     * Lazily-constructed Set of names that have been seen; only
     * created when there are more than 2 distinct names encountered.
     */
    protected HashSet<String> seen;
    
    private DuplicateDetector(Object src) { _source = src; }

    public static DuplicateDetector of(SourceWriter sourceWriter) {
        return new DuplicateDetector(sourceWriter);
    }

    public static DuplicateDetector of(SourceReader sourceParser) {
        return new DuplicateDetector(sourceParser);
    }
    
    /**
     * The copy keeps the same source but starts with no names seen.
     */
    public DuplicateDetector copy() { return new DuplicateDetector(_source); }

    /**
     * @return Source reference that calling code has registered
     */
    public Object getSource() { return _source; }

    /**
     * Returns true when this name was already passed in since creation or the last reset. The
     * first call always returns false. name must be non-null once a name is recorded.
     */
    public boolean isDuplicate(String name) throws ParsingException
    {
        if (firstName == null) {
            firstName = name;
            return false;
        }

        if (name.equals(firstName)) {
            return true;
        }
        
        if (secondName == null) {
            secondName = name;
            return false;
        }
        if (name.equals(secondName)) {
            return true;
        }

        // The set is seeded with both field names so they keep counting as seen.
        if (seen == null) {
            seen = new HashSet<String>(16);
            seen.add(firstName);
            seen.add(secondName);
        }
        return !seen.add(name);
    }

    public void reset() {
        firstName = secondName = null;
        seen = null;
    }
}
