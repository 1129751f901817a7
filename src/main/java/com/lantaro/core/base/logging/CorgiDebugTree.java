/*
 * Buffers Timber log lines in memory and appends them to a file from a background loop. log
 * formats each entry as the current date, priority, a slash, the tag, a separator and the message,
 * and appends it under a lock on the shared StringBuilder. The run loop of the thread field calls
 * writeToFile and then sleeps ten seconds, without end. writeToFile takes a snapshot of the buffer
 * under the same lock, appends the snapshot to the file, and then removes only the prefix it
 * wrote, so entries logged in the meantime survive.
 */
package com.lantaro.core.base.logging;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import timber.log.Timber;

public class CorgiDebugTree extends Timber.DebugTree {

    boolean isStarted = false;
    File file = null;
    StringBuilder stringBuilder = new StringBuilder();
    private int MAX_LENGTH = 10000;

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        synchronized (stringBuilder) {
            stringBuilder.append(new Date())
                    .append(priority)
                    .append("/")
                    .append(tag)
                    .append("  -  ")
                    .append(message)
                    .append("\n");
        }

        if(!isStarted) {
        }
    }

    Thread thread = new Thread() {

        @Override
        public void run() {
            android.os.Process.setThreadPriority(9);
            while (true) {
                writeToFile();
                try {
                    // An interrupt is only printed, and the loop keeps running.
                    sleep(10000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private void writeToFile() {
        int length = 0;
        try {
            Log.d("writeToFile", "read = " + stringBuilder);
            if(stringBuilder.toString().length() == 0) {
                Log.d("writeToFile", "nothing to write");
                return;
            }
            if(file != null) {
                if (!file.exists()) {
                    file.createNewFile();
                }
                OutputStream ostream = new FileOutputStream(file, true);
                String snapshot;
                synchronized (stringBuilder) {
                    snapshot = stringBuilder.toString();
                    // Length is read under the same lock as the snapshot, so the later delete
                    // removes exactly what was written. For example, with 300 characters in the
                    // snapshot and 20 appended during the write, delete(0, 300) leaves those 20.
                    length = stringBuilder.length();
                }
                InputStream inputStream = new ByteArrayInputStream(snapshot.getBytes("UTF-8"));
                byte[] buffer = new byte[1024];
                int read = 0;
                // Copies in 1024-byte chunks until read returns -1 at end of stream, so 2500 bytes
                // are read as 1024, 1024 and 452.
                do {
                    try {
                        read = inputStream.read(buffer, 0, buffer.length);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Log.d("writeToFile", "read = " + read);
                    if (read > 0) {
                        ostream.write(buffer, 0, read);
                    }
                } while (read > 0);

                if (ostream != null) {
                    ostream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
                // Drop everything that has just been written
                synchronized (stringBuilder) {
                    stringBuilder.delete(0, length);
                }
            } else {
                // With no file set, nothing is written, and the buffer is trimmed only once it
                // holds more than MAX_LENGTH characters.
                length = stringBuilder.length();
                if(length > MAX_LENGTH) {
                    stringBuilder.delete(0, length-1);
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.d("writeToFile", "finished");
    }
}
