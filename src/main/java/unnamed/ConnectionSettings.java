/*
 * Holds the IMAP and SMTP settings of a mail account, built from JSON or from two fixed presets.
 * fromJson sets each field whose name appears as a JSON key, so a missing key keeps the field's
 * default of "" or 0. googleProvider gives Google's hosts with XOAUTH2 over SSL, and fromMx uses
 * one host for both protocols.
 */
package unnamed;

import android.util.Log;

import java.io.Serializable;
import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *Holds IMAP and SMTP connection settings for a mail account
 */
public class ConnectionSettings implements Serializable {

    public String imapHostname = "";

    public int imapPort = 0;

    public String imapSocketType = "";

    public String imapUsernameType = "";

    public String imapPasswordType = "";

    public String smtpHostname = "";

    public int smtpPort = 0;

    public String smtpSocketType = "";

    public String smtpUsernameType = "";

    public String smtpPasswordType = "";

    public boolean mxProvider = false;

    public static ConnectionSettings fromJson(String json) {
        try {
            JSONObject jObject = new JSONObject(json);
            ConnectionSettings ac = new ConnectionSettings();
            // Fields are matched by name through reflection. If a JSON value has the wrong type
            // for its field, for example a string for imapPort, Field.set throws
            // IllegalArgumentException, which this method does not catch.
            for (Field field : ConnectionSettings.class.getDeclaredFields()) {
                if (jObject.has(field.getName())) {
                    field.setAccessible(true);
                    field.set(ac, jObject.get(field.getName()));
                }
            }
            return ac;
        } catch (JSONException e) {
            Log.e("Brasarex", "Error parsing connection settings", e);
        } catch (IllegalAccessException e) {
            Log.e("Brasarex", "Error parsing connection settings", e);
        }
        // Invalid JSON or an inaccessible field ends here, so callers receive null instead of
        // partly filled settings.
        return null;
    }

    public static ConnectionSettings googleProvider() {
        ConnectionSettings ac = new ConnectionSettings();
        ac.imapHostname = "imap.googlemail.com";
        ac.imapPort = 993;
        ac.imapSocketType = "SSL";
        ac.imapUsernameType = "%EMAILADDRESS%";
        ac.imapPasswordType = "XOAUTH2";
        ac.smtpHostname = "smtp.googlemail.com";
        ac.smtpPort = 465;
        ac.smtpSocketType = "SSL";
        ac.smtpUsernameType = "%EMAILADDRESS%";
        ac.smtpPasswordType = "XOAUTH2";
        return ac;
    }

    public static ConnectionSettings fromMx(String host) {
        ConnectionSettings ac = new ConnectionSettings();
        ac.imapHostname = host;
        ac.imapPort = 993;
        ac.imapSocketType = "SSL";
        ac.imapUsernameType = "%EMAILADDRESS%";
        ac.imapPasswordType = "UNKNOWN";
        ac.smtpHostname = host;
        ac.smtpPort = 587;
        ac.smtpSocketType = "STARTTLS";
        ac.smtpUsernameType = "%EMAILADDRESS%";
        ac.smtpPasswordType = "UNKNOWN";
        // Both password types are "UNKNOWN" here, and this flag marks the settings as derived from
        // the mail host.
        ac.mxProvider = true;
        return ac;
    }
}
