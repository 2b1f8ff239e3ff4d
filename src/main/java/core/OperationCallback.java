/*
 * Single-method callback taking an operation string, usable as a lambda.
 */
package core;

public interface OperationCallback {
    void invoke(String operation);
}
