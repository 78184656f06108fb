package game;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Base class for platform-specific event logging; a single shared instance
 * is held in {@code instance}.
 */
public abstract class PlatformService {
    /**
     * Declares a numeric range for a value.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Range {
        /**
         * min and max both default to 0, so a Range with neither set has min == max == 0. Runtime
         * retention keeps it readable through reflection.
         */
        public float min() default 0;

        public float max() default 0;
    }

    protected static PlatformService instance;

    /**
     * Returns null until a subclass sets instance; isAvailable checks this.
     */
    public static PlatformService getInstance() {
        return instance;
    }

    public static boolean isAvailable() {
        return instance != null;
    }

    /**
     * Sends an empty string as the parameter value.
     */
    public void logEvent(String name, String paramName) {
        logEventWithParams(name, paramName, "");
    }

    public abstract void logEventWithParams(String name, String paramName, String paramValue);

    public abstract void setUserProperty(String name, String value);
}
