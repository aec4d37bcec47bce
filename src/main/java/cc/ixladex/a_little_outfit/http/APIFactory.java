/*
 * Declares the server endpoints as a Retrofit interface: RetrofitFactory's instance creates the
 * implementation, each method yields a Call that callers enqueue, and each path resolves against
 * the factory's base URL. Nearly all are form-encoded POSTs whose @Field names become the body
 * keys. Every reply is parsed into BaseResponseEntity, typed by its data payload where one is read
 * and raw where only the code and message matter.
 */
package cc.ixladex.a_little_outfit.http;

import cc.ixladex.a_little_outfit.Entity.ApkVersionEntity;
import cc.ixladex.a_little_outfit.Entity.BalanceEntity;
import cc.ixladex.a_little_outfit.Entity.BaseResponseEntity;
import cc.ixladex.a_little_outfit.Entity.MeInfoEntity;
import cc.ixladex.a_little_outfit.Entity.MeunEntity;
import cc.ixladex.a_little_outfit.Entity.UserEntity;
import cc.ixladex.a_little_outfit.Entity.VideoEntity;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface APIFactory {

    @FormUrlEncoded
    @POST("v1/sms/send")
    Call<BaseResponseEntity> sendConde(@Field("mobile") String mobile);

    @FormUrlEncoded
    @POST("v1/sms/check_code_login")
    Call<BaseResponseEntity<UserEntity>> login(@Field("mobile") String mobile, @Field("code") String code);

    @POST("v1/version/release")
    Call<BaseResponseEntity<ApkVersionEntity>> version();

    @FormUrlEncoded
    @POST("v1/user/bind_equipment_code")
    Call<BaseResponseEntity> setCode(@Field("id") int id, @Field("auth_code") String auth_code, @Field("udid") String udid, @Field("equipment_type") int equipment_type);

    /**
     * MyFg calls this with the user's id and Tools.getUniqueId as udid, and reads the code and
     * data of the reply.
     */
    @FormUrlEncoded
    @POST("v1/user/auth_status")
    Call<BaseResponseEntity> authStatus(@Field("id") int id, @Field("udid") String udid);

    @FormUrlEncoded
    @POST("v1/label/page")
    Call<BaseResponseEntity<List<MeunEntity>>> getAllPage(@Field("id") int id, @Field("udid") String udid);

    /**
     * Paged video list filtered by label and title; getVideoTible posts to the same path with only
     * id, udid and title, so it sends no label or paging fields.
     */
    @FormUrlEncoded
    @POST("v1/video/page")
    Call<BaseResponseEntity<List<VideoEntity>>> getVideo(@Field("id") int id, @Field("udid") String udid, @Field("label_id") int label_id, @Field("title") String title, @Field("page_index") int page_index, @Field("page_size") int page_size);

    @FormUrlEncoded
    @POST("v1/video/page")
    Call<BaseResponseEntity<List<VideoEntity>>> getVideoTible(@Field("id") int id, @Field("udid") String udid, @Field("title") String title);

    @FormUrlEncoded
    @POST("v1/exception2/add")
    Call<BaseResponseEntity> getError(@Field("exception_info") String exception_info);

    /**
     * The ibeacon and transaction calls name the user's id user_id, while the user endpoints send
     * it as id, so the field name must match each path.
     */
    @FormUrlEncoded
    @POST("v1/ibeacon/me_info")
    Call<BaseResponseEntity<MeInfoEntity>> getMeInfo(@Field("user_id") int user_id);

    @FormUrlEncoded
    @POST("v1/user/balance")
    Call<BaseResponseEntity<BalanceEntity>> balance(@Field("id") int id);

    /**
     * money is sent as a string, so the caller decides its formatting.
     */
    @FormUrlEncoded
    @POST("v1/transaction/wechat_withdrawals")
    Call<BaseResponseEntity> wechatWithdrawals(@Field("user_id") int user_id, @Field("money") String money);

    @FormUrlEncoded
    @POST("v1/ibeacon/query_by_string")
    Call<BaseResponseEntity<MeInfoEntity>> queryByString(@Field("user_id") int user_id, @Field("rand_string") String rand_string);

    @FormUrlEncoded
    @POST("v1/ibeacon/bind")
    Call<BaseResponseEntity> bind(@Field("user_id") int user_id, @Field("id") int id);

    @FormUrlEncoded
    @POST("v1/ibeacon/update_name")
    Call<BaseResponseEntity> UpadateName(@Field("user_id") int user_id, @Field("id") int id, @Field("name") String name);

    @FormUrlEncoded
    @POST("v1/user/bind_wx")
    Call<BaseResponseEntity> bindWx(@Field("id") int id, @Field("open_id") String open_id, @Field("unionid") String unionid);


    @FormUrlEncoded
    @POST("v1/user/wx_status")
    Call<BaseResponseEntity> wxStatus(@Field("id") int id);
}
