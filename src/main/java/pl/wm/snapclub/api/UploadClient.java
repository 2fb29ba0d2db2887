package pl.wm.snapclub.api;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Wraps one Retrofit service of type T for file transfers, built against the given base URL,
 * which comes with each upload link or download.
 */
public class UploadClient<T> {

	private T syncService;

	public UploadClient( Class<T> clazz, String baseUrl ) {
		OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
		httpClient.readTimeout( 90000, TimeUnit.MILLISECONDS );
		httpClient.connectTimeout( 15000, TimeUnit.MILLISECONDS );
		Retrofit.Builder builder = new Retrofit.Builder();
		builder.baseUrl( baseUrl );
		builder.addConverterFactory( GsonConverterFactory.create() );
		builder.client( httpClient.build() );
		syncService = builder.build().create( clazz );
	}

	public T getService() {
		return syncService;
	}
}
