package ru.gardaro.ravelauncher.network.api;

import app.network.model.ServerInfo;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface NewModelOnlineApiService {
    /** The monitoring answer for the server at host:port; path is the monitoring path under the API's address. */
    @GET("{path}")
    Call<ServerInfo> getNewOnline(@Path(value = "path", encoded = true) String path,
                                  @Query("host") String host, @Query("port") Integer port);
}
