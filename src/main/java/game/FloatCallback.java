package game;

/**
 * Accepts a single float value and returns nothing.
 */
public interface FloatCallback {
    /**
     * The only abstract method, so a lambda or method reference can implement it.
     */
    void accept(float value);
}
