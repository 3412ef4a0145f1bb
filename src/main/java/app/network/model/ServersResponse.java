package app.network.model;

import java.util.List;

/**
 * Пример ответа:
 *
 * {
 * 	"rave": [
 * 		{
 * 			"id": number,
 * 			"host": string,
 * 			"port": number,
 * 			"test": bool,
 * 		}
 *        ],
 * 	"aries": []
 * }
 */
public class ServersResponse {

    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("aries")
    private List<?> aries = null;
    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("rave")
    private List<ServerEntry> rave = null;


    public List<ServerEntry> getRave() {
        return rave;
    }


}
