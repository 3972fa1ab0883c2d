/*
 * Queues item audio files with the Android DownloadManager, polls their progress on a background
 * thread and, when the system broadcasts completion, hands the finished file to Library.save or
 * marks the item as failed. The constructor stores itself in a static instance, and the static
 * download and cancel methods route through it. The set current holds the IDs still in flight; the
 * polling thread, the broadcast receiver, enqueue and cancel all share it, and every access locks
 * on it. Item.getByDownloadID links each system download ID back to its Item.
 */
package uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.widget.Toast;

import java.util.TreeSet;

import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.Sublime;

public class Downloader {
    static Downloader instance;
    static long nextID = 1;
    /**
     * Assigned on each enqueue in download(String, String); progress polling, the receiver and
     * cancel all read it, so they rely on a download having been started through this instance.
     */
    private DownloadManager dm;
    private long enqueue;

    /**
     * Keeps a second polling thread from starting; startProgress sets it true, and only the thread
     * itself resets it to false, when it finds current empty.
     */
    boolean progressRunning = false;
    TreeSet<Long> current = new TreeSet<>();

    Activity activity;

    public Downloader(Activity activity) {
        this.activity = activity;
        instance = this;
    }

    /**
     * Reads one download's bytes so far and its total size, and stores the truncated percentage on
     * its Item if one is registered for that ID. For example, 3,500,000 of 7,000,000 bytes gives
     * 50.0 and so 50. Any failure, such as a missing row, is only logged, and polling moves on.
     */
    private void progress(long downloadID) {
        try {
            DownloadManager.Query q = new DownloadManager.Query();
            q.setFilterById(downloadID);
            Cursor cursor = dm.query(q);
            cursor.moveToFirst();
            int bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            int bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            MLog.info(downloadID+" "+bytes_downloaded+" "+bytes_total);
            double dl_progress = bytes_downloaded*100.0 / bytes_total;
            Item item = Item.getByDownloadID(downloadID);
            if (item != null)
                item.setPercentDownloaded((int) dl_progress);
            cursor.close();
        } catch (Exception e) {
            MLog.error("Exception finding progress", e);
        }
    }

    // continually report progress until downloading finished.
    public void startProgress() {
        MLog.info("Start progress called " + progressRunning);
        if (progressRunning) return;
        progressRunning = true;
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                // Each round takes a snapshot of the IDs under the lock and then polls outside it,
                // so enqueue and the receiver are not blocked during queries; the 200 ms sleep
                // gives about five rounds a second.
                while(true) {
                    TreeSet<Long> c = null;
                    synchronized(current) {
                        // The thread ends as soon as no ID is in flight; the next enqueue calls
                        // startProgress again, which starts a fresh thread.
                        if(current.size()==0) {
                            MLog.info("No more downloads.");
                            progressRunning = false;
                            return;
                        }
                        c = (TreeSet<Long>) current.clone();
                    }
                    for (long downloadID : c) {
                        progress(downloadID);
                    }
                    try {
                        Thread.sleep(200);
                    } catch (Exception e) {
                        MLog.info("Exception sleeping.");
                    }
                }

            }

        });
        thread.start();
    }

    /**
     * The caller must register the returned receiver for DownloadManager broadcasts. On completion
     * it drops the ID from current so polling stops, then reads the row's status to decide between
     * saving the file and marking an error.
     */
    public BroadcastReceiver createReceiver() {
        BroadcastReceiver receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                //check if the broadcast message is for our Enqueued download
                String action = intent.getAction();
                switch (action) {
                    case DownloadManager.ACTION_DOWNLOAD_COMPLETE:
                        long downloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                        synchronized(current) {
                            current.remove(downloadID);
                        }

                        Item item = Item.getByDownloadID(downloadID);
                        if (item == null) {
                            MLog.error("Could not find item for " + downloadID);
                            break;
                        }

                        DownloadManager.Query query = new DownloadManager.Query();
                        query.setFilterById(downloadID);
                        Cursor c = dm.query(query);
                        // If the row is already gone, for example after cancel removed it, nothing
                        // happens to the item.
                        if (c.moveToFirst()) {
                            int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                            int status = c.getInt(columnIndex);
                            if (DownloadManager.STATUS_SUCCESSFUL == status) {
                                String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                                MLog.info("Downloaded " + item + " to " + uriString);

                                try {
                                    MLog.info("Copying downloaded file.");

                                    // Library.save receives the system's descriptor for the
                                    // downloaded file, and the system copy is removed only after
                                    // save returns without throwing, so a failed save leaves the
                                    // download in place.
                                    ParcelFileDescriptor desc = dm.openDownloadedFile(downloadID);

                                    Library.save(item, desc);

                                    dm.remove(downloadID);
                                } catch (Exception e) {
                                    MLog.error("Error moving file", e);
                                }
                            }
                            else {
                                // unsuccessful.
                                synchronized(current) {
                                    current.remove(downloadID);
                                }
                                MLog.error("Download status is " + status + " for " + item);
                                // errorDownload moves the item to ERROR, which shows a toast and
                                // then drops back to EMPTY so the user can retry.
                                item.errorDownload();
                            }
                        }
                        c.close();
                        break;
                    default:
                        MLog.info("Downloader says " + action);
                        break;
                }
            }

        };

        return receiver;
    }

    /**
     * Builds the URL from Library.path plus the item's uriPath and always ends it in .ogg; for
     * example, uriPath "calm" becomes Library.path + "calm.ogg". Any ID other than -1 is
     * registered on the item so progress and completion can find it. A -1 is returned without
     * registering, and the toast is also skipped.
     */
    public static long download(Item item, boolean doToast) throws Exception {
        String path = Library.path + item.uriPath;
        if (!path.endsWith(".ogg")) path = path + ".ogg";
        long ret = instance.download(path, item.toString());
        if (ret == -1) {
            ret = -1;
        }
        else {
            if (doToast)
                Toast.makeText( Sublime.appContext, "Downloading " + item, Toast.LENGTH_LONG).show();

            item.setDownloadID(ret);
        }

        return ret;
    }

    /**
     * Removes the system download and its in-flight entry, then resets the item to zero percent
     * and EMPTY. If removal throws, the exception is only logged and the item keeps its previous
     * state.
     */
    public static void cancel(Item item) {
        try {
            instance.dm.remove(item.getDownloadID());
            synchronized (instance.current) {
                instance.current.remove(item.getDownloadID());
            }
            item.setPercentDownloaded(0);
            item.setDownloadState(Item.EMPTY);
        } catch (Exception e) {
            MLog.error("Exception cancelling download for " + item, e);
        }
    }

    /**
     * Fetches the DownloadManager and enqueues a request hidden from the system downloads list.
     * For a positive ID it adds the ID to current and makes sure the polling thread runs. Errors
     * are logged and rethrown, so Item.download can mark the item as failed.
     */
    private long download(String url, String title) throws Exception {
        MLog.info("Downloading " + url + " with title " + title);
        try {
            dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(
                    Uri.parse(url));
            request.setVisibleInDownloadsUi(false);
            if (title != null)
                request.setTitle(title);
            MLog.info("Enqueueing " + url);
            long downloadID = dm.enqueue(request);

            if (downloadID > 0) {
                synchronized (current) {
                    current.add(downloadID);
                }
                startProgress();
            }

            return downloadID;
        } catch (Exception e) {
            MLog.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Opens the system downloads screen through the stored activity.
     */
    public void showDownloads() {
        Intent i = new Intent();
        i.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
        activity.startActivity(i);
    }



}
