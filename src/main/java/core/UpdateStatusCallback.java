/*
 * Callback receiving a session id and a status; usable as a lambda.
 */
package core;

public interface UpdateStatusCallback {
    void invoke(int sessionId, int status);
}
