package com.lantaro.core.utils;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class IOUtil {

    public static class OpenUriException extends Exception {
        public OpenUriException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * A file name made from the uri's hash.
     */
    @NonNull
    public static String getCacheFilenameForUri(@NonNull Uri uri) {
        return "uri_" + Integer.toHexString(uri.toString().hashCode());
    }

    /**
     * Opens content, file and android.resource uris through the content resolver and http(s) uris
     * over the network.
     *
     * @param reqContentTypeSubstring for http(s), a text the response's content type must hold,
     *                                or null to take any.
     */
    @NonNull
    public static InputStream openUri(@NonNull Context context, @NonNull Uri uri,
                                      @Nullable String reqContentTypeSubstring) throws OpenUriException {
        String scheme = uri.getScheme();
        try {
            if ("http".equals(scheme) || "https".equals(scheme)) {
                HttpURLConnection conn = (HttpURLConnection) new URL(uri.toString()).openConnection();
                int code = conn.getResponseCode();
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code);
                }
                String type = conn.getContentType();
                if (reqContentTypeSubstring != null
                        && (type == null || !type.contains(reqContentTypeSubstring))) {
                    throw new IOException("Content type " + type);
                }
                return conn.getInputStream();
            }
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                throw new IOException("Nothing at " + uri);
            }
            return in;
        } catch (IOException | SecurityException e) {
            throw new OpenUriException("Can't open " + uri, e);
        }
    }

    /**
     * Copies the stream into the file and closes the stream.
     */
    public static void readFullyWriteToFile(@NonNull InputStream in, @NonNull File file) throws IOException {
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }
}
