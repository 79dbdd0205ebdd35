/*
 * Callback pair for async calls: onSuccess receives the typed result, onError a message.
 */
package com.eldevex.envy.data;

public interface HttpResponse<T> {

    void onSuccess(T result);

    void onError(String errorMessage);
}
