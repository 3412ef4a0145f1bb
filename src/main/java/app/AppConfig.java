package app;

/**
 * Values the launcher shares between its screens: the API's address, the server list with each
 * server's player counts, and the links from the API's config.
 */
public class AppConfig {
    /** The web API's address; the system property launcher.api sets it, else the API stand-in on this machine. */
    public static String baseUrl = System.getProperty("launcher.api", "http://127.0.0.1:8080/");

    public static String nativeData;

    public static Integer[] serverIds;
    public static String[] serverHosts;
    public static Integer[] serverPorts;
    public static boolean[] serverActive;
    public static Integer[] serverOnline;
    public static Integer[] serverMaxOnline;

    public static String clientUrl;
    public static String liteCacheUrl;
    public static String extrasUrl;
    public static String vkGroupUrl;
}
