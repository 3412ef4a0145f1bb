/*
 * Gson model for one server's status entry, shaped like the example response. It keeps the name,
 * map, password flag, player counts, connect string, ping, ok and online flags and the project
 * string. Only the two player counts have getters; the other mapped fields are filled by Gson but
 * never read in this class. The example's stats and players keys have no field, so Gson skips
 * them. Boxed types leave a field null whenever its key is missing.
 */
package app.network.model;

/**
 * Пример ответа:
 *
 * "0":{"ok":true,
 *      "project":string,
 *      "connect":string,
 *      "name":string,
 *      "stats":true,
 *      "players":true,
 *      "online":true,
 *      "ping":73,
 *      "map":"_main",
 *      "numplayers":0,
 *      "maxplayers":28,
 *      "password":false},
 */
public class ServerInfo {
    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("name")
    private String name;
    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("map")
    private String map;
    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("password")
    private Boolean password;
    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("maxplayers")
    private Integer maxPlayers;
    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("connect")
    private String connect;
    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("ping")
    private Integer ping;
    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("ok")
    private Boolean ok;
    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("online")
    private Boolean online;
    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("numplayers")
    private Integer numPlayers;
    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("project")
    private String project;


    /**
     * Returns the boxed value, which is null when the entry had no maxplayers key.
     */
    public Integer getMaxPlayers() {
        return maxPlayers;
    }

    public Integer getNumPlayers() {
        return numPlayers;
    }
}
