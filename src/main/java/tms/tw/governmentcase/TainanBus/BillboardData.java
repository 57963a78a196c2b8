package tms.tw.governmentcase.TainanBus;

/**
 * One news entry as parsed from the billboard reply; the values are fixed at construction.
 */
public class BillboardData {
    private final int id;
    private final String title;
    private final String url;
    private final String time;
    /**
     * Nonzero marks a pinned entry.
     */
    private final int topOrder;

    public BillboardData(int id, String title, String url, String time, int topOrder) {
        this.id = id;
        this.title = title;
        this.url = url;
        this.time = time;
        this.topOrder = topOrder;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getTime() {
        return time;
    }

    public int getTopOrder() {
        return topOrder;
    }
}
