// Stand-in for the RxJava download library's progress entity: bytes downloaded out of the total.
package zlc.season.rxdownload2.entity;

import java.text.NumberFormat;

public class DownloadStatus {
    private final long mDownloadSize;
    private final long mTotalSize;

    public DownloadStatus(long downloadSize, long totalSize) {
        mDownloadSize = downloadSize;
        mTotalSize = totalSize;
    }

    public long getDownloadSize() {
        return mDownloadSize;
    }

    public long getTotalSize() {
        return mTotalSize;
    }

    // e.g. "42.50%"; "0.00%" while the total is unknown.
    public String getPercent() {
        NumberFormat format = NumberFormat.getPercentInstance();
        format.setMinimumFractionDigits(2);
        format.setMaximumFractionDigits(2);
        return format.format(mTotalSize > 0 ? (double) mDownloadSize / mTotalSize : 0);
    }
}
