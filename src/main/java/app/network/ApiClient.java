/*
 * Builds one shared Retrofit instance on a custom OkHttp client and hands out lazily created
 * proxies for three API interfaces. getInstance creates the ApiClient on first call under a lock
 * on the class, using that call's context for the HTTP client; later calls return the same object
 * and ignore their context. Each service getter creates its proxy from the shared retrofit on
 * first use and caches it in a static field, so every caller in the process gets the same proxy.
 */
package app.network;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.gardaro.ravelauncher.network.api.AriesArrayApiService;
import ru.gardaro.ravelauncher.network.api.ConfigApiService;
import ru.gardaro.ravelauncher.network.api.NewModelOnlineApiService;

import app.AppConfig;

public class ApiClient {
    /**
     * Set once by getInstance and returned on every later call.
     */
    public static volatile ApiClient instance;
    /**
     * Static proxy caches, each null until its matching getter first runs.
     */
    public static volatile ConfigApiService configApiService;
    public static volatile AriesArrayApiService ariesArrayApiService;
    public static volatile NewModelOnlineApiService newModelOnlineApiService;

    public Retrofit retrofit;

    /**
     * Every request resolves against AppConfig.baseUrl, and bodies are mapped with Gson, so the
     * SerializedName keys in the model classes decide how JSON fields land.
     */
    public ApiClient(Context context) {
        retrofit = new Retrofit.Builder()
                .baseUrl(AppConfig.baseUrl)
                .client(createHttpClient(context))
                .addConverterFactory(GsonConverterFactory.create())
                .build();

    }

    /**
     * The null check and the creation run inside one class lock, so two threads racing on first
     * use still end up with the same instance.
     */
    public static ApiClient getInstance(Context context){
        synchronized (ApiClient.class){
            if(instance!=null){
                return instance;
            }
            instance=new ApiClient(context);
            return instance;
        }
    }

    public synchronized AriesArrayApiService getAriesArrayApiService(){
        if(ariesArrayApiService == null){
            synchronized (AriesArrayApiService.class){
                ariesArrayApiService = retrofit.create(AriesArrayApiService.class);
            }
        }
        return ariesArrayApiService;
    }

    public synchronized ConfigApiService getConfigApiService(){
        if(configApiService == null){
            synchronized (ConfigApiService.class){
                configApiService= retrofit.create(ConfigApiService.class);
            }
        }
        return configApiService;
    }

    public synchronized NewModelOnlineApiService getNewModelOnlineApiService(){
        if(newModelOnlineApiService == null){
            synchronized (NewModelOnlineApiService.class){
                newModelOnlineApiService = retrofit.create(NewModelOnlineApiService.class);
            }
        }
        return newModelOnlineApiService;
    }

    /**
     * Call, write and read phases are each capped at 10 seconds, and redirects are followed,
     * including those that switch between HTTP and HTTPS; the interceptor built from the context
     * runs on every request.
     */
    public final OkHttpClient createHttpClient(Context context) {
        return new OkHttpClient.Builder()
                .addInterceptor(new c.e.a.a_2(context))
                .callTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .build();
    }


}
