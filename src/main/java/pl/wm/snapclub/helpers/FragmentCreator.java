/*
 * Converts objects to JSON text and back with a new Gson on each call; reading takes a TypeToken
 * so generic types such as lists keep their element type.
 */
package pl.wm.snapclub.helpers;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class FragmentCreator {

    public static <T> T getObjectFromJson(String jsonParameter, TypeToken<T> typeToken) {
        Gson gson = new Gson();
        return gson.fromJson(jsonParameter, typeToken.getType());
    }

    public static String getJsonFromObject(Object parameter) {
        Gson gson = new Gson();
        Type type = new TypeToken<Object>(){}.getType();
        return gson.toJson(parameter, type);
    }

}
