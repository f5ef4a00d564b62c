package unnamed;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.brasarex.R;

/**
 * Transport security of a mail server connection. The setup spinners show the values in this
 * order (0 NONE, 1 STARTTLS_REQUIRED, 2 SSL_TLS_REQUIRED); accounts store the constant name.
 */
public enum ConnectionSecurity {
    NONE(R.string.account_setup_incoming_security_none_label),
    STARTTLS_REQUIRED(R.string.account_setup_incoming_security_tls_label),
    SSL_TLS_REQUIRED(R.string.account_setup_incoming_security_ssl_label);

    private final int labelId;
    private String label;

    ConnectionSecurity(int labelId) {
        this.labelId = labelId;
    }

    /** The spinner shows the label once an adapter was created, else the constant name. */
    @Override
    public String toString() {
        return label != null ? label : name();
    }

    public static ArrayAdapter<ConnectionSecurity> createAdapter(Context context, ConnectionSecurity[] values) {
        for (ConnectionSecurity security : values) {
            security.label = context.getString(security.labelId);
        }
        ArrayAdapter<ConnectionSecurity> adapter = new ArrayAdapter<ConnectionSecurity>(context, android.R.layout.simple_spinner_item, values);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }
}
