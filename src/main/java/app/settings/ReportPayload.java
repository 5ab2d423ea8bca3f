/*
 * Defines a payload that yields a Result and can be toggled, plus a nested implementation whose
 * factory only checks that the name is non-null and whose instances return the shared default
 * result and ignore the enabled flag.
 */
package app.settings;

import javax.annotation.Nullable;

public abstract class ReportPayload {

    public abstract ReportPayload withEnabled(boolean enabled);

    public abstract Result getPayload();

    static final class Builder extends ReportPayload {

        private Builder(String name) {
            Checks.checkNotNull(name, "name");
        }

        static ReportPayload create(String name, @Nullable Result result) {
            return new Builder(name);
        }

        @Override
        public Result getPayload() {
            return Defaults.defaultResult;
        }

        @Override
        public ReportPayload withEnabled(boolean enabled) {
            return this;
        }
    }

}
