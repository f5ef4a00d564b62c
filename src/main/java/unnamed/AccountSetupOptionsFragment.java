/*
 * Lets the user choose the inbox, sent and drafts folders from the account's stored folders, then
 * saves the account with fixed default options. onViewCreated builds one adapter, with a "-NONE-"
 * placeholder at position 0 followed by the folders from FolderDao. It preselects folders whose
 * names match the account, and all three spinners share that adapter. Each selection runs
 * validateFolderSelection, which enables Next only when no spinner is on the placeholder. onStart
 * saves at once when the selections are already valid, while onComplete saves without checking;
 * saving writes the account through AccountTable and tells the activity to show its finish step.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.brasarex.R;
import com.brasarex.activity.AccountSetupActivity;

import java.util.ArrayList;
import java.util.List;

public class AccountSetupOptionsFragment extends BaseSetupFragment implements AccountSetupCallbacks
{

    private TextView titleView;
    private ProgressBar progressBar;
    private TextView progressText;
    private LinearLayout contentContainer;
    private Spinner inboxSpinner;
    private Spinner sentSpinner;
    private Spinner draftsSpinner;
    private Account2 account;
    private SetupHost listener;
    /**
     * Shared by the three spinners, so any spinner position indexes the same list, and position 0
     * is always the placeholder.
     */
    private ArrayAdapter<Folder> folderAdapter;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate layout
        View view = inflater.inflate(R.layout.fragment_account_setup_options, container, false);

        // Instantiate variables
        titleView = (TextView) view.findViewById(R.id.title);
        ViewCompat.setElevation(titleView, 4.0F);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        progressText = (TextView) view.findViewById(R.id.progress_text);
        contentContainer = (LinearLayout) view.findViewById(R.id.fragment_container);
        inboxSpinner = (Spinner) view.findViewById(R.id.account_inbox_folder);
        // itemListener is a field initializer, so it is already set when onCreateView runs.
        inboxSpinner.setOnItemSelectedListener(itemListener);
        sentSpinner = (Spinner) view.findViewById(R.id.account_sent_folder);
        sentSpinner.setOnItemSelectedListener(itemListener);
        draftsSpinner = (Spinner) view.findViewById(R.id.account_drafts_folder);
        draftsSpinner.setOnItemSelectedListener(itemListener);

        return view;
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        listener = (SetupHost) context;
        account = ((AccountSetupActivity) getActivity()).getAccount();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Initialize UI and variable contents

        // Initialize adapter
        List<Folder> folders = new ArrayList<Folder>();

        Folder noneFolder = new Folder();
        // saveFolderSettings compares against this exact name to skip the sent and drafts
        // assignments.
        noneFolder.setName("-NONE-");
        folders.add(noneFolder);

        int index = 0;
        int inboxSelection = 0;
        int sentSelection = 0;
        int draftsSelection = 0;

        FolderDao folderTable = getComponent(FolderDao.class);
        List<Folder> tempFolders = folderTable.getAllFolders(account.getTypedId().longValue());
        // Positions are index + 1 because of the placeholder; for example, with folders [INBOX,
        // Sent] and an inbox name of INBOX, inboxSelection becomes 1. A name that matches nothing
        // leaves its selection at 0.
        for (Folder folder : tempFolders) {
            folders.add(folder);
            // The else-if chain gives each folder to the first role whose name matches, so if the
            // sent name equals the inbox name, sentSelection stays 0.
            if (folder.getName().equals(account.getInboxFolderName())) {
                inboxSelection = index + 1;
            } else if (folder.getName().equals(account.getSentFolderName())) {
                sentSelection = index + 1;
            } else if (folder.getName().equals(account.getDraftsFolderName())) {
                draftsSelection = index + 1;
            }
            index++;
        }

        folderAdapter = new ArrayAdapter<Folder>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item, folders);
        folderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Set Inbox selector
        inboxSpinner.setAdapter(folderAdapter);
        inboxSpinner.setSelection(inboxSelection);

        sentSpinner.setAdapter(folderAdapter);
        sentSpinner.setSelection(sentSelection);

        draftsSpinner.setAdapter(folderAdapter);
        draftsSpinner.setSelection(draftsSelection);

        // Keyboard
        try {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
            }
        } catch (Exception ignore) { }

        // Within this class, only onFailure turns navigation back on.
        listener.setNavigationEnabled(false);
    }

    @Override
    public void onStart() {

        super.onStart();

        // Update UI contents

        titleView.setText(R.string.account_setup_options);

        // When all three folders were preselected from the account's names, this saves and moves
        // to the finish step on every start, without Next being pressed.
        if (validateFolderSelection()) {
            saveFolderSettings();
        }
    }

    @Override
    public void onComplete() {
        saveFolderSettings();
    }

    /**
     * Nothing to undo on retry, since no task is started here.
     */
    @Override
    public void onRetry() { }

    @Override
    public void onProgress(int stringId) {
        listener.setNavigationEnabled(false);

        progressBar.setVisibility(View.VISIBLE);
        progressText.setVisibility(View.VISIBLE);
        progressText.setText(stringId);
        contentContainer.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onFailure() {
        listener.setNavigationEnabled(true);

        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
        contentContainer.setVisibility(View.VISIBLE);
    }

    private AdapterView.OnItemSelectedListener itemListener = new FolderSelectedListener(this);

    /**
     * Position 0 is the placeholder; for example, inbox 2, sent 0 and drafts 3 gives false and
     * disables Next.
     */
    final boolean validateFolderSelection() {

        final boolean valid = inboxSpinner.getSelectedItemPosition() != 0 &&
                sentSpinner.getSelectedItemPosition() != 0 &&
                draftsSpinner.getSelectedItemPosition() != 0;

        if (valid) {
            listener.setNextEnabled(true);
        } else {
            listener.setNextEnabled(false);
        }

        return valid;
    }

    private void saveFolderSettings()
    {
        // These defaults overwrite whatever the account held before, on every save.
        account.setOutgoingName(account.getEmail());
        account.setEnabled(true);

        account.setNotifyNewMail(true);
        account.setAutoDownloadAttachmentsWifi(true);
        account.setCompressed(NetworkType.TYPE_MOBILE);
        account.setCompressed(NetworkType.TYPE_OTHER);
        account.setAutomaticCheckIntervalMinutes(10);

        // if this is an Outlook account, set the "don't save to sent folder" flag
        if (account.isOutlook()) {
            account.setDontSaveToSent(true);
        }

        FolderDao folderTable = getComponent(FolderDao.class);

        // Set Inbox path

        Folder inbox = folderAdapter.getItem(inboxSpinner.getSelectedItemPosition());
        Log.d("Brasarex", "Setting Inbox folder: " + inbox);
        account.setInboxFolderName(inbox.getName());
        // Only folders that are not yet synced are marked and written back; folders that are
        // already synced are not saved again.
        if (!inbox.isSynced()) {
            inbox.setSynced(true);
            folderTable.save(inbox);
        }

        // Set Sent path

        Folder sent = folderAdapter.getItem(sentSpinner.getSelectedItemPosition());
        // Because onComplete saves without validating, the placeholder is checked here, and
        // choosing it keeps the account's existing sent folder name.
        if (!"-NONE-".equals(sent.getName())) {
            account.setSentFolderName(sent.getName());
            Log.d("Brasarex", "Setting Sent folder: " + sent);

            if (!sent.isSynced()) {
                sent.setSynced(true);
                folderTable.save(sent);
            }
        }

        // Set Drafts path

        Folder drafts = folderAdapter.getItem(draftsSpinner.getSelectedItemPosition());
        if (!"-NONE-".equals(drafts.getName())) {
            account.setDraftsFolderName(drafts.getName());
            Log.d("Brasarex", "Setting Drafts folder: " + drafts);

            if (!drafts.isSynced()) {
                drafts.setSynced(true);
                folderTable.save(drafts);
            }
        }

        AccountTable accountTable = getComponent(AccountTable.class);
        // The account is saved after the chosen folders, then the activity, which must be an
        // AccountSetupActivity, moves on.
        accountTable.save(account);

        // Go to next
        ((AccountSetupActivity)getActivity()).showFinishFragment();
    }
}
