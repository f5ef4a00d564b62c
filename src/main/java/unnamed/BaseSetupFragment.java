/*
 * Common base for setup screens. It gives access to the app's services and queues message ids,
 * which are handed to MessagingService when the fragment stops.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.brasarex.MMApp;
import com.brasarex.service.MessagingService;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseSetupFragment extends Fragment {

    private List<Integer> pendingRequests;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list is created here, so trackRequest must not be called before onCreate.
        pendingRequests = new ArrayList<>();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Runs on every stop. Ids are removed once sent, so each one is sent only once.
        if (pendingRequests != null) {
            for (Integer messageId : pendingRequests)
                MessagingService.getContactMessages(messageId);
            pendingRequests.clear();
        }
    }

    /**
     * Requires an attached activity, since getActivity() is null otherwise.
     */
    protected <E extends BaseDao<?>> E getComponent(Class<E> componentType) {
        return ((MMApp) getActivity().getApplication()).getService(componentType);
    }

    protected MMApp getAppInstance() {
        return (MMApp) getActivity().getApplication();
    }

    protected void trackRequest(Integer messageId) {
        pendingRequests.add(messageId);
    }

}
