// Stand-in for Firebase Storage: maps gs://bucket/path to http://s3.example/bucket/path (back-end stand-in).
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class StorageReference {
    private final String url;

    StorageReference(String url) {
        this.url = url;
    }

    public Task<Uri> getDownloadUrl() {
        TaskCompletionSource<Uri> source = new TaskCompletionSource<>();
        // Succeeds at once even for absent objects; Firebase fails those.
        if (url != null && url.startsWith("gs://") && url.length() > 5) {
            source.setResult(Uri.parse("http://s3.example/" + url.substring(5)));
        } else {
            source.setException(new IllegalArgumentException("Not a gs:// URL: " + url));
        }
        return source.getTask();
    }
}
