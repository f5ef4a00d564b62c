package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a response body into the type a RestClient call asks for: the text itself, or a JSON object.
 */
public class JsonConverter {

   boolean canRead(Class<?> type) {
      return type == String.class || type == JSONObject.class;
   }

   Object read(Class<?> type, String body) throws JSONException {
      return type == String.class ? body : new JSONObject(body);
   }
}
