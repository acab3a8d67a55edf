/*
 * Reads a pending app install back from intent extras and turns it into a request to the system
 * installer. fromIntent is the only way to get an instance, so every field comes from the four
 * extra keys. createIntent then wraps the file in a content URI that the installer may read.
 */
package com.nordenor.android.sdk.install;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * A downloaded app waiting to be installed, carried as extras of an intent to AdClientSynchronizer.
 */
public class InstallAction {
    private static final String EXTRA_FILE = "installFile";
    private static final String EXTRA_TIMESTAMP = "installTimestamp";
    private static final String EXTRA_PACKAGE_NAME = "installPackageName";
    private static final String EXTRA_PACKAGE_VERSION = "installPackageVersion";

    /** The downloaded package file. */
    public final File file;
    /** When the file was downloaded, in milliseconds since the epoch. */
    public final long timestamp;
    public final String packageName;
    /** The versionCode of the downloaded package. */
    public final int packageVersion;

    private InstallAction(File file, long timestamp, String packageName, int packageVersion) {
        this.file = file;
        this.timestamp = timestamp;
        this.packageName = packageName;
        this.packageVersion = packageVersion;
    }

    /**
     * Returns the install action the intent carries, or null when it names no file.
     */
    public static InstallAction fromIntent(Intent intent) {
        // The file path alone decides whether the intent carries an install; a missing timestamp
        // or version reads as 0 and a missing package name stays null.
        String path = intent.getStringExtra(EXTRA_FILE);
        if (path == null) {
            return null;
        }
        return new InstallAction(new File(path), intent.getLongExtra(EXTRA_TIMESTAMP, 0),
                intent.getStringExtra(EXTRA_PACKAGE_NAME), intent.getIntExtra(EXTRA_PACKAGE_VERSION, 0));
    }

    /**
     * An intent asking the system's package installer to install the file. The file is shared
     * through the app's FileProvider, as file:// URIs may not leave the app; the intent starts a
     * new task, as it is started from a service.
     */
    public Intent createIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // getUriForFile throws IllegalArgumentException unless a provider with authority
        // "<package>.fileprovider" is declared and its paths cover the file; e.g. package
        // com.example.app needs com.example.app.fileprovider.
        intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file),
                "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI without the provider being
        // exported.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }
}
