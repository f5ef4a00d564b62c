/*
 * Runs a step-by-step mail account setup wizard. It swaps screen fragments into one frame, drives
 * shared previous and next buttons, and keeps a single Account2 that every screen and helper task
 * fills in. Button clicks go to the current screen's callbacks, which call back into host methods
 * such as advance, navigateTo and finishSetup. Provider lookup and the IMAP and SMTP checks run as
 * AsyncTasks whose handles are kept in fields, and helper classes reach private state through the
 * static accessors. A certificate failure ends in a dialog that lists the server's chain with
 * SHA-1 fingerprints.
 */
package com.brasarex.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.brasarex.MMApp;
import com.brasarex.R;
import com.brasarex.service.MessagingService;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import org.apache.commons.codec.binary.Hex;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import unnamed.AccountSetupCallbacks;
import unnamed.AccountSetupEmailFragment;
import unnamed.AccountSetupFinishFragment;
import unnamed.AccountSetupIncomingFragment;
import unnamed.AccountSetupOptionsFragment;
import unnamed.AccountSetupWelcomeFragment;
import unnamed.AccountTable;
import unnamed.Account2;
import unnamed.AccountUtils;
import unnamed.AuthType;
import unnamed.CertException;
import unnamed.CertTrustListener;
import unnamed.ConnectionSecurity;
import unnamed.ConnectionSettings;
import unnamed.ErrorDialogClickListener;
import unnamed.FontLoader;
import unnamed.ImapValidationTask;
import unnamed.InternetChecker;
import unnamed.NetworkUnavailableToast;
import unnamed.ProviderDiscoveryTask;
import unnamed.RetryCallback;
import unnamed.SetupHost;
import unnamed.SmtpValidationTask;

/**
 * Screens talk to this activity through SetupHost. The back stack listener keeps currentFragment
 * and the buttons in step when the user pops a screen.
 */
public class AccountSetupActivity extends AppCompatActivity implements SetupHost, FragmentManager.OnBackStackChangedListener, View.OnClickListener {

    /**
     * Loaded once in onCreate and applied to both navigation buttons.
     */
    private Typeface typeface;
    private RelativeLayout buttonLayout;
    private Button prevButton;
    private Button nextButton;

    /**
     * Volatile so a value written on one thread is seen by reads on another, such as those through
     * peekAccount. It may stay null until getAccount creates it, onCreate loads it, or
     * onRestoreInstanceState brings it back.
     */
    private volatile Account2 account;

    /**
     * Set at once by replaceFragment and again by onBackStackChanged; it stays null until onStart
     * finds or installs a screen.
     */
    private AccountSetupCallbacks currentFragment;

    /**
     * Cleared once the email screen is shown, set again while the provider lookup is still running.
     */
    private boolean flowActive = true;

    /**
     * These handles let onStop cancel running checks. onStop does not touch providerTask; advance
     * treats any non-null providerTask as a lookup still in progress.
     */
    private AsyncTask<Void, Void, Throwable> imapTask;
    private AsyncTask<Void, Void, Throwable> smtpTask;
    private AsyncTask<Void, Void, ConnectionSettings> providerTask;

    // Accessors for the helper tasks and listeners.
    public static void setProviderTask(AccountSetupActivity activity, AsyncTask task) {
        // Accepts a raw AsyncTask, so a helper can pass null here to mark the provider lookup as
        // done.
        activity.providerTask = task;
    }

    public static Account2 peekAccount(AccountSetupActivity activity) {
        // Unlike getAccount, this never creates an account, so the result can be null.
        return activity.account;
    }

    public static boolean isFlowActive(AccountSetupActivity activity) {
        return activity.flowActive;
    }

    public static AccountSetupCallbacks getCurrentFragment(AccountSetupActivity activity) {
        return activity.currentFragment;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            final Window window = getWindow();
            // A translucent status bar is only requested on API 19 and above, which matches the
            // TargetApi annotation.
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        setContentView(R.layout.activity_setup);

        typeface = FontLoader.load(this, "fonts/Roboto-Regular.ttf");

        buttonLayout = (RelativeLayout) findViewById(R.id.button_layout);

        prevButton = (Button) findViewById(R.id.prev);
        // Arrows are 12dp: on the left for the previous button and on the right for the next one.
        // updateNavigation rebuilds the right arrow because the finish screen removes it.
        prevButton.setCompoundDrawables(new IconicsDrawable(this, GoogleMaterial.Icon.gmd_keyboard_arrow_left).colorRes(android.R.color.black).sizeDp(12), null, null, null);
        prevButton.setTypeface(typeface);
        prevButton.setOnClickListener(this);

        nextButton = (Button) findViewById(R.id.next);
        nextButton.setCompoundDrawables(null, null, new IconicsDrawable(this, GoogleMaterial.Icon.gmd_keyboard_arrow_right).colorRes(android.R.color.black).sizeDp(12), null);
        nextButton.setTypeface(typeface);
        nextButton.setOnClickListener(this);

        // Without this listener, a back press would leave currentFragment pointing at the screen
        // that was popped.
        getSupportFragmentManager().addOnBackStackChangedListener(this);

        // Outside edit mode, an account whose setup is unfinished is resumed. In edit mode, only
        // the id lookup below can load one.
        if (getIntent() == null || !getIntent().hasExtra("com.mailmeld.AccountSetup.account.editSettings"))
            account = MMApp.instance.getService(AccountTable.class).getSetupIncompleteAccount();

        // Fall back to the account id passed in the intent.
        if (account == null && getIntent() != null && getIntent().hasExtra("com.mailmeld.AccountSetup.account.id")) {
            // The default of -1 is never used here because hasExtra was checked first.
            long id = getIntent().getLongExtra("com.mailmeld.AccountSetup.account.id", -1);
            account = MMApp.instance.getService(AccountTable.class).findById(id);
        }

        // Don't allow any more accounts than permitted.
        if (MMApp.instance.getAccountCount() >= 1 && !MMApp.instance.hasPaidLicense())
            finish();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // After recreation, the fragment manager has restored the screen but the field is empty,
        // so the screen is re-attached and the buttons are synced.
        if (currentFragment == null && getSupportFragmentManager().findFragmentById(R.id.fragment_frame) != null) {
            currentFragment = (AccountSetupCallbacks) getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
            updateNavigation();
        }

        // Picks the first screen: welcome when no accounts exist, incoming settings in edit mode,
        // otherwise email entry.
        if (currentFragment == null) {
            if (MMApp.instance.getAccountList().isEmpty()) {
                replaceFragment(new AccountSetupWelcomeFragment());
            } else if (getIntent() != null && getIntent().hasExtra("com.mailmeld.AccountSetup.account.editSettings")) {
                showIncomingFragment();
            } else {
                replaceFragment(new AccountSetupEmailFragment());
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // cancel(true) may interrupt the worker thread. Clearing the field means later code sees
        // no running check.
        if (imapTask != null) {
            imapTask.cancel(true);
            imapTask = null;
        }

        if (smtpTask != null) {
            smtpTask.cancel(true);
            smtpTask = null;
        }
    }

    @Override
    public void onClick(View view) {
        // Clicks that arrive before any screen is attached are ignored.
        if (currentFragment == null || !(currentFragment instanceof AccountSetupCallbacks)) {
            return;
        }

        AccountSetupCallbacks callbacks = (AccountSetupCallbacks) currentFragment;

        // Each screen decides what the buttons mean: previous calls onRetry and next calls
        // onComplete.
        if (view == prevButton) {
            callbacks.onRetry();
        } else if (view == nextButton) {
            callbacks.onComplete();
        }
    }

    @Override
    public void onBackStackChanged() {
        // After a pop, the frame holds the earlier screen. The cast requires every screen placed
        // here to implement AccountSetupCallbacks.
        currentFragment = (AccountSetupCallbacks) getSupportFragmentManager().findFragmentById(R.id.fragment_frame);

        updateNavigation();
    }

    @Override
    public void onBackPressed() {
        // In edit mode, Back closes the wizard instead of stepping back through screens.
        if (getIntent() != null && getIntent().hasExtra("com.mailmeld.AccountSetup.account.editSettings"))
            finish();
        else super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The partly filled account is saved so entered data survives recreation, which requires
        // Account2 to be Serializable.
        if (account != null) {
            outState.putSerializable("com.mailmeld.AccountSetup.account", account);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState.containsKey("com.mailmeld.AccountSetup.account")) {
            // Replaces whatever onCreate loaded with the saved copy, so edits made before
            // recreation win.
            account = (Account2) savedInstanceState.getSerializable("com.mailmeld.AccountSetup.account");
        }
    }

    public void showIncomingFragment() {
        replaceFragment(new AccountSetupIncomingFragment());
    }

    public void showOptionsFragment() {
        // In edit mode, confirming the incoming settings runs pending syncs and closes the wizard
        // instead of moving on to the options screen.
        if (getIntent().hasExtra("com.mailmeld.AccountSetup.account.editSettings")) {
            MessagingService.runPendingSyncs();
            finish();
        } else {
            replaceFragment(new AccountSetupOptionsFragment());
        }
    }

    public void showFinishFragment() {
        replaceFragment(new AccountSetupFinishFragment());
    }

    @Override
    public Account2 getAccount() {
        // Created on first use, so callers of this method never receive null.
        if (account == null) {
            account = new Account2();
        }
        return account;
    }

    @Override
    public void setNextEnabled(boolean enabled) {
        nextButton.setEnabled(enabled);
        // Alpha 255 is fully opaque and 128 roughly half, which marks the button as disabled.
        AccountUtils.setViewAlpha(nextButton, enabled ? 255 : 128);
    }

    @Override
    public void setNavigationEnabled(boolean enabled) {
        // Both buttons are enabled or disabled together, for example while a check is running.
        setNextEnabled(enabled);

        prevButton.setEnabled(enabled);
        AccountUtils.setViewAlpha(prevButton, enabled ? 255 : 128);
    }

    private void updateNavigation() {
        // The welcome screen hides the whole button bar.
        if (currentFragment instanceof AccountSetupWelcomeFragment) {
            buttonLayout.setVisibility(View.GONE);
        } else {
            buttonLayout.setVisibility(View.VISIBLE);
        }

        // On the finish screen the next button loses its arrow and shows the finish label.
        if (currentFragment instanceof AccountSetupFinishFragment) {
            nextButton.setCompoundDrawables(null, null, null, null);
            nextButton.setText(R.string.account_setup_finish);
            prevButton.setVisibility(View.INVISIBLE);
        } else {
            nextButton.setCompoundDrawables(null, null, new IconicsDrawable(this, GoogleMaterial.Icon.gmd_keyboard_arrow_right).colorRes(android.R.color.black).sizeDp(12), null);
            nextButton.setText(R.string.account_setup_next);
            prevButton.setVisibility(View.VISIBLE);
        }

        if (currentFragment instanceof AccountSetupEmailFragment) {
            // Cleared here on the email screen. advance sets it again if the user presses next
            // while a provider lookup is still pending.
            flowActive = false;
        }

        // No way back from the email, options and finish screens.
        if ((currentFragment instanceof AccountSetupEmailFragment) ||
                (currentFragment instanceof AccountSetupOptionsFragment) ||
                (currentFragment instanceof AccountSetupFinishFragment)) {
            // This block runs last on purpose: it overrides the visibility that the finish branch
            // above set, hiding previous on email, options and finish.
            prevButton.setVisibility(View.INVISIBLE);
        } else {
            prevButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void replaceFragment(Fragment fragment) {
        // Assigned before the commit runs asynchronously, so updateNavigation already sees the new
        // screen.
        currentFragment = (AccountSetupCallbacks) fragment;

        updateNavigation();

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The first two animations play on forward replacement, and the last two play when the
        // back stack is popped.
        transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
        transaction.replace(R.id.fragment_frame, fragment);

        // The email, welcome and options screens are not kept on the back stack.
        if (!(fragment instanceof AccountSetupEmailFragment) &&
                !(fragment instanceof AccountSetupWelcomeFragment) &&
                !(fragment instanceof AccountSetupOptionsFragment)) {
            // Only screens added here can be returned to with Back. Leaving out email, welcome and
            // options makes Back from those exit or skip past them.
            transaction.addToBackStack(null);
        }

        try {
            // commitAllowingStateLoss lets a screen change happen even after onSaveInstanceState,
            // for example from a task finishing in the background.
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
            // Ignore exception
        }
    }

    @Override
    public void goBack() {
        // Starts provider discovery with this activity as host and keeps the handle that advance
        // checks.
        providerTask = new ProviderDiscoveryTask(this).execute();
    }

    @Override
    public void advance() {
        // While a lookup is pending, the current screen shows a progress message and flowActive is
        // set, so the flow can continue once the lookup ends; nothing else happens now.
        if (providerTask != null) {
            currentFragment.onProgress(R.string.account_setup_lookup_message);
            flowActive = true;
            return;
        }

        // With no IMAP host known, or when the account is an MX provider, the user must enter
        // incoming settings by hand. Otherwise the known settings go straight to IMAP validation.
        if (TextUtils.isEmpty(account.getImapHost()) || account.isMxProvider()) {
            showIncomingFragment();
        } else {
            finishSetup();
        }
    }

    @Override
    public void navigateTo(ConnectionSettings connectionSettings) {
        String[] emailParts = AccountUtils.splitAddress(account.getEmail());

        String domain = emailParts[1];
        String localPart = emailParts[0];

        // The entered password is written back unchanged and reused below for SMTP.
        String password = account.getImapPassword();

        String username = connectionSettings.imapUsernameType.replaceAll("%EMAILADDRESS%", account.getEmail());
        username = username.replaceAll("%EMAILLOCALPART%", localPart);
        username = username.replaceAll("%EMAILDOMAIN%", domain);

        account.setImapUsername(username);
        account.setImapPassword(password);

        // When the provider gives no SMTP template, the IMAP username is reused.
        if (connectionSettings.smtpUsernameType != null) {
            String smtpUsername = connectionSettings.smtpUsernameType.replaceAll("%EMAILADDRESS%", account.getEmail());
            smtpUsername = smtpUsername.replaceAll("%EMAILLOCALPART%", localPart);
            smtpUsername = smtpUsername.replaceAll("%EMAILDOMAIN%", domain);
            account.setSmtpUsername(smtpUsername);
        } else {
            account.setSmtpUsername(username);
        }

        // Use IMAP password for SMTP authorization
        account.setSmtpPassword(password);

        account.setImapHost(connectionSettings.imapHostname);
        // A port of 0 means the provider gave none, so the defaults are 993 for IMAP and 587 for
        // SMTP.
        account.setImapPort(connectionSettings.imapPort == 0 ? 993 : connectionSettings.imapPort);
        account.setSmtpHost(connectionSettings.smtpHostname);
        account.setSmtpPort(connectionSettings.smtpPort == 0 ? 587 : connectionSettings.smtpPort);

        // SSL and STARTTLS map directly. Any other or missing IMAP value falls back to SSL/TLS,
        // while an unknown SMTP value below falls back to STARTTLS.
        if ("SSL".equals(connectionSettings.imapSocketType)) {
            account.setImapConnectionSecurity(ConnectionSecurity.SSL_TLS_REQUIRED);
        } else if ("STARTTLS".equals(connectionSettings.imapSocketType)) {
            account.setImapConnectionSecurity(ConnectionSecurity.STARTTLS_REQUIRED);
        } else {
            account.setImapConnectionSecurity(ConnectionSecurity.SSL_TLS_REQUIRED);
        }

        // ENCRYPTED selects CRAM-MD5 and XOAUTH2 maps to itself; anything else, including null,
        // selects plain authentication.
        if ("ENCRYPTED".equals(connectionSettings.imapPasswordType)) {
            account.setImapPasswordType(AuthType.CRAM_MD5);
        } else if ("XOAUTH2".equals(connectionSettings.imapPasswordType)) {
            account.setImapPasswordType(AuthType.XOAUTH2);
        } else {
            account.setImapPasswordType(AuthType.PLAIN);
        }

        if ("SSL".equals(connectionSettings.smtpSocketType)) {
            account.setSmtpConnectionSecurity(ConnectionSecurity.SSL_TLS_REQUIRED);
        } else if ("STARTTLS".equals(connectionSettings.smtpSocketType)) {
            account.setSmtpConnectionSecurity(ConnectionSecurity.STARTTLS_REQUIRED);
        } else {
            account.setSmtpConnectionSecurity(ConnectionSecurity.STARTTLS_REQUIRED);
        }

        if ("ENCRYPTED".equals(connectionSettings.smtpPasswordType)) {
            account.setSmtpPasswordType(AuthType.CRAM_MD5);
        } else if ("XOAUTH2".equals(connectionSettings.smtpPasswordType)) {
            account.setSmtpPasswordType(AuthType.XOAUTH2);
        } else {
            account.setSmtpPasswordType(AuthType.PLAIN);
        }

        // Display names are left empty, and special folder names come from localized strings.
        account.setFriendlyName("");
        account.setOutgoingName("");
        account.setDraftsFolderName(getString(R.string.special_mailbox_name_drafts));
        account.setTrashFolderName(getString(R.string.special_mailbox_name_trash));
        // Yahoo's spam folder is called "Bulk Mail"
        if (connectionSettings.imapHostname.toLowerCase(Locale.US).endsWith(".yahoo.com"))
            account.setSpamFolderName("Bulk Mail");
        account.setSentFolderName(getString(R.string.special_mailbox_name_sent));

        account.setDeletePolicy(2);

        // The MX provider flag stored here is what advance checks to decide between manual entry
        // and validation.
        account.setMxProvider(connectionSettings.mxProvider);
    }

    @Override
    public void finishSetup() {
        // Only IMAP validation starts here; SMTP validation is started separately through
        // validateSmtp.
        imapTask = new ImapValidationTask(this).execute();
    }

    @Override
    public void closeSetup() {
        finish();
    }

    /**
     * A static bridge that lets helper tasks start the private SMTP check.
     */
    public static void validateSmtp(AccountSetupActivity activity) {
        activity.startSmtpValidation();
    }

    private void startSmtpValidation() {
        smtpTask = new SmtpValidationTask(this).execute();
    }

    public void showCertificateError(CertException certException, boolean search, RetryCallback callback) {
        Log.e("Brasarex", "Handling Cert Error", certException);

        // With a certificate chain, the user may inspect and accept it. Without one, a
        // non-cancelable dialog offers only to edit the details.
        if (certException.getCertificates() != null) {

            showCertificateDialog(R.string.account_setup_failed_dlg_certificate_message_fmt, certException, search, callback);

        } else {

            new AlertDialog.Builder(this)
                    .setTitle(R.string.account_setup_failed_dlg_title)
                    .setMessage(getString(R.string.account_setup_failed_dlg_server_message_fmt,
                            certException.getMessage() == null
                                    ? ""
                                    : certException.getMessage()))
                    .setCancelable(false)
                    .setPositiveButton(R.string.account_setup_failed_dlg_edit_details_action,
                            new ErrorDialogClickListener(this, search))
                    .show();
        }
    }

    private void showCertificateDialog(int id, CertException cert, boolean search, RetryCallback callback) {
        // Uses the innermost message up to two levels deep. For a CertException wrapping an
        // IOException that wraps a handshake error, the handshake error's text is shown.
        String message = "Unknown Error";
        if (cert != null) {
            if (cert.getCause() != null) {
                if (cert.getCause().getCause() != null) {
                    message = cert.getCause().getCause().getMessage();
                } else {
                    message = cert.getCause().getMessage();
                }
            } else {
                message = cert.getMessage();
            }
        }
        StringBuilder chainInfo = new StringBuilder(100);
        // display certificate chain information
        MessageDigest sha1 = null;
        try {
            // If SHA-1 is unavailable, sha1 stays null and fingerprints are left out of the
            // dialog.
            sha1 = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            Log.e("Brasarex", "Error while initializing MessageDigest", e);
        }
        final X509Certificate[] chain = cert.getCertificates();
        // We already know chain != null
        for (int i = 0; i < chain.length; i++) {
            // For each chain entry the dialog lists its index, subject, matching alternative
            // names, issuer and fingerprint.
            chainInfo.append("Certificate chain[").append(i).append("]:\n");
            chainInfo.append("Subject: ").
                    append(chain[i].getSubjectDN().toString())
                    .append("\n");

            // list the subjectAltNames that match the configured hosts
            try {
                final Collection<List<?>> subjectAlternativeNames =
                        chain[i].getSubjectAlternativeNames();
                if (subjectAlternativeNames != null) {
                    StringBuilder altNamesText = new StringBuilder();
                    altNamesText.append("Subject has ").append(subjectAlternativeNames.size()).
                            append(" alternative names\n");

                    // we need these for matching
                    String storeURI = account.getImapHost();
                    String transportURI = account.getSmtpHost();

                    for (List<?> altName : subjectAlternativeNames) {
                        // Each alternative name is a two-item list holding an Integer type and a
                        // value. Types 1, 2, 6 and 7 (email, DNS name, URI and IP address) carry
                        // String values; the rest are logged and skipped.
                        Integer type = (Integer) altName.get(0);
                        Object o = altName.get(1);
                        String altNameText;
                        switch (type) {
                            case 0:
                                Log.w("Brasarex", "SubjectAltName of type OtherName not supported.");
                                continue;
                            case 1:
                                // RFC822Name
                                altNameText = (String) o;
                                break;
                            case 2:
                                // DNSName
                                altNameText = (String) o;
                                break;
                            case 3:
                                Log.w("Brasarex", "unsupported SubjectAltName of type x400Address");
                                continue;
                            case 4:
                                Log.w("Brasarex", "unsupported SubjectAltName of type directoryName");
                                continue;
                            case 5:
                                Log.w("Brasarex", "unsupported SubjectAltName of type ediPartyName");
                                continue;
                            case 6:
                                altNameText = (String) o;
                                break;
                            case 7:
                                altNameText = (String) o;
                                break;
                            default:
                                Log.w("Brasarex", "unsupported SubjectAltName of unknown type");
                                continue;
                        }
                        // A name is listed if it equals either host, ignoring case. A wildcard
                        // such as *.mail.example.com is listed when a host ends with
                        // mail.example.com, for example imap.mail.example.com.
                        if (altNameText.equalsIgnoreCase(storeURI) ||
                                altNameText.equalsIgnoreCase(transportURI)) {
                            altNamesText.append("Subject(alt): ").append(altNameText).append(",...\n");
                        } else if (altNameText.startsWith("*.")) {
                            if (storeURI.endsWith(altNameText.substring(2)) ||
                                    transportURI.endsWith(altNameText.substring(2))) {
                                altNamesText.append("Subject(alt): ").append(altNameText).append(",...\n");
                            }
                        }
                    }
                    // The count line gives all alternative names, even though only the matching
                    // ones are listed under it.
                    chainInfo.append(altNamesText);
                }
            } catch (Exception e1) {
                //don't fail just because extracting a subject alternative name failed
                // but at least make aware of the error
                Log.w("Brasarex", "cannot display SubjectAltNames in dialog", e1);
            }

            chainInfo.append("Issuer: ")
                    .append(chain[i].getIssuerDN().toString())
                    .append("\n");
            if (sha1 != null) {
                // Reset so each fingerprint covers only this certificate's encoded bytes.
                sha1.reset();
                try {
                    // Produces 40 hex characters for the 20-byte SHA-1 digest.
                    char[] sha1sum = Hex.encodeHex(
                            sha1.digest(chain[i].getEncoded()));
                    chainInfo.append("Fingerprint (SHA-1): ").
                            append(new String(sha1sum)).
                            append("\n");
                } catch (CertificateEncodingException e) {
                    Log.e("Brasarex", "Error while encoding certificate", e);
                }
            }
        }
        // The chosen message fills the format string, and the chain details follow after a space.
        StringBuilder message2 = new StringBuilder(getString(id, message));
        message2.append(" ").append(chainInfo.toString());
        // Accepting hands the chain and retry callback to CertTrustListener. Rejecting only
        // dismisses the dialog, and so does cancelling.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.account_setup_failed_dlg_invalid_certificate_title))
                .setMessage(message2.toString())
                .setCancelable(true)
                .setPositiveButton(
                        getString(R.string.account_setup_failed_dlg_invalid_certificate_accept),
                        new CertTrustListener(this, search, chain, callback))
                .setNegativeButton(
                        getString(R.string.account_setup_failed_dlg_invalid_certificate_reject), null)
                .show();
    }

    public boolean checkInternet() {
        // The toast is posted with runOnUiThread because this may be called from a background
        // task.
        boolean hasInternetAccess = InternetChecker.hasInternetAccess(this);

        if (!hasInternetAccess) {
            runOnUiThread(new NetworkUnavailableToast(this));
        }

        return hasInternetAccess;
    }

    public static String readFully(AccountSetupActivity activity, InputStream stream) {
        return activity.readStream(stream);
    }

    private String readStream(InputStream stream) {
        final Scanner scanner = new Scanner(stream);
        // The start-of-input delimiter makes next() return the whole stream as one token. An empty
        // stream makes next() throw NoSuchElementException to the caller.
        scanner.useDelimiter("\\A");

        try {
            return scanner.next();
        } catch (OutOfMemoryError e) {
            try {
                // read the input line by line into a StringBuilder
                BufferedReader r = new BufferedReader(new InputStreamReader(stream));
                StringBuilder builder = new StringBuilder( stream.available() );
                String line = null;
                while ((line = r.readLine()) != null) {
                    builder.append(line);
                }
                return builder.toString();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } finally {
            // Closing the Scanner also closes the stream it wraps.
            scanner.close();
        }

        // Reached only when the line-by-line fallback fails.
        return null;
    }
}
