/*
 * Fetches each enqueued URI on its own thread, updates the request's status and byte counts, keeps
 * the file by id, and posts the completion broadcast to the main looper.
 */
package standin;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Android's download service (Robolectric's DownloadManager only records requests):
 * fetches each enqueued URI in the background, reports bytes so far and total size, marks the
 * request successful or failed, keeps the file for openDownloadedFile and broadcasts
 * ACTION_DOWNLOAD_COMPLETE with the id. Named in robolectric.properties.
 */
@Implements(DownloadManager.class)
public class LessonDownloadService extends ShadowDownloadManager {
    static final Map<Long, File> files = new ConcurrentHashMap<>();

    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        long id = super.enqueue(request);
        files.remove(id);
        new Thread(() -> fetch(id, request)).start();
        return id;
    }

    void fetch(long id, DownloadManager.Request request) {
        ShadowRequest state = Shadow.extract(request);
        state.setStatus(DownloadManager.STATUS_RUNNING);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(state.getUri().toString()).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            state.setTotalSize(connection.getContentLengthLong());
            File file = File.createTempFile("download" + id, ".ogg");
            file.deleteOnExit();
            // Unlike Android's DownloadManager, which writes where the app asked, this replaces
            // the destination with a temp file.
            request.setDestinationUri(Uri.fromFile(file));
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    state.setBytesSoFar(state.getBytesSoFar() + n);
                }
            }
            files.put(id, file);
            state.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        } catch (IOException e) {
            state.setStatus(DownloadManager.STATUS_FAILED);
        }
        Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
        new Handler(Looper.getMainLooper()).post(() -> RuntimeEnvironment.getApplication().sendBroadcast(complete));
    }

    @Implementation
    protected ParcelFileDescriptor openDownloadedFile(long id) throws FileNotFoundException {
        File file = files.get(id);
        if (file == null) throw new FileNotFoundException("No downloaded file for " + id);
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
