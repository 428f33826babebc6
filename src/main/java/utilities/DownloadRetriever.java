/*
 * Downloads a URL through the system DownloadManager and then copies the result into the app's
 * internal files folder. downloadContent deletes any old file at the internal destination and
 * enqueues the request into the external files folder under a unique name, with the internal path
 * carried in the request description. reportProgress then polls that download's row once a second
 * on the caller's Looper. On success it copies the bytes to the stored path, calls the callback
 * and removes the download from the manager; on failure it logs and stops polling, and the
 * callback is not called.
 */
package utilities;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.UUID;

public class DownloadRetriever {

    final String TAG = "DownloadRetriever";
    private final Context mContext;
    /**
     * The manager is static and shared by all instances. Each poll carries the id of its own
     * download, so downloads running at once do not mix.
     */
    private static DownloadManager mDownloadManager;
    private final DownloadRetriever mInstance = null;
    public DownloadCallbacks onContentDownloaded;



    /**
     * Each new instance replaces the shared static manager with one from its own context.
     */
    public DownloadRetriever(Context pContext)
    {
        mContext = pContext;
        mDownloadManager = (DownloadManager)pContext.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Must be called on a thread with a Looper, such as the main thread, because polling uses new
     * Handler(). The file name is relative to the internal files folder.
     */
    public void downloadContent(String url, String destinationFileName, final DownloadCallbacks pOnContentDownloaded)
    {
        //Handle existing file
        final String destination = mContext.getFilesDir() + "/" + destinationFileName;
        File existingFile = new File(destination);
        if(existingFile.exists())
            existingFile.delete();

        final long downloadId = enqueToDownloadManager(url, destination);

        reportProgress(downloadId, pOnContentDownloaded);
    }

    /**
     * Polls one download by id. Paused, pending and running leave finished false, so the method
     * reschedules itself after 1000 ms. A query that returns no row also leaves finished false and
     * polls again.
     */
    private void reportProgress(final long pDownloadId, final DownloadCallbacks pCallbacks)
    {
        boolean finished = false;

        DownloadManager.Query q = new DownloadManager.Query();

        q.setFilterById(pDownloadId);

        Cursor c = mDownloadManager.query(q);

        if(c.moveToFirst()) {
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            String uri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI));
            String bytes = c.getString(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            int reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));

            switch(status)
            {
                case DownloadManager.STATUS_PAUSED:
                case DownloadManager.STATUS_PENDING:
                case DownloadManager.STATUS_RUNNING:
                    break;

                case DownloadManager.STATUS_FAILED:
                {
                    // The description holds the internal destination path set in
                    // enqueToDownloadManager, so this logs which file failed.
                    String destination = c.getString(c.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));
                    Log.d(TAG, destination);
                    finished = true;
                    break;
                }
                case DownloadManager.STATUS_SUCCESSFUL:
                {
                    try
                    {
                        String destination = c.getString(c.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));
                        // Reads the manager's copy and writes it to the internal path kept in the
                        // description. Both streams close through try-with-resources, and the
                        // AutoCloseInputStream also closes the descriptor.
                        ParcelFileDescriptor descriptor = mDownloadManager.openDownloadedFile(pDownloadId);
                        try (FileInputStream inputStream = new ParcelFileDescriptor.AutoCloseInputStream(descriptor);
                             FileOutputStream outputStream = new FileOutputStream(destination))
                        {
                            byte[] buf = new byte[1024];
                            int len;
                            while((len=inputStream.read(buf)) != -1) {
                                outputStream.write(buf, 0, len);
                            }
                        }

                        // The callback runs only after the copy ends without an exception. An
                        // exception skips it, but the download is still removed and polling stops.
                        if(pCallbacks != null)
                        {
                            pCallbacks.onDownloadFinished(destination);
                        }

                    } catch(Exception ex)
                    {
                        ex.printStackTrace();
                    }

                    // Removing the entry also deletes the manager's external copy, so only the
                    // internal file remains.
                    mDownloadManager.remove(pDownloadId);
                    finished = true;
                    break;
                }
            }


        }

        c.close();

        if(finished == false)
        {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    reportProgress(pDownloadId, pCallbacks);
                }
            }, 1000);
        }
    }

    /**
     * Sets up the request and returns the id that reportProgress uses to find its row.
     */
    private long enqueToDownloadManager(String url, String destination)
    {

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDescription(destination);
        // Makes sure the external files folder exists before the manager writes into it.
        File outputFile = new File(mContext.getExternalFilesDir(null).getAbsoluteFile().toString());
        if(!outputFile.exists())
            outputFile.mkdirs();

        // Appends a random UUID to the file name. For example, "data.json" becomes "data.json"
        // followed by 36 UUID characters, so downloads with the same name do not overwrite each
        // other in the external folder.
        String filename = destination.substring(destination.lastIndexOf("/") + 1) + UUID.randomUUID().toString();

        request.setDestinationInExternalFilesDir(mContext, null, "/" + filename);
        // The system notification is hidden; progress is only seen by polling.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        request.setVisibleInDownloadsUi(true);
        request.setTitle(filename);

        return mDownloadManager.enqueue(request);
    }

    public interface DownloadCallbacks
    {
        void onDownloadFinished(String pFilePath);
    }

}
