package com.elvodex.android;

import android.os.Parcel;
import android.os.Process;

import com.jaredrummler.android.processes.models.AndroidAppProcess;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;

/**
 * App.onCreate finds its process by name through AndroidProcesses, which reads the host's /proc.
 * Under Robolectric this answers with the app's main process for Process.myPid().
 *
 * Robolectric runs every test's App in one JVM, while each real start of the app is a new process;
 * as App asks for its process at its start, the app's singletons are dropped here too.
 */
@Implements(className = "com.jaredrummler.android.processes.AndroidProcesses", isInAndroidSdk = false)
public class ShadowAndroidProcesses {

    @Implementation
    protected static List<AndroidAppProcess> getRunningAppProcesses() {
        Singletons.reset();
        Parcel parcel = Parcel.obtain();
        parcel.writeString(RuntimeEnvironment.getApplication().getPackageName());
        parcel.writeInt(Process.myPid());
        parcel.writeByte((byte) 1);
        parcel.writeInt(Process.myUid());
        parcel.setDataPosition(0);
        AndroidAppProcess process = AndroidAppProcess.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return Collections.singletonList(process);
    }
}
