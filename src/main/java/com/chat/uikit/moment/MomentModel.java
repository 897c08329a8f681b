/*
 * Network calls for the moment feed, shared through one lazily created instance. Each method
 * builds a MomentService with createService and passes the resulting call and the caller's
 * listener to the inherited request helper. setLike and hideUser use a boolean to pick one of two
 * paired endpoints.
 */
package com.chat.uikit.moment;

import com.chat.base.base.WKBaseModel;
import com.chat.base.net.IRequestResultListener;
import com.chat.base.net.entity.CommonResponse;

import java.util.concurrent.TimeUnit;

public class MomentModel extends WKBaseModel {
    /**
     * The private constructor leaves getInstance as the only way to get the model.
     */
    private MomentModel() {}

    /**
     * Holder is loaded on the first getInstance call, and JVM class initialization creates
     * INSTANCE exactly once, even across threads.
     */
    private static class Holder {
        private static final MomentModel INSTANCE = new MomentModel();
    }

    public static MomentModel getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Only list adds a 15-second timeout to its call; every other method passes its call on
     * unchanged.
     */
    public void list(long cursor, int limit, IRequestResultListener<MomentListResponse> listener) {
        request(createService(MomentService.class).list(cursor, limit).timeout(15L, TimeUnit.SECONDS), listener);
    }

    public void create(MomentCreateRequest request, IRequestResultListener<MomentIdResponse> listener) {
        request(createService(MomentService.class).create(request), listener);
    }

    public void detail(long id, IRequestResultListener<MomentItem> listener) {
        request(createService(MomentService.class).detail(id), listener);
    }

    public void delete(long id, IRequestResultListener<CommonResponse> listener) {
        request(createService(MomentService.class).delete(id), listener);
    }

    public void setLike(long id, boolean like, IRequestResultListener<CommonResponse> listener) {
        // like true calls like(id) and false calls unlike(id), both for the same moment id.
        request(like ? createService(MomentService.class).like(id) : createService(MomentService.class).unlike(id), listener);
    }

    public void comment(long id, String text, long replyId, IRequestResultListener<MomentIdResponse> listener) {
        // text and replyId are wrapped unchanged into a MomentCommentRequest body, with no check
        // on either value.
        request(createService(MomentService.class).comment(id, new MomentCommentRequest(text, replyId)), listener);
    }

    public void hideUser(String uid, boolean hide, IRequestResultListener<CommonResponse> listener) {
        // hide true calls hideUser(uid) and false calls unhideUser(uid).
        request(hide ? createService(MomentService.class).hideUser(uid) : createService(MomentService.class).unhideUser(uid), listener);
    }

}
