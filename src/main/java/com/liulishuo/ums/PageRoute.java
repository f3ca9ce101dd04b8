/*
 * Mutable holder for one page visit: its name, referring page and a time.
 */
package com.liulishuo.ums;

public class PageRoute {
    private long pageTime = 0;

    private String pageName = "";

    private String refPage = "";

    public long getPageTime() {
        return pageTime;
    }

    public void setPageTime(long pageTime) {
        this.pageTime = pageTime;
    }

    public String getPageName() {
        return pageName;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public String getRefPage() {
        return refPage;
    }

    public void setRefPage(String refPage) {
        this.refPage = refPage;
    }

    /**
     * Returns every field to its initial empty or zero value so that the object can be reused for
     * the next page.
     */
    public void reset() {
        pageName = "";
        pageTime = 0;
        refPage = "";
    }
}
