/*
 * Retrofit declaration of the API's config call, answered as a UrlConfig.
 */
package ru.gardaro.ravelauncher.network.api;

import app.network.model.UrlConfig;

import retrofit2.Call;
import retrofit2.http.GET;

public interface ConfigApiService {
    @GET("config")
    Call<UrlConfig> getConfig();
}
