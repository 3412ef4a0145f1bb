/*
 * Gson model for a configuration object whose upper-case URL_ keys each map to one string field
 * with a matching getter. The fields hold the client download address, the data and lite-cache
 * addresses, several about-page links and a monitor JSON address. Every getter returns the raw
 * string as parsed, or null when its key was missing.
 */
package app.network.model;

public class UrlConfig {

    /**
     * Keys are matched exactly, case included, so a response that used lower-case names would
     * leave every field null.
     */
    @com.google.gson.annotations.SerializedName("URL_CLIENT")
    @com.google.gson.annotations.Expose
    private String clientUrl;
@com.google.gson.annotations.SerializedName("URL_DATA")
    @com.google.gson.annotations.Expose
    private String dataUrl;

    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("URL_LITE_CACHE")
    private String liteCacheUrl;
@com.google.gson.annotations.SerializedName("URL_ABOUT_DONATE")
    @com.google.gson.annotations.Expose
    private String aboutDonateUrl;
    @com.google.gson.annotations.SerializedName("URL_ABOUT_SITE")
    @com.google.gson.annotations.Expose
    private String aboutSiteUrl;

@com.google.gson.annotations.SerializedName("URL_ABOUT_DISCORD")
    @com.google.gson.annotations.Expose
    private String aboutDiscordUrl;
    @com.google.gson.annotations.SerializedName("URL_ABOUT_GROUP_VK")
    @com.google.gson.annotations.Expose
    private String aboutGroupVkUrl;

@com.google.gson.annotations.SerializedName("URL_MONITOR_JSON")
    @com.google.gson.annotations.Expose
    private String monitorJsonUrl;

    public String getAboutDiscordUrl() {
        return aboutDiscordUrl;
    }

    public String getAboutDonateUrl() {
        return aboutDonateUrl;
    }

    public String getAboutGroupVkUrl() {
        return aboutGroupVkUrl;
    }

    public String getAboutSiteUrl() {
        return aboutSiteUrl;
    }

    public String getClientUrl() {
        return clientUrl;
    }

    public String getDataUrl() {
        return dataUrl;
    }

    public String getLiteCacheUrl() {
        return liteCacheUrl;
    }

    public String getMonitorJsonUrl() {
        return monitorJsonUrl;
    }


}
