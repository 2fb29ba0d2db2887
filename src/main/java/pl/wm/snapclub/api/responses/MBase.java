package pl.wm.snapclub.api.responses;

import com.google.gson.JsonElement;

import java.util.Map;

/**
 * Fields that every answer of the API carries: whether it succeeded, a message for the user and
 * the errors, which come as text, a list or an object of lists per field.
 */
public class MBase {

    private boolean success;
    private String message;
    private JsonElement errors;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    /**
     * All error texts joined one per line, or an empty text when there are none.
     */
    public String getReadableErrors() {
        StringBuilder builder = new StringBuilder();
        flatten(errors, builder);
        return builder.toString();
    }

    private static void flatten(JsonElement element, StringBuilder builder) {
        if (element == null || element.isJsonNull()) return;
        if (element.isJsonPrimitive()) {
            if (builder.length() > 0) builder.append('\n');
            builder.append(element.getAsString());
        } else if (element.isJsonArray()) {
            for (JsonElement item : element.getAsJsonArray()) flatten(item, builder);
        } else {
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) flatten(entry.getValue(), builder);
        }
    }
}
