/*
 * Declares the REST endpoints relative to Client.API_URL. Each method returns an unsent Call that
 * Connection enqueues. Most responses wrap one item in BaseResponse or a list in BaseListResponse.
 * registerPushNotification is the only one that returns a bare MBase. Parameters marked @Body are
 * serialized to JSON by Client's Gson converter, and the Authorization header comes from Client's
 * interceptor, not from these signatures.
 */
package pl.wm.snapclub.api;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import pl.wm.snapclub.api.request.CouponRequest;
import pl.wm.snapclub.api.request.FilterRequest;
import pl.wm.snapclub.api.request.LocationRequest;
import pl.wm.snapclub.api.request.LoginRequest;
import pl.wm.snapclub.api.request.LoginSocialRequest;
import pl.wm.snapclub.api.request.MyRequest;
import pl.wm.snapclub.api.request.NickRequest;
import pl.wm.snapclub.api.request.PublicKeyRequest;
import pl.wm.snapclub.api.request.RegisterPushRequest;
import pl.wm.snapclub.api.request.RegisterRequest;
import pl.wm.snapclub.api.request.SendSnapRequest;
import pl.wm.snapclub.api.responses.BaseListResponse;
import pl.wm.snapclub.api.responses.BaseResponse;
import pl.wm.snapclub.api.responses.MBase;
import pl.wm.snapclub.model.Category;
import pl.wm.snapclub.model.Club;
import pl.wm.snapclub.model.ClubContact;
import pl.wm.snapclub.model.ClubMenu;
import pl.wm.snapclub.model.Coupon;
import pl.wm.snapclub.model.Media;
import pl.wm.snapclub.model.Party;
import pl.wm.snapclub.model.PublicKey;
import pl.wm.snapclub.model.Snap;
import pl.wm.snapclub.model.Test;
import pl.wm.snapclub.model.UploadLink;
import pl.wm.snapclub.user.User;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

public interface Service {

    @POST( "api/device/register" )
    Call<MBase> registerPushNotification( @Body RegisterPushRequest request );

    @POST( "api/login" )
    Call<BaseResponse<User>> login( @Body LoginRequest request );

    @POST( "api/social/login" )
    Call<BaseResponse<User>> loginSocial( @Body LoginSocialRequest request );

    @POST( "api/register" )
    Call<BaseResponse<User>> register( @Body RegisterRequest request );

    /**
     * A POST is used even for this listing so that MyRequest, with the favourites-only flag, can
     * travel as a JSON body.
     */
    @POST( "api/clubs" )
    Call<BaseListResponse<Club>> getClubs( @Body MyRequest request );

    @GET( "api/account/register/club" )
    Call<BaseResponse<Club>> getRegisteredClub();

    @GET( "api/events/get-types" )
    Call<BaseListResponse<Category>> getPartyTypes();

    @GET( "api/coupons/get-categories" )
    Call<BaseListResponse<Category>> getCouponTypes();

    /**
     * {club_id} is replaced by the long argument, so clubId 42 requests api/clubs/club/42.
     */
    @GET( "api/clubs/club/{club_id}" )
    Call<BaseResponse<Club>> getClub( @Path( "club_id" ) long clubId );

    /**
     * Adding and removing a favourite are GET requests with no body; the club is identified only
     * by the path id.
     */
    @GET( "api/clubs/add-like/{club_id}" )
    Call<BaseResponse<MBase>> addFavourite( @Path( "club_id" ) long clubId );

    @GET( "api/clubs/remove-like/{club_id}" )
    Call<BaseResponse<MBase>> removeFavourite( @Path( "club_id" ) long clubId );

    @POST( "api/events" )
    Call<BaseListResponse<Party>> getPartyList( @Body FilterRequest filterRequest );

    @Multipart
    @POST( "api/account/settings-save" )
    Call<BaseResponse<User>> saveSettings( @Part( "allclubs" ) RequestBody onlyFavorites,
                                           @Part( "likeclubs" ) RequestBody onlyByPush,
                                           @Part MultipartBody.Part avatar );

    @GET( "api/clubs/club/{club_id}/get-events" )
    Call<BaseListResponse<Party>> getClubPartyList( @Path( "club_id" ) long clubId );

    @GET( "api/clubs/club/{club_id}/get-contact" )
    Call<BaseListResponse<ClubContact>> getClubContactList( @Path( "club_id" ) long clubId );

    @GET( "api/clubs/club/{club_id}/get-menu" )
    Call<BaseListResponse<ClubMenu>> getClubMenuList( @Path( "club_id" ) long clubId );

    /**
     * A POST with no body; the club is taken only from the path.
     */
    @POST( "api/clubs/club/{club_id}/get-coupons" )
    Call<BaseListResponse<Coupon>> getClubCouponList( @Path( "club_id" ) long clubId );

    @POST( "api/coupons/realize/{coupon_id}" )
    Call<BaseResponse<MBase>> realizeCoupon( @Path( "coupon_id" ) long couponId );

    @POST( "api/coupons" )
    Call<BaseListResponse<Coupon>> getCouponList( @Body CouponRequest couponRequest );

    /**
     * The club goes in the path and the user's coordinates in the JSON body; registerOut below
     * uses the same shape.
     */
    @POST( "api/clubs/register-in/{club_id}" )
    Call<BaseResponse<Club>> registerIn( @Path( "club_id" ) long clubId, @Body LocationRequest locationRequest );

    @POST( "api/clubs/register-out/{club_id}" )
    Call<BaseResponse<Club>> registerOut( @Path( "club_id" ) long clubId, @Body LocationRequest locationRequest );

    @POST( "api/crypt/register" )
    Call<BaseResponse<PublicKey>> syncCryptRSA( @Body PublicKeyRequest publicKeyRequest );

    @POST( "api/media/test" )
    Call<BaseResponse<Test>> syncTestCryptRSA( @Body PublicKeyRequest publicKeyRequest );

    @POST( "api/media/own" )
    Call<BaseListResponse<Snap>> getMySnaps( @Body FilterRequest filterRequest );

    /**
     * The trailing slash is kept in the request URL, so this path differs from "api/media".
     */
    @POST( "api/media/" )
    Call<BaseListResponse<Snap>> getSnaps( @Body FilterRequest filterRequest );

    /**
     * {snap_id} takes the snap id passed by Connection.downloadMedia; the response describes the
     * media rather than streaming its bytes.
     */
    @GET( "api/media/download/{snap_id}" )
    Call<BaseResponse<Media>> downloadMedia( @Path( "snap_id" ) long snapId );

    @POST( "api/media/upload" )
    Call<BaseResponse<UploadLink>> addSnap( @Body SendSnapRequest sendSnapRequest );

    @POST( "api/account/change-nick" )
    Call<BaseResponse<User>> changeNickname( @Body NickRequest request );

    /**
     * A POST with no body; the account is identified only by the Authorization header.
     */
    @POST( "api/account/remove" )
    Call<BaseResponse<MBase>> deleteAccount();

}
