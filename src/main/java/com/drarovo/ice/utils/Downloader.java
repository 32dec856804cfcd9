/*
 * Copies an HTTP response body into a local file in 4096-byte chunks, blocking the calling thread
 * until the whole body is written.
 */
package com.drarovo.ice.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Downloader {

    /**
     * Writes the body fetched from fileUrl into file. Runs on the caller's thread.
     */
    public static void downloadFile(String fileUrl, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fileUrl).openConnection();
        // For an error status, getInputStream throws an IOException before the output file is
        // opened, so no file is created then.
        InputStream in = connection.getInputStream();
        FileOutputStream out = new FileOutputStream(file);
        byte[] buffer = new byte[4096];
        int len;
        // read returns -1 at the end of the stream; the test also stops on 0, which a blocking
        // read with a non-empty buffer does not return.
        while ((len = in.read(buffer)) > 0) {
            out.write(buffer, 0, len);
        }
        out.close();
        in.close();
        connection.disconnect();
    }
}
