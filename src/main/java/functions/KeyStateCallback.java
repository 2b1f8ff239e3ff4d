/*
 * Callback told when a virtual key goes down (true) or up (false).
 */
package functions;

public interface KeyStateCallback {
    void invoke(int virtualKey, boolean pressed);
}
