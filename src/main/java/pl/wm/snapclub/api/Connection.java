/*
 * Process-wide facade over the REST API. init creates the single instance and its Client for
 * Service; get() returns null until init has run. Each REST method builds a request object where
 * one is needed and enqueues the call asynchronously with the caller's BaseCallback, so results
 * arrive through onMSuccess or onMError. File transfers use a separate UploadClient, created anew
 * for each call with that call's base URL and kept in mUploadClient. The private get overloads
 * build multipart bodies and parts and return null for null input.
 */
package pl.wm.snapclub.api;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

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

import retrofit2.Callback;

public class Connection {
    public static final String USER = "user";
    public static final String EVENT = "event";
    private static Connection INSTANCE;

    protected Client<Service> mClient;
    protected UploadClient<UploadFileService> mUploadClient;
    protected Context context;

    /**
     * Only the first call's context is kept; later calls return the existing instance and ignore
     * their argument.
     */
    public static Connection init( Context context ) {
        if ( INSTANCE == null ) {
            synchronized ( Connection.class ) {
                if ( INSTANCE == null ) {
                    INSTANCE = new Connection( context );
                }
            }
        }
        return INSTANCE;
    }

    private Connection( Context context ) {
        this.context = context;
        mClient = new Client<>( Service.class );
    }

    public Client getClient() {
        return mClient;
    }

    public static Connection get() {
        return INSTANCE;
    }

    private static RequestBody get( String text ) {
        return text != null ? RequestBody.create( MediaType.parse( "multipart/form-data" ), text ) : null;
    }

    /**
     * The part takes the file's own name as its filename; a null file gives a null part, so
     * saveSettings sends no avatar part.
     */
    private static MultipartBody.Part get( File file, String target ) {
        if ( file == null ) {
            return null;
        }

        RequestBody mFile = RequestBody.create( MediaType.parse( "multipart/form-data" ), file );
        return MultipartBody.Part.createFormData( target, file.getName(), mFile );
    }

    /**
     * The byte-array variant needs an explicit file name because there is no File to take one
     * from.
     */
    private static MultipartBody.Part get( byte[] fileData, String target, String fileName ) {
        if ( fileData == null ) {
            return null;
        }

        RequestBody mFile = RequestBody.create( MediaType.parse( "multipart/form-data" ), fileData );
        return MultipartBody.Part.createFormData( target, fileName, mFile );
    }


    //REST

    public void registerGCM( String deviceId ) {
        // A fire-and-forget call: failures are only logged and success does nothing. It uses
        // BaseCallback<MBase> because this endpoint returns a bare MBase.
        mClient.getService().registerPushNotification( new RegisterPushRequest( deviceId ) ).enqueue( new BaseCallback<MBase>() {
            @Override
            public void onMError( String message ) {
                Log.e( "registerGCM", message );
            }

            @Override
            protected void onMSuccess( MBase body ) {

            }
        } );
    }

    public void login( LoginRequest request, BaseCallback<BaseResponse<User>> callback ) {
        mClient.getService().login( request ).enqueue( callback );
    }

    public void loginSocial( LoginSocialRequest request, BaseCallback<BaseResponse<User>> callback ) {
        mClient.getService().loginSocial( request ).enqueue( callback );
    }

    public void register( RegisterRequest request, BaseCallback<BaseResponse<User>> callback ) {
        mClient.getService().register( request ).enqueue( callback );
    }

    public void getClubsList( boolean onlyFavorites, BaseCallback<BaseListResponse<Club>> callback ) {
        mClient.getService().getClubs( new MyRequest( onlyFavorites ) ).enqueue( callback );
    }

    public void getRegisteredClub( BaseCallback<BaseResponse<Club>> callback ) {
        mClient.getService().getRegisteredClub().enqueue( callback );
    }

    public void getPartyTypes( BaseCallback<BaseListResponse<Category>> callback ) {
        mClient.getService().getPartyTypes().enqueue( callback );
    }

    public void getCouponTypes( BaseCallback<BaseListResponse<Category>> callback ) {
        mClient.getService().getCouponTypes().enqueue( callback );
    }

    public void getClub( long clubID, BaseCallback<BaseResponse<Club>> callback ) {
        mClient.getService().getClub( clubID ).enqueue( callback );
    }

    public void addFavourite( long clubID, BaseCallback<BaseResponse<MBase>> callback ) {
        mClient.getService().addFavourite( clubID ).enqueue( callback );
    }

    public void removeFavourite( long clubID, BaseCallback<BaseResponse<MBase>> callback ) {
        mClient.getService().removeFavourite( clubID ).enqueue( callback );
    }

    /**
     * Both id lists and the position are nested into a single FilterRequest body, with the
     * coordinates wrapped in a LocationRequest.
     */
    public void getPartyList( List<Long> clubIds, List<Long> typeIds, double latitude, double longitude, BaseCallback<BaseListResponse<Party>> callback ) {
        mClient.getService().getPartyList( new FilterRequest( clubIds, typeIds, new LocationRequest( latitude, longitude ) ) ).enqueue( callback );
    }

    public void saveSettings( File avatar, boolean favouriteOnly, boolean push, BaseCallback<BaseResponse<User>> callback ) {
        // The booleans travel as the literal strings "true" or "false". By parameter order,
        // favouriteOnly fills the "allclubs" part and push fills "likeclubs".
        mClient.getService().saveSettings( get( favouriteOnly ? "true" : "false" ),
                get( push ? "true" : "false" ),
                get( avatar, "avatar" ) ).enqueue( callback );
    }

    public void getClubPartyList( long clubId, BaseCallback<BaseListResponse<Party>> callback ) {
        mClient.getService().getClubPartyList( clubId ).enqueue( callback );
    }

    public void getClubContactList( long clubId, BaseCallback<BaseListResponse<ClubContact>> callback ) {
        mClient.getService().getClubContactList( clubId ).enqueue( callback );
    }

    public void getClubMenuList( long clubId, BaseCallback<BaseListResponse<ClubMenu>> callback ) {
        mClient.getService().getClubMenuList( clubId ).enqueue( callback );
    }

    public void getClubCouponList( long clubId, BaseCallback<BaseListResponse<Coupon>> callback ) {
        mClient.getService().getClubCouponList( clubId ).enqueue( callback );
    }

    public void realizeCoupon( long couponId, BaseCallback<BaseResponse<MBase>> callback ) {
        mClient.getService().realizeCoupon( couponId ).enqueue( callback );
    }

    public void getCoupons( CouponRequest couponRequest, BaseCallback<BaseListResponse<Coupon>> callback ) {
        mClient.getService().getCouponList( couponRequest ).enqueue( callback );
    }

    public void registerInClub( double latitude, double longitude, long clubId, BaseCallback<BaseResponse<Club>> callback ) {
        // Check-in and check-out send the same LocationRequest body; only the endpoint path
        // differs.
        mClient.getService().registerIn( clubId, new LocationRequest( latitude, longitude ) ).enqueue( callback );
    }

    public void unregisterInClub( double latitude, double longitude, long clubId, BaseCallback<BaseResponse<Club>> callback ) {
        mClient.getService().registerOut( clubId, new LocationRequest( latitude, longitude ) ).enqueue( callback );
    }

    public void syncCryptRSA( PublicKeyRequest publicKeyRequest, BaseCallback<BaseResponse<PublicKey>> callback ) {
        // The caller's PublicKeyRequest is posted as is, and the server's PublicKey comes back in
        // a BaseResponse.
        mClient.getService().syncCryptRSA( publicKeyRequest ).enqueue( callback );
    }

    public void syncTestCryptRSA( PublicKeyRequest publicKeyRequest, BaseCallback<BaseResponse<Test>> callback ) {
        mClient.getService().syncTestCryptRSA( publicKeyRequest ).enqueue( callback );
    }

    public void getMySnaps( FilterRequest request, BaseCallback<BaseListResponse<Snap>> callback ) {
        mClient.getService().getMySnaps( request ).enqueue( callback );
    }

    public void getSnaps( FilterRequest request, BaseCallback<BaseListResponse<Snap>> callback ) {
        mClient.getService().getSnaps( request ).enqueue( callback );
    }

    public void downloadMedia( long id, BaseCallback<BaseResponse<Media>> callback ) {
        mClient.getService().downloadMedia( id ).enqueue( callback );
    }

    public void addSnap( SendSnapRequest sendSnapRequest, BaseCallback<BaseResponse<UploadLink>> callback ) {
        mClient.getService().addSnap( sendSnapRequest ).enqueue( callback );
    }

    public void changeNickname( String nickname, BaseCallback<BaseResponse<User>> callback ) {
        // The bare nickname is wrapped in a NickRequest so that it is sent as a JSON body.
        mClient.getService().changeNickname( new NickRequest( nickname ) ).enqueue( callback );
    }

    public void deleteAccount( BaseCallback<BaseResponse<MBase>> callback ) {
        mClient.getService().deleteAccount().enqueue( callback );
    }


    //FILES

    public void uploadFile( String baseUrl, String pathUrl, byte[] data, String fileName, BaseCallback<MBase> callback ) {
        // A fresh UploadClient is built for each upload, replacing the stored one. Concatenating
        // the two arguments gives the full URL: base "B/" and path "p" become "B/p", which @Url
        // then uses in place of the client's base URL. The bytes go in a part named "media".
        mUploadClient = new UploadClient<>( UploadFileService.class, baseUrl );
        mUploadClient.getService().uploadFile( baseUrl + pathUrl, get( data, "media", fileName ) ).enqueue( callback );
    }

    public void getFile( String url, Callback<ResponseBody> callback ) {
        // The URL resolves against API_URL when relative. The callback is a plain
        // Callback<ResponseBody>, so none of BaseCallback's status, token or EventBus handling
        // applies to downloads.
        mUploadClient = new UploadClient<>( UploadFileService.class, Client.API_URL );
        mUploadClient.getService().getFile( url ).enqueue( callback );
    }
}
