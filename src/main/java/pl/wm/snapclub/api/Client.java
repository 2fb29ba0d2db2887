/*
 * Builds one Retrofit service of type T over an OkHttp client. Its application interceptor adds a
 * Bearer token read from UserPreferences to every request, and also an X-Crypt-Token header when
 * setAddCryptToken(true) has been called. The token is read when each request is sent, so logging
 * in or out changes later requests without rebuilding the client. Gson reads and writes dates in
 * "yyyy-MM-dd HH:mm:ss" form for both request and response bodies.
 */
package pl.wm.snapclub.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import pl.wm.snapclub.user.UserPreferences;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class Client<T> {
	/**
	 * The base URL can be overridden through the snapclub.api.url system property; Retrofit
	 * requires it to end with a slash so the relative paths in Service resolve under it.
	 */
	public static final String API_URL = System.getProperty( "snapclub.api.url", "https://panel.example/" );
	public static final String IMAGE_API_URL = "https://panel.example/";
	
	private static final String TAG = "Client"; 
	protected Gson gson;

	private T syncService;

	/**
	 * Starts empty, and setCryptToken replaces it only with a non-empty token, so a null or ""
	 * argument keeps the previous value. The interceptor reads this field and addCryptToken on
	 * each request, so the setters affect the next call.
	 */
	private String cryptToken = "";
	private boolean addCryptToken = false;

	public Client( Class<T> clazz) {
		// createGson runs inside the constructor, so a subclass override executes before that
		// subclass's own fields are initialised.
		gson = createGson();
		Retrofit.Builder builder = new Retrofit.Builder();
		builder.baseUrl( API_URL );
		builder.addConverterFactory( GsonConverterFactory.create( gson ) );
		builder.client( getHttpClient() );
		syncService = builder.build().create( clazz );
	}

	public void setCryptToken( String token ){
		if ( token != null && token.length() > 0 )
			cryptToken = token;
	}

	public void setAddCryptToken( boolean need ){
		addCryptToken = need;
	}

	protected Gson createGson() {
		GsonBuilder builder = new GsonBuilder();
		builder.setDateFormat( "yyyy-MM-dd HH:mm:ss" );
		return builder.create();
	}

	public Gson getGson() {
		return gson;
	}

	private OkHttpClient getHttpClient() {
		OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
		// Reads may wait 90 seconds, but a connection must be established within 15.
		httpClient.readTimeout( 90000 , TimeUnit.MILLISECONDS );
		httpClient.connectTimeout( 15000, TimeUnit.MILLISECONDS );
		httpClient.addNetworkInterceptor( getLoggingInterceptor() );
		httpClient.addInterceptor( getInterceptor() );
		return httpClient.build();
	}

	private Interceptor getInterceptor() {
		return new Interceptor() {
			@Override
			public Response intercept( Chain chain ) throws IOException {
				Request.Builder request = chain.request().newBuilder();
				request.addHeader( "Authorization", "Bearer " + UserPreferences.getInstance().getToken() );
				if( addCryptToken && cryptToken != null )
					request.addHeader( "X-Crypt-Token", cryptToken );
				return chain.proceed( request.build() );
			}
		};
	}

	private HttpLoggingInterceptor getLoggingInterceptor() {
		HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
		// headers and bodies carry tokens and credentials, so only request lines are logged
		httpLoggingInterceptor.setLevel( HttpLoggingInterceptor.Level.BASIC );
		return httpLoggingInterceptor;
	}

	public T getService() {
		return syncService;
	}

        public static Connection get() {
		return Connection.get();
	}

}
