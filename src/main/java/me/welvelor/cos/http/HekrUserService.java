/*
 * Retrofit interface: a GET on update, parsed into one UpdateBean.
 */
package me.welvelor.cos.http;

import io.reactivex.Observable;

import me.welvelor.cos.entity.UpdateBean;

import retrofit2.http.GET;

public interface HekrUserService {

    @GET("update")
    Observable<UpdateBean> update();
}
