/*
 * Shows the first setup screen: a logo, a title and a start button that hands over to the email
 * step through the host. Apart from tinting that button, it has no work to do in the setup
 * callbacks, which are left empty.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brasarex.R;

public class AccountSetupWelcomeFragment extends BaseSetupFragment implements AccountSetupCallbacks {

    SetupHost host;

    private Button getStartedButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account_setup_welcome, container, false);

        ImageView logo = (ImageView) view.findViewById(R.id.logo);
        // The logo gets the deeper shadow: elevation 16 against the title's 8.
        ViewCompat.setElevation(logo, 16.0f);

        TextView title = (TextView) view.findViewById(R.id.title);
        ViewCompat.setElevation(title, 8.0f);

        getStartedButton = (Button) view.findViewById(R.id.get_started);
        getStartedButton.setOnClickListener(new GetStartedClickListener(this));

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // GetStartedClickListener needs the host to swap fragments.
        host = (SetupHost) context;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // On API 21 an AppCompatButton is tinted through its own support method
        ColorStateList colors = ContextCompat.getColorStateList(getActivity(), R.color.primary);
        // Only API 21 with an AppCompatButton takes the support tint path. Every other case goes
        // through ViewCompat.
        if ((Build.VERSION.SDK_INT == 21) && (getStartedButton instanceof AppCompatButton)) {
            AppCompatButton button = (AppCompatButton)getStartedButton;
            button.setSupportBackgroundTintList(colors);
        } else
            ViewCompat.setBackgroundTintList(getStartedButton, colors);
    }

    /**
     * The welcome screen runs no validation, so all four setup callbacks do nothing.
     */
    @Override
    public void onFailure() {
        // not applicable
    }

    @Override
    public void onComplete() {
        // not applicable
    }

    @Override
    public void onRetry() {
        // not applicable
    }

    @Override
    public void onProgress(int id) {
        // not applicable
    }

}
