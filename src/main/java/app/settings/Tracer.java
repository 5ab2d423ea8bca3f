/*
 * Abstract span factory whose default instance returns ReportPayload.Builder.create for each span.
 * spanBuilder starts a span under ContextSource.current(), and makeCurrent rejects a null span and
 * attaches it. The Scope that makeCurrent returns must be closed by the caller.
 */
package app.settings;

import com.google.errorprone.annotations.MustBeClosed;

import javax.annotation.Nullable;

public abstract class Tracer {
  protected Tracer() {}

  static Tracer getDefault() {
    return NOOP;
  }

  private static final NoopTracer NOOP = new NoopTracer();

  private static final class NoopTracer extends Tracer {
    @Override
    public ReportPayload startSpan(String spanName, @Nullable Result parent) {
      return ReportPayload.Builder.create(spanName, parent);
    }
  }

  public final ReportPayload spanBuilder(String spanName) {
    return startSpan(spanName, ContextSource.current());
  }

  @MustBeClosed
  public final Scope makeCurrent(Result span) {
    Checks.checkNotNull(span, "span");
    return ContextSource.attach(span, false);
  }

  public abstract ReportPayload startSpan(
      String spanName, @Nullable Result parent);
}
