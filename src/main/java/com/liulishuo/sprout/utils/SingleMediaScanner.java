/*
 * Asks the media scanner to index one file. The constructor starts connecting, the scan runs once
 * the connection is up, and the connection is closed when the scan completes.
 */
package com.liulishuo.sprout.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

public class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

    private MediaScannerConnection scanner;
    private File mFile;

    public SingleMediaScanner(Context context, File f) {
        mFile = f;
        scanner = new MediaScannerConnection(context, this);
        scanner.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        // A null MIME type makes the scanner infer it from the file extension.
        scanner.scanFile(mFile.getAbsolutePath(), null);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        scanner.disconnect();
    }
}
