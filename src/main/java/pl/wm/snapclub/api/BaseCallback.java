/*
 * Turns a Retrofit response into one of two abstract outcomes, onMSuccess or onMError, and sends
 * 401 and 402 statuses to app-wide EventAlert posts on the EventBus instead. The MBase success
 * flag decides between success and error handling. When a body is present, onHeadersReceived runs
 * before checkHeaders, so a subclass sees the headers even when a failed response carrying a
 * "Token: invalid" header then logs the user out and fires onInvalidToken. Transport failures
 * reach onFailure and get the same default message as a response without a body.
 */
package pl.wm.snapclub.api;

import okhttp3.Headers;

import org.greenrobot.eventbus.EventBus;

import pl.wm.snapclub.api.responses.MBase;
import pl.wm.snapclub.model.EventAlert;
import pl.wm.snapclub.user.UserPreferences;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class BaseCallback<T extends MBase> implements Callback<T> {
	@Override
	public void onResponse(Call<T> call, Response<T> response) {
		T object = response.body();
		int code = response.code();
		// A 401 is posted as an alert with an empty message and returns before any body handling,
		// so onMError is never called for it.
		if ( code == 401 ) {
			EventBus.getDefault().post( new EventAlert( "", code ) );
			return;
		}

		// A response with no converted body gets the default network message, and neither header
		// hook runs.
		if( object == null ){
			onMError( getDefaultErrorMessage() );
			return;
		}

		onHeadersReceived( object.isSuccess(), response.headers() );
		checkHeaders( object.isSuccess(), response.headers() );
		if(object.isSuccess()){
			onMSuccess( object );
		}else{
			// Error text longer than one character is shown as it is. An empty or one-character
			// string falls back to getMessage.
			if(object.getReadableErrors().length() > 1){
				// "Unauthenticated." errors are ignored silently
				if (!object.getReadableErrors().equals("Unauthenticated.")) {
					// A 402 clears the club-registration flag and is reported through the EventBus
					// rather than onMError.
					if(code == 402){
						UserPreferences.getInstance().setIsRegisteredInClub(false);
						EventBus.getDefault().post( new EventAlert( object.getReadableErrors(), code ) );
					} else {
						onMError( object.getReadableErrors() );
					}
				}
			}else{
				if(code == 402){
					UserPreferences.getInstance().setIsRegisteredInClub(false);
					EventBus.getDefault().post( new EventAlert( object.getReadableErrors(), code ) );
				} else {
					onMError( object.getMessage() );
				}
			}
		}
	}


	private void checkHeaders( boolean success, Headers headers ) {
		if(!success){
			String invalidToken = headers.get( "Token" );
			if(invalidToken != null && invalidToken.equalsIgnoreCase( "invalid" )){
				UserPreferences.getInstance().logout();
				onInvalidToken();
			}
		}
	}

	protected void onHeadersReceived( boolean success, Headers headers ) {

	}

	@Override
	public void onFailure( Call<T> responseCall, Throwable t ) {
		// Only the cause's stack trace is printed, and only when a cause exists; the caller always
		// receives the generic message.
		if( t.getCause() != null ){
			t.getCause().printStackTrace();
		}
		onMError( getDefaultErrorMessage() );
	}

	protected String getDefaultErrorMessage() {
		return "Błąd połączenia z siecią";
	}

	public abstract void onMError( String message );

	protected abstract void onMSuccess( T body );

	protected void onInvalidToken() {
	}

}
