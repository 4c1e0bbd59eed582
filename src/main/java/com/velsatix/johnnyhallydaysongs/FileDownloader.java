/*
 * Downloads one URI per request to a local path on the IntentService worker thread and reports
 * through broadcasts ending in DOWNLOADING, DOWNLOADED or ERROR, each carrying FROM_URI. HTTP
 * error codes and content types listed as unacceptable are turned into IOExceptions. That way
 * every failure takes one path: the partial file is deleted and ERROR carries the exception text.
 * On success, the request's AUTOPLAY flag is passed through unchanged.
 */
package com.velsatix.johnnyhallydaysongs;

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

public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.velsatix.johnnyhallydaysongs.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.velsatix.johnnyhallydaysongs.extra.TO_PATH");
        Intent downloading = broadcastIntent("DOWNLOADING", fromUri);
        downloading.putExtra("com.velsatix.johnnyhallydaysongs.extra.TO_PATH", toPath);
        sendBroadcast(downloading);
        File file = new File(toPath);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.velsatix.johnnyhallydaysongs.extra.ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // Codes of 400 and above, such as 404, count as failures. The message includes the
            // URI, so listeners can match the error to the request.
            if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + " for " + fromUri);
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.velsatix.johnnyhallydaysongs.extra.UNACCEPTABLE_MIME_TYPES");
            // Compares only the media type, lowercased and stripped of parameters: "text/html;
            // charset=utf-8" becomes "text/html". With no list or no content type, the body is
            // accepted.
            if (contentType != null && unacceptable != null && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + contentType + " for " + fromUri);
            }
            // Copies in 8 KiB chunks. Try-with-resources closes both streams before DOWNLOADED is
            // sent, so the file is complete when listeners read it.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                }
            }
            Intent downloaded = broadcastIntent("DOWNLOADED", fromUri);
            downloaded.putExtra("com.velsatix.johnnyhallydaysongs.extra.TO_PATH", toPath);
            downloaded.putExtra("com.velsatix.johnnyhallydaysongs.extra.AUTOPLAY", intent.getBooleanExtra("com.velsatix.johnnyhallydaysongs.extra.AUTOPLAY", false));
            sendBroadcast(downloaded);
        } catch (IOException e) {
            // Removes whatever was written, so a failed download leaves no file at the target
            // path.
            file.delete();
            Intent error = broadcastIntent("ERROR", fromUri);
            error.putExtra("com.velsatix.johnnyhallydaysongs.extra.ERROR_MESSAGE", e.toString());
            sendBroadcast(error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static Intent broadcastIntent(String name, String fromUri) {
        Intent intent = new Intent();
        intent.setAction("com.velsatix.johnnyhallydaysongs.FileDownloader.broadcast." + name);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.velsatix.johnnyhallydaysongs.extra.FROM_URI", fromUri);
        return intent;
    }
}
