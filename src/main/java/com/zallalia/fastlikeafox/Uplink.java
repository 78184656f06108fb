package com.zallalia.fastlikeafox;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Optional single instance. isActive is false and getInstance returns null until a subclass sets
 * sInstance.
 */
public abstract class Uplink {

    protected static Uplink sInstance;

    public static Uplink getInstance() {
        return sInstance;
    }

    public static boolean isActive() {
        return sInstance != null;
    }

    /**
     * Registers a tweakable value that can be edited
     */
    public void registerCustomTweakable(String name, String value) {
        registerCustomTweakable(name, value, "");
    }

    public abstract void registerCustomTweakable(String name, String description, String group);

    public abstract void setCustomTweakable(String name, String value);

    /**
     * Marks fields as tweakable; kept at runtime.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Tweakable {
        /**
         * Both bounds default to 0 when an annotated field gives no range.
         */
        float min() default 0; // The minimum value
        float max() default 0; // The maximum value
    }

}
