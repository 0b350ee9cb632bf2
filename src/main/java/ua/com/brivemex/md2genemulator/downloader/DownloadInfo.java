/*
 * Carries one download's URL, target file path and progress value; update overwrites those three
 * fields with another instance's values, so a held object can be refreshed in place without
 * replacing references to it.
 */
package ua.com.brivemex.md2genemulator.downloader;

public class DownloadInfo {
    private int totalBytes;
    private String url;
    private String filePath;
    private int progress;

    public String getUrl() {
        return url;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getProgress() {
        return progress;
    }

    public DownloadInfo(String url, String filePath, int progress) {
        this.url = url;
        this.filePath = filePath;
        this.progress = progress;
    }

    public void update(DownloadInfo downloadInfo) {
        this.url = downloadInfo.getUrl();
        this.filePath = downloadInfo.getFilePath();
        this.progress = downloadInfo.getProgress();
    }
}
