/*
 * Declares endpoints without fixed paths: each call takes a full or relative URL through @Url, for
 * multipart uploads parsed as MBase and for raw downloads returned unparsed as ResponseBody.
 */
package pl.wm.snapclub.api;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import pl.wm.snapclub.api.responses.MBase;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Url;

public interface UploadFileService {

    @Multipart
    @POST
    Call<MBase> uploadFile( @Url String url, @Part MultipartBody.Part file );

    @GET
    Call<ResponseBody> getFile( @Url String url );

}
