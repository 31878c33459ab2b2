/*
 * Reports a session check's outcome: success, or failure with a message.
 */
package app.security;

public interface SessionCallback {
    void onSuccess();
    void onFailure(String message);
}
