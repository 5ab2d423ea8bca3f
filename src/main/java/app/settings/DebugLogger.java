/*
 * Formats debug log lines under a fixed tag with an empty prefix, prepending the current thread id
 * and the class.method of the caller.
 */
package app.settings;

import java.util.Locale;

class DebugLogger extends ProviderContext {

    public DebugLogger(boolean enabled) {
        super(enabled);
    }

    @Override
    protected String getPrefix() {
        return "";
    }

    @Override
    protected String getTag() {
        return "AppMetricaDebug";
    }

    @Override
    protected String formatMessage(final String message,
                                   final Object[] args) {
        String formatted = message;
        if (args != null && args.length != 0) {
            // Only formats when arguments are given, so a message containing a literal % with no
            // arguments passes through unchanged.
            formatted = String.format(Locale.US, message, args);
        }
        final StackTraceElement[] stackTrace = new Throwable()
                .fillInStackTrace()
                .getStackTrace();
        int stackIndex;
        // Skips the first five frames outright, then any frame whose class is in
        // ProviderGroup.CLASS_NAMES; if every frame is skipped the signature stays <unknown>.
        for (stackIndex = 5; stackIndex < stackTrace.length; stackIndex++) {
            if (!ProviderGroup.CLASS_NAMES.contains(stackTrace[stackIndex].getClassName())) {
                break;
            }
        }
        String signature = "<unknown>";
        if (stackIndex < stackTrace.length) {
            final String className = stackTrace[stackIndex].getClassName();
            final String shortClassName = className.substring(className.lastIndexOf('.') + 1);
            // For class "com.x.Outer$Inner" and method "run" this yields "Inner.run", so a line
            // reads "[12] Inner.run: text".
            signature = shortClassName.substring(shortClassName.lastIndexOf('$') + 1) + "." + stackTrace[stackIndex].getMethodName();
        }
        formatted = String.format(Locale.US, "[%d] %s: %s", Thread.currentThread().getId(), signature, formatted);
        return formatted;
    }
}
