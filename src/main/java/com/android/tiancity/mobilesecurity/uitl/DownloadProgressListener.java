/*
 * A callback contract: implementers receive a download size as an int.
 */
package com.android.tiancity.mobilesecurity.uitl;

public interface DownloadProgressListener {
    public void onDownloadSize(int size);
}
