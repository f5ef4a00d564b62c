package unnamed;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.brasarex.R;

/**
 * How the password is sent to a mail server. The store URI carries the constant name. The setup
 * spinners offer PLAIN (position 0) and CRAM_MD5 (position 1); XOAUTH2 comes from Google sign-in.
 */
public enum AuthType {
    PLAIN(R.string.account_setup_auth_type_normal_password),
    CRAM_MD5(R.string.account_setup_auth_type_encrypted_password),
    XOAUTH2(R.string.account_setup_auth_type_xoauth2);

    private final int labelId;
    private String label;
    private String insecureLabel;
    private boolean insecure;

    AuthType(int labelId) {
        this.labelId = labelId;
    }

    @Override
    public String toString() {
        return label == null ? name() : insecure && insecureLabel != null ? insecureLabel : label;
    }

    public static ArrayAdapter<AuthType> createAdapter(Context context) {
        for (AuthType type : values()) {
            type.label = context.getString(type.labelId);
        }
        PLAIN.insecureLabel = context.getString(R.string.account_setup_auth_type_insecure_password);
        ArrayAdapter<AuthType> adapter = new ArrayAdapter<AuthType>(context, android.R.layout.simple_spinner_item, new AuthType[] { PLAIN, CRAM_MD5 });
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /**
     * Called with true when the connection is unencrypted: the password then travels in clear,
     * and the entry says so.
     */
    public void setAvailable(boolean insecure, ArrayAdapter<AuthType> adapter) {
        this.insecure = insecure;
        adapter.notifyDataSetChanged();
    }
}
