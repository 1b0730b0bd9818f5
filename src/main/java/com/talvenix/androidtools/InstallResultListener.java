package com.talvenix.androidtools;

/**
 * Receives the status of package installer sessions: success, failure, or the
 * install prompt being closed.
 */
public interface InstallResultListener {
    void OnInstallPromptClosed(int sessionId);

    void OnInstallSuccess(int sessionId);

    void OnInstallFailure(int sessionId, int statusCode, String message);
}
