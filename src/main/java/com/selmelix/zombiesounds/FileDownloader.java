/*
 * Downloads one URI to a given path on an IntentService worker thread and reports each stage by
 * broadcast. Each broadcast carries FROM_URI. DOWNLOADING goes out first. Then the run ends in
 * CANCELLED (file present and no OVERWRITE, or an unacceptable MIME type), ERROR (an HTTP status
 * of 400 or more, or any IOException), or DOWNLOADED with TO_PATH and AUTOPLAY. The optional
 * ACCEPT_HEADER extra becomes the request's Accept header.
 */
package com.selmelix.zombiesounds;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads one file in the background and broadcasts how it went
 * 
 * @see AudioCacheService
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.selmelix.zombiesounds.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.selmelix.zombiesounds.extra.TO_PATH");
        String accept = intent.getStringExtra("com.selmelix.zombiesounds.extra.ACCEPT_HEADER");
        boolean autoplay = intent.getBooleanExtra("com.selmelix.zombiesounds.extra.AUTOPLAY", false);
        boolean overwrite = intent.getBooleanExtra("com.selmelix.zombiesounds.extra.OVERWRITE", false);
        ArrayList<String> bad = intent.getStringArrayListExtra("com.selmelix.zombiesounds.extra.UNACCEPTABLE_MIME_TYPES");

        // Sent before any check, so a receiver sees DOWNLOADING even for a run that then ends
        // CANCELLED.
        Intent downloading = broadcast("DOWNLOADING", fromUri);
        downloading.putExtra("com.selmelix.zombiesounds.extra.TO_PATH", toPath);
        sendBroadcast(downloading);
        // keep a file that stands there
        File file = new File(toPath);
        if (!overwrite && file.exists()) {
            sendBroadcast(broadcast("CANCELLED", fromUri));
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request; turning codes of 400 and up into an IOException
            // lets them share the ERROR path below, e.g. "HTTP 404 Not Found".
            int code = connection.getResponseCode();
            if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            // the type without its parameters
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
            // This happens before the output file is opened, so a cancelled type leaves nothing on
            // disk.
            if (bad != null && bad.contains(type)) {
                sendBroadcast(broadcast("CANCELLED", fromUri));
                return;
            }
            InputStream in = connection.getInputStream();
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1;) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                // A failure partway through the copy removes the partial file before the error is
                // passed on, so no half-written file stays at the path.
                file.delete();
                throw e;
            }
        } catch (IOException e) {
            Intent error = broadcast("ERROR", fromUri);
            error.putExtra("com.selmelix.zombiesounds.extra.ERROR_MESSAGE", fromUri + ": " + e);
            sendBroadcast(error);
            return;
        } finally {
            // The finally block also runs on the early CANCELLED return inside the try.
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Reached only after the whole body has been copied without an exception.
        Intent downloaded = broadcast("DOWNLOADED", fromUri);
        downloaded.putExtra("com.selmelix.zombiesounds.extra.TO_PATH", toPath);
        downloaded.putExtra("com.selmelix.zombiesounds.extra.AUTOPLAY", autoplay);
        sendBroadcast(downloaded);
    }

    private static Intent broadcast(String name, String fromUri) {
        Intent intent = new Intent("com.selmelix.zombiesounds.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selmelix.zombiesounds.extra.FROM_URI", fromUri);
        return intent;
    }
}
