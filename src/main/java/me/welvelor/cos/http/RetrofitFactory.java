/*
 * Builds the HekrUserService lazily on first use, with Gson parsing bodies and RxJava2 turning
 * calls into Observables, then hands that same instance to every caller.
 */
package me.welvelor.cos.http;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitFactory {

    private static final String BASE_URL = "http://localhost/";
    private static HekrUserService mHekrUserService;

    /**
     * Synchronized so two threads racing on the first call cannot build two services.
     */
    public static synchronized HekrUserService getHekrUserService() {
        if (mHekrUserService == null) {
            mHekrUserService = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build()
                    .create(HekrUserService.class);
        }
        return mHekrUserService;
    }
}
