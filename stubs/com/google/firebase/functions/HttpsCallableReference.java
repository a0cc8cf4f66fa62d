// Stand-in for Firebase Cloud Functions' HttpsCallableReference (not served here).
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Map;

public class HttpsCallableReference {

    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    /** Runs the function at once; the task fails for an unknown name or a refused call. */
    public Task<HttpsCallableResult> call(Object data) {
        TaskCompletionSource<HttpsCallableResult> result = new TaskCompletionSource<>();
        try {
            result.setResult(new HttpsCallableResult(Backend.call(name, (Map<String, Object>) data)));
        } catch (Exception e) {
            result.setException(e);
        }
        return result.getTask();
    }
}
