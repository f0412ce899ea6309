/*
 * Stand-in for Fabric's initialization callback (the crash-report and analytics service is not here).
 */
package io.fabric.sdk.android;

public interface InitializationCallback<T> {

    void success(T result);

    void failure(Exception e);
}
