/*
 * Gson model for one server item, mapping the JSON keys id, host, port and test onto fields read
 * through getters; getId returns the value parsed from "id", and any key absent from the JSON
 * leaves its field null.
 */
package app.network.model;

public class ServerEntry {

    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("id")
    private Integer serverId;

    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("host")
    private String host;
    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("port")
    private Integer port;
    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("test")
    private Boolean test;



    public String getHost() {
        return host;
    }

    public Integer getId() {
        return serverId;
    }

    public Integer getPort() {
        return port;
    }

    public Boolean getTest() {
        return test;
    }



}
