package unnamed;

/**
 * Turns a response body into the type a RestClient call asks for: the callers ask for the text itself.
 */
public class JsonConverter {

   boolean canRead(Class<?> type) {
      return type == String.class;
   }

   Object read(Class<?> type, String body) {
      return body;
   }
}
