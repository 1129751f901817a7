/*
 * Checks whether a host answers by running the system ping binary once and waiting for the process
 * to finish, treating a zero exit code as success.
 */
package com.lantaro.core.utils.network;

import java.io.IOException;

import timber.log.Timber;

public class Ping {

    /**
     * Check for internet access
     *
     * @param ipAddress The ip address to ping
     * @return true if the ping was sucessful
     */
    public static boolean ping(String ipAddress) {
        boolean success = false;
        Timber.d("ping %s", ipAddress);
        Runtime runtime = Runtime.getRuntime();

        try {
            long startTime = System.currentTimeMillis();
            // A single echo request is sent, and waitFor blocks the calling thread until the
            // process exits.
            Process ipAddrProcess = runtime.exec(String.format("/system/bin/ping -c 1 %s", ipAddress));
            int exitValue = ipAddrProcess.waitFor();
            Timber.d("ping finished res=%s in %dms", exitValue, (System.currentTimeMillis() - startTime));

            if (exitValue == 0) {
                success = true;
            }

        } catch (InterruptedException ignore) {
            // A failed start or an interrupted wait leaves success false, so the host is reported
            // as unreachable.
            Timber.e(ignore, "Exception when ping %s", ipAddress);
        } catch (IOException e) {
            Timber.e(e, "Exception when ping %s", ipAddress);
        }

        return success;
    }
}
