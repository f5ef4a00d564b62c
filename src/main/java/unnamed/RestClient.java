/*
 * Builds a GET URL by replacing each brace placeholder of the template, left to right, with the
 * next argument, URL-encoded as UTF-8. It fetches that URL with ten-second connect and read
 * timeouts and reads the whole body as UTF-8. It returns what the first converter in list order
 * that accepts the asked type makes of that body. Callers register converters by adding to the
 * list that getMessageConverters returns, before any call.
 */
package unnamed;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

/**
 * A plain HTTP GET client: the {name} placeholders of a URL template take the given values in order, URL-encoded,
 * and the response body goes through the first converter that reads the asked type.
 */
public class RestClient {

   private static final Pattern PLACEHOLDER = Pattern.compile("\\{[^}]*\\}");
   private final List<JsonConverter> converters = new ArrayList<>();

   /**
    * The field itself is returned, so adding to it registers a converter, and the order of adding
    * decides which converter wins.
    */
   public List<JsonConverter> getMessageConverters() {
      return converters;
   }

   public <T> T getForObject(String uriTemplate, Class<T> type, Object... vars) {
      final Matcher m = PLACEHOLDER.matcher(uriTemplate);
      final StringBuffer url = new StringBuffer();
      int i = 0;
      try {
         while (m.find()) {
            // Placeholder names are ignored and only position counts: "/u/{id}/{x}" with 7 and "a
            // b" gives "/u/7/a+b". If there are more placeholders than values, this line throws
            // inside the try. quoteReplacement keeps a $ or backslash in a value literal.
            m.appendReplacement(url, Matcher.quoteReplacement(URLEncoder.encode(String.valueOf(vars[i++]), "UTF-8")));
         }
         m.appendTail(url);
         final HttpURLConnection c = (HttpURLConnection) new URL(url.toString()).openConnection();
         c.setConnectTimeout(10000);
         c.setReadTimeout(10000);
         try (InputStream in = c.getInputStream()) {
            final String body = new String(IOUtils.toByteArray(in), "UTF-8");
            for (JsonConverter converter : converters) {
               if (converter.canRead(type)) {
                  return type.cast(converter.read(type, body));
               }
            }
            // Also reached when no converter has been registered.
            throw new IllegalArgumentException("no converter for " + type);
         } finally {
            c.disconnect();
         }
      } catch (Exception e) {
         // Every failure is rethrown unchecked with the URL built so far: encoding, connecting, an
         // HTTP error status raised by getInputStream, no matching converter, or a conversion
         // error.
         throw new IllegalStateException("GET " + url + " failed", e);
      }
   }
}
