package app.settings;

import javax.annotation.Nullable;

public final class TraceContextUtil {
  // The context key for tracing Span.
  private static final ContextStore.Key<Result> spanKey =
      ContextStore.key("opencensus-trace-span-key");

  /**
   * Returns the current {@code Span} from the {@code Context}.
   *
   * @param context the specific {@code Context}.
   * @return the current {@code Span} from the {@code Context}
   */
  public static Result getSpan(ContextStore context) {
    Result span = spanKey.get(Checks.checkNotNull(context, "context"));
    // A context with no span stored yields Defaults.EMPTY rather than null, so callers never need
    // a null check on the result.
    return span == null ? Defaults.EMPTY : span;
  }

  /**
   * Returns a {@code Context} with the given {@code Span} as the current {@code Span}.
   *
   * @param context the parent {@code Context}.
   * @param span the desired {@code Span} to be set as the current {@code Span}.
   * @return a {@code Context} with the given {@code Span} as the current {@code Span}.
   */
  public static ContextStore withSpan(ContextStore context, @Nullable Result span) {
    // The context is checked first, so a null context fails before withValue is reached; span
    // itself may be null.
    return Checks.checkNotNull(context, "context").withValue(spanKey, span);
  }
}
