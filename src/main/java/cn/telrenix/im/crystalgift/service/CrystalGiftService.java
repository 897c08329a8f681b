/*
 * Retrofit endpoint declarations for wallet payment passwords and for the brick account, its
 * ledger and gift envelopes. Each call returns an RxJava Observable, and paths resolve against the
 * client's base URL.
 */
package cn.telrenix.im.crystalgift.service;

import cn.telrenix.im.crystalgift.entity.BrickAccount;
import cn.telrenix.im.crystalgift.entity.BrickApiResponse;
import cn.telrenix.im.crystalgift.entity.BrickLedgerPage;
import cn.telrenix.im.crystalgift.entity.CrystalGiftDetail;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.net.entity.CommonResponse;

import io.reactivex.rxjava3.core.Observable;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface CrystalGiftService {
    @PUT("user/wallet/payPwd")
    Observable<CommonResponse> setPayPassword(@Body JSONObject req);

    @GET("user/wallet")
    Observable<JSONObject> paymentPasswordStatus();

    @GET("user/brick/account")
    Observable<BrickApiResponse<BrickAccount>> account();

    @GET("user/brick/ledger")
    Observable<BrickApiResponse<BrickLedgerPage>> ledger(@Query("limit") int limit);

    /**
     * Creating an envelope and claiming one are POSTs. Both return the envelope detail.
     */
    @POST("user/brick/envelopes")
    Observable<BrickApiResponse<CrystalGiftDetail>> sendCrystalGift(@Body JSONObject req);

    /**
     * The gift id fills the {id} path segment of the claims resource.
     */
    @POST("user/brick/envelopes/{id}/claims")
    Observable<BrickApiResponse<CrystalGiftDetail>> openCrystalGift(@Path("id") String id);

    @GET("user/brick/envelopes/{id}")
    Observable<BrickApiResponse<CrystalGiftDetail>> crystalGiftDetail(@Path("id") String id);

}
