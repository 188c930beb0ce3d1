package com.renrorex.datamine.ide.config;

public class ServerConfig {
    private String url;
    private String title;

    /**
     * Both shorter constructors chain to the three-argument one, so url and title are null when
     * omitted.
     */
    public ServerConfig() {
        this(null);
    }

    public ServerConfig(String url) {
        this(url, null);
    }

    public ServerConfig(String url, String title) {
        this.setUrl(url);
        this.setTitle(title);
    }

    /**
     * @return the url
     */
    public String getUrl() {
        return url;
    }

    /**
     * @param url the url to set
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @param title the title to set
     */
    public void setTitle(String title) {
        this.title = title;
    }
}
