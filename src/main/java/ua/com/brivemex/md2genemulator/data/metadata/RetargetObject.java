package ua.com.brivemex.md2genemulator.data.metadata;

/**
 * The retargeting resource: the page to show before the app goes on.
 */
public class RetargetObject {
    private String url;

    public String getUrl() {
        return url == null ? "" : url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
