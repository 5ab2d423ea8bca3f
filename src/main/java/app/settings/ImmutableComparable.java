/*
 * Empty abstract base, marked @Immutable, whose subclasses are compared with each other.
 */
package app.settings;

import javax.annotation.concurrent.Immutable;

@Immutable
public abstract class ImmutableComparable implements Comparable<ImmutableComparable> {
}
