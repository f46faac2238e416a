/*
 * A single callback that carries the outcome of an ads consent check or dialog as one boolean.
 */
package consent;

public interface ConsentCallback {
    void onResult(boolean result);
}
