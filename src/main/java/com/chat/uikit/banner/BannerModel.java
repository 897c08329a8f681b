/*
 * Single shared entry point for banner network calls: it fetches the list for this platform and
 * version and reports exposures and clicks without caring about their outcome.
 */
package com.chat.uikit.banner;

import com.chat.base.base.WKBaseModel;
import com.chat.base.net.IRequestResultListener;
import com.chat.base.net.entity.CommonResponse;

import java.util.List;

public class BannerModel extends WKBaseModel {

    private BannerModel() {
    }

    /**
     * The nested holder creates the instance on first use, with class loading guaranteeing it
     * happens once.
     */
    private static final class Holder {
        private static final BannerModel INSTANCE = new BannerModel();
    }

    public static BannerModel getInstance() {
        return Holder.INSTANCE;
    }

    public void list(String version, IRequestResultListener<List<BannerItem>> listener) {
        request(createService(BannerService.class).list("android", version), listener);
    }

    public void exposure(long id, BannerEvent event) {
        // Exposure and click reports are sent without waiting on them; success and failure are
        // both dropped.
        request(createService(BannerService.class).exposure(id, event), ignore());
    }

    public void click(long id, BannerEvent event) {
        request(createService(BannerService.class).click(id, event), ignore());
    }

    private IRequestResultListener<CommonResponse> ignore() {
        return new IRequestResultListener<CommonResponse>() {
            @Override
            public void onSuccess(CommonResponse result) {
            }

            @Override
            public void onFail(int code, String msg) {
            }
        };
    }
}
