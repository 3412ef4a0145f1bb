/*
 * Retrofit declaration of the API's servers call, answered as a ServersResponse.
 */
package ru.gardaro.ravelauncher.network.api;

import app.network.model.ServersResponse;

import retrofit2.Call;
import retrofit2.http.GET;

public interface AriesArrayApiService {
    @GET("servers")
    Call<ServersResponse> getAriesArray();
}
