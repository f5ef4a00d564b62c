package com.brasarex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.ContactsContract;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.providers.contacts.AddressBookProvider;
import com.android.vending.StoreBillingService;
import com.brasarex.MMApp;
import com.brasarex.provider.ProviderSettingsServer;
import com.brasarex.service.MessagingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.Account2;
import unnamed.AccountTable;
import unnamed.AuthType;
import unnamed.ConnectionSecurity;
import unnamed.Folder;
import unnamed.FolderDao;
import unnamed.LongKeyMap;
import unnamed.MessageDao;
import unnamed.MimeTypes;
import unnamed.RemoteStore;
import unnamed.RemoteStoreException;

/**
 * The Android system's part under Robolectric: it opens the launcher activity as a tap on the
 * icon does, keeps the activity stack, creates the services the app starts and hands them their
 * intents, delivers explicit broadcasts and due alarms, and waits for the app's background work.
 * It shows the screen as text and as a PNG, and carries out a user's steps.
 */
public class Host {
    /** The store's billing service; a test may put its own here before the app starts. */
    public static IBinder billing;
    /** The provider-settings, crash-report and billing stand-in server (stubs/), one per run. */
    public static ProviderSettingsServer providerServer;

    public final MMApp app;
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** The intents the app started that no activity of the app takes (viewers, choosers, dialers). */
    public final List<Intent> outside = new ArrayList<>();
    private final Map<ActivityController<? extends Activity>, IntentForResult> requests = new HashMap<>();
    // the app's latest request to another app for a result (a file chooser), and the activity that made it
    private IntentForResult asked;
    private Activity asker;
    // the activities that are started and not stopped: at most the top one
    private final java.util.Set<ActivityController<? extends Activity>> started = new java.util.HashSet<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<Class<?>, Integer> startIds = new HashMap<>();
    private final Map<ScheduledAlarm, Long> alarmsSeen = new java.util.IdentityHashMap<>();
    private int broadcastsSeen;
    // while the process shuts down, nothing of it starts; once the app has ended its own process, the next start is a new one
    private boolean closing;
    private boolean ended;
    private int toastsSeen;
    // the names of the print jobs the app handed to the print service, until the screen shows them
    private static final List<String> printJobs = new ArrayList<>();

    /**
     * What the device holds before the app starts: the store's billing service, the address
     * book, and the settings that point the app's servers at this machine. TestMMApp calls it
     * before MMApp.onCreate.
     */
    public static void prepare(Application app) {
        // a new process: the support library's broadcast manager starts empty
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "com.android.vending.StoreBillingService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "com.android.vending.StoreBillingService"),
                billing != null ? billing : new StoreBillingService(app));
        Robolectric.setupContentProvider(AddressBookProvider.class, ContactsContract.AUTHORITY);
        try {
            if (providerServer == null) {
                providerServer = new ProviderSettingsServer(new File("stubs/com/brasarex/provider/providers.txt"));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("provider_settings_url", providerServer.providerUrl())
                .putString("crash_report_url", providerServer.crashReportUrl())
                .putString("billing_url", providerServer.billingUrl())
                .commit();
        // MX lookups go to this machine, where no DNS server answers, instead of the network's
        System.setProperty("dns.server", "localhost");
    }

    public Host() {
        app = (MMApp) RuntimeEnvironment.getApplication();
    }

    /** Opens the launcher activity as a tap on the app's icon does, and lets the app settle. */
    public Activity launch() {
        revive();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        start(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), null);
        settle();
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Runs the main thread, the components the app starts and its background work until all is quiet. */
    public void settle() {
        int quiet = 0;
        for (int i = 0; i < 3000 && quiet < 5; i++) {
            boolean acted = dispatch();
            if (acted || busy()) {
                quiet = 0;
            } else {
                quiet++;
            }
            sleep(10);
        }
    }

    /** Moves the clock on, so that delayed work and alarms come due, and settles. */
    public void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        // the display draws a frame, which moves on what animates by scrolling (a drawer sliding open)
        frame();
        settle();
    }

    private boolean dispatch() {
        boolean acted = false;
        shadowOf(Looper.getMainLooper()).idle();
        // the app ended its own process: its activities, services and memory go, as the system's kill does
        if (ShadowProcess.wasKilled(android.os.Process.myPid())) {
            ShadowProcess.clearKilledProcesses();
            close();
            ended = true;
            return true;
        }
        ShadowApplication shadowApp = shadowOf(app);
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            // Robolectric lists bound services here too; only the app's own are started
            if (app.getPackageName().equals(component(intent).getPackageName())) {
                startService(intent);
            }
            acted = true;
        }
        while ((intent = shadowApp.getNextStoppedService()) != null) {
            stopService(serviceClass(intent));
            acted = true;
        }
        for (Class<?> cls : new ArrayList<>(services.keySet())) {
            ShadowService shadow = shadowOf(services.get(cls).get());
            // stopSelf(id) stops the service only if no later start has come in since
            if (shadow.isStoppedBySelf() && (shadow.getStopSelfId() <= 0 || shadow.getStopSelfId() == startIds.get(cls))) {
                stopService(cls);
                acted = true;
            }
        }
        List<Intent> broadcasts = shadowApp.getBroadcastIntents();
        while (broadcastsSeen < broadcasts.size()) {
            Intent broadcast = broadcasts.get(broadcastsSeen++);
            // implicit broadcasts reach the registered receivers through Robolectric itself
            if (broadcast.getComponent() != null) {
                receive(broadcast);
                acted = true;
            }
        }
        AlarmManager alarms = (AlarmManager) app.getSystemService(AlarmManager.class);
        List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        alarmsSeen.keySet().retainAll(scheduled);
        for (ScheduledAlarm alarm : scheduled) {
            long now = SystemClock.elapsedRealtime();
            alarmsSeen.putIfAbsent(alarm, now);
            // the app reads the real clock, which advancing the Host's clock leaves alone: an RTC alarm is due
            // by the real time plus the time advanced since the Host first saw it
            if (alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP) {
                now = System.currentTimeMillis() + now - alarmsSeen.get(alarm);
            }
            if (alarm.operation != null && alarm.triggerAtTime <= now && !closing) {
                alarms.cancel(alarm.operation);
                fire(alarm.operation);
                acted = true;
            }
        }
        IntentForResult started;
        while ((started = shadowOf(app).getNextStartedActivityForResult()) != null) {
            if (!closing) {
                start(started.intent, started.requestCode >= 0 ? started : null);
            }
            acted = true;
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            if (controller.get().isFinishing()) {
                finish(controller);
                acted = true;
            }
        }
        return acted;
    }

    /** True while a thread of the app runs or sleeps (the push connections' waits on the server aside). */
    private boolean busy() {
        if (!shadowOf(Looper.getMainLooper()).isIdle()) {
            return true;
        }
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            // a handler thread (an intent service's) with a message to handle or at work
            Looper looper = entry.getKey() instanceof HandlerThread ? ((HandlerThread) entry.getKey()).getLooper() : null;
            if (looper != null && !shadowOf(looper).isIdle()) {
                return true;
            }
            Thread.State state = entry.getKey().getState();
            StackTraceElement[] frames = entry.getValue();
            boolean sleeping = state == Thread.State.TIMED_WAITING && frames.length > 0
                    && frames[0].getClassName().equals("java.lang.Thread") && frames[0].getMethodName().startsWith("sleep");
            if ((state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED || sleeping) && entry.getKey() != Thread.currentThread()) {
                boolean app = false;
                boolean push = false;
                for (StackTraceElement frame : frames) {
                    String cls = frame.getClassName();
                    // a push connection waiting for the server's news in IDLE, with no app work above it
                    push |= !app && cls.equals("org.eclipse.angus.mail.imap.IMAPFolder") && frame.getMethodName().equals("idle");
                    app |= cls.startsWith("unnamed.") || cls.startsWith("com.brasarex.") && !cls.startsWith("com.brasarex.host.");
                }
                if (app && !push) {
                    return true;
                }
            }
        }
        return false;
    }

    private void startService(Intent intent) {
        Class<? extends Service> cls = serviceClass(intent);
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls, intent).create();
            services.put(cls, controller);
            startIds.put(cls, 0);
        }
        int startId = startIds.get(cls) + 1;
        startIds.put(cls, startId);
        controller.withIntent(intent).startCommand(0, startId);
    }

    private void stopService(Class<?> cls) {
        ServiceController<? extends Service> controller = services.remove(cls);
        if (controller != null) {
            controller.destroy();
        }
    }

    private ComponentName component(Intent intent) {
        if (intent.getComponent() != null) {
            return intent.getComponent();
        }
        ServiceInfo info = app.getPackageManager().resolveService(intent, 0).serviceInfo;
        return new ComponentName(info.packageName, info.name);
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Service> serviceClass(Intent intent) {
        return (Class<? extends Service>) load(component(intent).getClassName());
    }

    private void receive(Intent intent) {
        try {
            BroadcastReceiver receiver = (BroadcastReceiver) load(intent.getComponent().getClassName()).newInstance();
            receiver.onReceive(app, intent);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void fire(PendingIntent operation) {
        revive();
        ShadowPendingIntent pending = shadowOf(operation);
        Intent intent = pending.getSavedIntent();
        // as a send would, a one-shot PendingIntent is used up
        if ((pending.getFlags() & PendingIntent.FLAG_ONE_SHOT) != 0) {
            operation.cancel();
        }
        if (pending.isBroadcast()) {
            if (intent.getComponent() != null) {
                receive(intent);
            } else {
                app.sendBroadcast(intent);
            }
        } else if (pending.isService() || pending.isForegroundService()) {
            startService(intent);
        } else {
            start(intent, null);
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent, IntentForResult request) {
        Class<? extends Activity> cls;
        if (intent.getComponent() != null) {
            cls = (Class<? extends Activity>) load(intent.getComponent().getClassName());
        } else {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info == null || !info.activityInfo.packageName.equals(app.getPackageName())) {
                outside.add(intent);
                if (request != null) {
                    asked = request;
                    asker = top();
                }
                System.out.println("(to another app: " + intent + ")");
                return;
            }
            cls = (Class<? extends Activity>) load(info.activityInfo.name);
        }
        ActivityController<? extends Activity> current = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                finish(stack.get(stack.size() - 1));
            }
            current = null;
        } else if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || current != null && current.get().getClass() == cls
                && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().getClass() == cls) {
                    while (stack.size() > i + 1) {
                        finish(stack.get(stack.size() - 1));
                    }
                    stack.get(i).newIntent(intent);
                    return;
                }
            }
        }
        if (current != null && started.remove(current)) {
            current.pause().stop();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        stack.add(controller);
        if (request != null) {
            requests.put(controller, request);
        }
        // as on Android, finish() in onCreate skips the rest of the start
        if (!controller.create().get().isFinishing()) {
            controller.start().postCreate(null).resume().visible().topActivityResumed(true).windowFocusChanged(true);
            started.add(controller);
        }
    }

    private void finish(ActivityController<? extends Activity> controller) {
        int index = stack.indexOf(controller);
        boolean wasTop = index == stack.size() - 1;
        stack.remove(controller);
        Activity activity = controller.get();
        if (wasTop && started.remove(controller)) {
            controller.pause().stop();
        }
        controller.destroy();
        IntentForResult request = requests.remove(controller);
        if (wasTop && !stack.isEmpty()) {
            ActivityController<? extends Activity> previous = stack.get(stack.size() - 1);
            if (request != null) {
                shadowOf(previous.get()).receiveResult(request.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
            }
            previous.restart().resume();
            started.add(previous);
        }
    }

    private Class<?> load(String name) {
        try {
            return Class.forName(name, true, app.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * An account of the server's user on its plain IMAP and SMTP ports, stored as the setup's finish leaves it (its
     * identity and contact, the folders fetched and given their roles, INBOX and Sent synced), then synced.
     */
    public Account2 addAccount(MailServer server, String email) {
        Account2 account = new Account2();
        account.setEmail(email);
        account.setImapHost(MailServer.HOST);
        account.setImapPort(server.imapPort);
        account.setImapConnectionSecurity(ConnectionSecurity.NONE);
        account.setImapUsername(MailServer.USER);
        account.setImapPassword(MailServer.PASSWORD);
        account.setImapPasswordType(AuthType.PLAIN);
        account.setSmtpHost(MailServer.HOST);
        account.setSmtpPort(server.smtpPort);
        account.setSmtpConnectionSecurity(ConnectionSecurity.NONE);
        account.setSmtpUsername(MailServer.USER);
        account.setSmtpPassword(MailServer.PASSWORD);
        account.setSmtpPasswordType(AuthType.PLAIN);
        account.setDraftsFolderName("Drafts");
        account.setSentFolderName("Sent");
        account.setTrashFolderName("Trash");
        account.setArchiveFolderName("Archive");
        account.setSpamFolderName("Junk");
        account.setSetupCompleted(true);
        app.getService(AccountTable.class).insert(account);
        try {
            MessagingService.fetchFolders(account);
        } catch (RemoteStoreException e) {
            throw new IllegalStateException(e);
        }
        FolderDao folders = app.getService(FolderDao.class);
        for (String name : new String[] {"INBOX", "Sent"}) {
            Folder folder = folders.getFolderByName(account.getTypedId(), name);
            folder.setSynced(true);
            folders.update(folder);
        }
        MessagingService.startAccountSync(account.getTypedId(), false);
        settle();
        return app.getAccount(account.getTypedId());
    }

    /**
     * The end of the process, for a test's @After: push connections close (as on ACTION_SHUTDOWN), the activities and
     * services end, and the static state the next test's app would inherit here (but not in a new process) is dropped.
     */
    public void close() {
        closing = true;
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        settle();
        for (Account2 account : app.getAccountList()) {
            RemoteStore.resetStore(account);
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (started.remove(stack.get(i))) {
                stack.get(i).pause().stop();
            }
            stack.remove(i).destroy();
        }
        for (Class<?> cls : new ArrayList<>(services.keySet())) {
            stopService(cls);
        }
        ((LongKeyMap<?>) ReflectionHelpers.getStaticField(MessagingService.class, "accountSyncing")).clear();
        ((java.util.Collection<?>) ReflectionHelpers.getStaticField(MessagingService.class, "pendingFetchIds")).clear();
        ((LongKeyMap<?>) ReflectionHelpers.getStaticField(MessageDao.class, "folderUidCache")).clear();
        // the activity that asked another app for a file is gone
        asked = null;
        closing = false;
    }

    /** A start of the app after it ended its own process: a new process, over the same databases and files. */
    private void revive() {
        if (ended) {
            ended = false;
            app.onCreate();
        }
    }

    /** The app's process ends and starts again over the same databases and files. */
    public void restart() {
        close();
        app.onCreate();
        settle();
    }

    // ---- what the user sees and does

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        if (top() != null) {
            roots.add(top().getWindow().getDecorView());
        }
        // the windows shown over it (dialogs, popups), topmost last
        List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        for (View window : windows) {
            boolean activity = false;
            for (ActivityController<? extends Activity> controller : stack) {
                activity |= controller.get().getWindow().getDecorView() == window;
            }
            if (!activity && window.isShown()) {
                roots.add(window);
            }
        }
        return roots;
    }

    /** The visible texts of the screen, top activity first, then the windows over it, the app's notifications, new toasts. */
    public String screen() {
        StringBuilder out = new StringBuilder("== " + (top() == null ? "(no activity)" : top().getClass().getSimpleName()) + " ==\n");
        for (View root : roots()) {
            texts(root, out);
        }
        for (StatusBarNotification shown : notifications().getActiveNotifications()) {
            Notification notification = shown.getNotification();
            out.append("(notification) ").append(notification.extras.getCharSequence(Notification.EXTRA_TITLE)).append('\n');
            if (notification.extras.getCharSequence(Notification.EXTRA_TEXT) != null) {
                out.append(notification.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
            }
            for (int i = 0; notification.actions != null && i < notification.actions.length; i++) {
                out.append("(action) ").append(notification.actions[i].title).append('\n');
            }
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        while (toastsSeen < toasts.size()) {
            out.append("(toast) ").append(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()).append('\n');
            toastsSeen = toasts.size();
        }
        for (String job : printJobs) {
            out.append("(printing) ").append(job).append('\n');
        }
        printJobs.clear();
        return out.toString();
    }

    /** What the user sees: shown, and on the screen (off screen, such as the other pages of a pager, counts as hidden). */
    private static boolean onScreen(View view) {
        return view.isShown() && view.getGlobalVisibleRect(new Rect());
    }

    private void texts(View view, StringBuilder out) {
        if (!onScreen(view)) {
            return;
        }
        // a switch or check box shows its state beside its text
        String state = view instanceof Checkable ? ((Checkable) view).isChecked() ? "[on]" : "[off]" : null;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String id = view.getId() > 0 ? idName(view) : null;
            if (view instanceof EditText) {
                out.append("[").append(id).append("] ").append(text.getText().length() > 0 ? text.getText() : text.getHint() != null ? "(" + text.getHint() + ")" : "").append('\n');
            } else if (text.getText().length() > 0) {
                out.append(text.getText()).append(state != null ? " " + state : "").append('\n');
                state = null;
            }
        }
        if (state != null) {
            out.append(state).append('\n');
        }
        // a web view draws nothing here; what it shows is the page Robolectric keeps, as plain text
        ShadowWebView.LoadDataWithBaseURL page = view instanceof WebView ? shadowOf((WebView) view).getLastLoadDataWithBaseURL() : null;
        if (page != null) {
            String html = page.data.replaceAll("(?is)<head.*?</head>|<style.*?</style>|<script.*?</script>", "");
            out.append(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().trim()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }

    private String idName(View view) {
        if ((view.getId() >>> 24) == 0) {
            return String.valueOf(view.getId());
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return String.valueOf(view.getId());
        }
    }

    /** Saves the screen, with its dialogs on top, as a PNG (real pixels need @GraphicsMode(NATIVE)). */
    public File screenshot(File png) throws IOException {
        Bitmap bitmap = frame();
        if (bitmap == null) {
            // no activity: the home screen, blank
            DisplayMetrics display = app.getResources().getDisplayMetrics();
            bitmap = Bitmap.createBitmap(display.widthPixels, display.heightPixels, Bitmap.Config.ARGB_8888);
        }
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }

    private Bitmap frame() {
        if (top() == null) {
            return null;
        }
        View decor = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View root : roots()) {
            canvas.save();
            float[] at = offset(root);
            canvas.translate(at[0], at[1]);
            root.draw(canvas);
            canvas.restore();
        }
        return bitmap;
    }

    /** Where a window stands on the screen: the activity's at 0,0, a dialog centred, a popup at its position. */
    private float[] offset(View root) {
        View decor = top().getWindow().getDecorView();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
        if (root == decor) {
            return new float[2];
        } else if (params.gravity == Gravity.CENTER) {
            return new float[] {(decor.getWidth() - root.getWidth()) / 2f, (decor.getHeight() - root.getHeight()) / 2f};
        }
        return new float[] {params.x, params.y};
    }

    /** A window that takes every touch while it shows (a dialog, a menu), unlike a suggestion list that lets them by. */
    private static boolean modal(View root) {
        int flags = ((WindowManager.LayoutParams) root.getLayoutParams()).flags;
        return (flags & (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)) == 0;
    }

    /** True, and printed, when a modal window over the view's own window (a dialog) keeps the step from it. */
    private boolean behind(View view) {
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0 && roots.get(i) != view.getRootView(); i--) {
            if (modal(roots.get(i))) {
                System.out.println("(behind a dialog)");
                return true;
            }
        }
        return false;
    }

    /** Finds a visible view by its id name, its text or its hint; dialogs first. */
    public View find(String idOrText) {
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = find(roots.get(i), idOrText);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private View find(View view, String idOrText) {
        if (!onScreen(view)) {
            return null;
        }
        if (view.getId() > 0 && idOrText.equals(idName(view))
                || view instanceof TextView && (idOrText.equalsIgnoreCase(((TextView) view).getText().toString())
                || ((TextView) view).getHint() != null && idOrText.equalsIgnoreCase(((TextView) view).getHint().toString()))
                || view.getContentDescription() != null && idOrText.equalsIgnoreCase(view.getContentDescription().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), idOrText);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps a view (a list row through its list), else an options menu item of that title. */
    public void tap(String idOrText) {
        View view = find(idOrText);
        if (view == null && !behind(top().getWindow().getDecorView())) {
            Menu menu = shadowOf(top()).getOptionsMenu();
            for (int i = 0; menu != null && i < menu.size(); i++) {
                if (idOrText.equalsIgnoreCase(String.valueOf(menu.getItem(i).getTitle()))) {
                    shadowOf(top()).clickMenuItem(menu.getItem(i).getItemId());
                    settle();
                    return;
                }
            }
            throw new IllegalArgumentException("nothing to tap: " + idOrText);
        }
        if (view == null || behind(view)) {
            return;
        }
        View row = view;
        while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        if (row.getParent() instanceof AdapterView && !view.isClickable()) {
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        } else {
            while (!view.isClickable() && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            // a disabled control takes the touch and does nothing
            if (!view.isEnabled()) {
                System.out.println("(disabled)");
                return;
            }
            view.performClick();
        }
        settle();
    }

    public void type(String idOrText, String text) {
        View view = find(idOrText);
        if (!(view instanceof EditText)) {
            throw new IllegalArgumentException("no text field: " + idOrText);
        }
        if (behind(view)) {
            return;
        }
        view.requestFocus();
        // Robolectric answers getCurrentFocus() from what it is told
        shadowOf(top()).setCurrentFocus(view);
        // as a keyboard types: the field is cleared, then each key's character goes in at the cursor, at the end
        ((EditText) view).getText().clear();
        InputConnection keyboard = view.onCreateInputConnection(new EditorInfo());
        for (int i = 0; i < text.length(); i++) {
            keyboard.commitText(text.substring(i, i + 1), 1);
            settle();
        }
        settle();
    }

    /** Answers the app's latest request to another app with a file, as a file chooser does. */
    public void pick(File file) {
        if (asked == null) {
            throw new IllegalArgumentException("no request for a file");
        }
        shadowOf(asker).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file.getAbsoluteFile())));
        asked = null;
        settle();
    }

    /** Another app's request, resolved through the manifest as the system does (the app's activity or another app). */
    public void open(Intent intent) {
        revive();
        app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        settle();
    }

    /** What another app's Share sends: a text and files (SEND, or SEND_MULTIPLE for several files). */
    public void share(String text, File... files) {
        ArrayList<Uri> streams = new ArrayList<>();
        for (File file : files) {
            streams.add(Uri.fromFile(file.getAbsoluteFile()));
        }
        Intent intent = new Intent(streams.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND)
                .setType(files.length == 0 ? "text/plain" : files.length == 1 ? MimeTypes.getMimeTypeForFileName(files[0].getName()) : "*/*");
        if (!text.isEmpty()) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        if (streams.size() > 1) {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
        } else if (!streams.isEmpty()) {
            intent.putExtra(Intent.EXTRA_STREAM, streams.get(0));
        }
        open(intent);
    }

    /** The files of this machine that a step names, separated by spaces. */
    static File[] files(String names) {
        return java.util.Arrays.stream(names.trim().split("\\s+")).filter(name -> !name.isEmpty()).map(File::new).toArray(File[]::new);
    }

    /** The BACK key, to the top window (an expanded search view collapses before the activity goes back). */
    public void back() {
        List<View> roots = roots();
        // on the home screen BACK does nothing
        if (roots.isEmpty()) {
            return;
        }
        roots.get(roots.size() - 1).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        roots.get(roots.size() - 1).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
    }

    /** A long press on a view (or the nearest one that takes it). */
    public void press(String idOrText) {
        View view = find(idOrText);
        while (view != null && !view.isLongClickable()) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        if (view == null) {
            throw new IllegalArgumentException("nothing to press: " + idOrText);
        }
        if (behind(view)) {
            return;
        }
        view.performLongClick();
        settle();
    }

    /**
     * A finger on the screen from one point to another (in the screenshot's pixels), then lifted: the topmost window
     * there takes it, or a modal one over that (a dialog), which takes every touch.
     */
    public void touch(float x0, float y0, float x1, float y1) {
        if (top() == null) {
            return;
        }
        List<View> roots = roots();
        View window = roots.get(0);
        for (int i = roots.size() - 1; i > 0 && window == roots.get(0); i--) {
            float[] at = offset(roots.get(i));
            if (modal(roots.get(i)) || x0 >= at[0] && y0 >= at[1] && x0 < at[0] + roots.get(i).getWidth() && y0 < at[1] + roots.get(i).getHeight()) {
                window = roots.get(i);
            }
        }
        float[] at = offset(window);
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0 - at[0], y0 - at[1], 0));
        for (int i = 1; i <= 10; i++) {
            window.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE, x0 - at[0] + (x1 - x0) * i / 10, y0 - at[1] + (y1 - y0) * i / 10, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, x1 - at[0], y1 - at[1], 0));
        settle();
    }

    /** Swipes a view (a list row) across the screen to the left or the right, and lets its animation end. */
    public void swipe(String idOrText, boolean right) {
        View view = find(idOrText);
        if (view == null) {
            throw new IllegalArgumentException("nothing to swipe: " + idOrText);
        }
        if (behind(view)) {
            return;
        }
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float[] window = offset(view.getRootView());
        float x = window[0] + at[0] + view.getWidth() / 2f;
        float y = window[1] + at[1] + view.getHeight() / 2f;
        int width = top().getWindow().getDecorView().getWidth();
        touch(x, y, right ? x + width : x - width, y);
        advance(1000);
    }

    /** Moves the list or scrolling view that holds a view (or is it) by about a screen, as a finger's drag does. */
    public void scroll(String idOrText, boolean down) {
        View view = find(idOrText);
        if (view == null) {
            throw new IllegalArgumentException("nothing to scroll: " + idOrText);
        }
        if (behind(view)) {
            return;
        }
        int direction = down ? 1 : -1;
        // the nearest that can move that way; at its end, nothing moves
        while (view != null && !view.canScrollVertically(direction)) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        if (view instanceof AbsListView) {
            ((AbsListView) view).scrollListBy(direction * view.getHeight());
        } else if (view != null) {
            view.scrollBy(0, direction * view.getHeight());
        }
        settle();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private StatusBarNotification notification(String title) {
        for (StatusBarNotification shown : notifications().getActiveNotifications()) {
            if (title.equalsIgnoreCase(String.valueOf(shown.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                return shown;
            }
        }
        throw new IllegalArgumentException("no notification: " + title);
    }

    /**
     * Taps a notification of the app (its content intent; an auto-cancel one goes away, as the system does), or one
     * of its action buttons when action is not null.
     */
    public void notification(String title, String action) {
        StatusBarNotification shown = notification(title);
        Notification notification = shown.getNotification();
        PendingIntent tapped = action == null ? notification.contentIntent : null;
        for (int i = 0; action != null && notification.actions != null && i < notification.actions.length; i++) {
            if (action.equalsIgnoreCase(String.valueOf(notification.actions[i].title))) {
                tapped = notification.actions[i].actionIntent;
            }
        }
        if (tapped == null) {
            throw new IllegalArgumentException("nothing to tap: " + title + (action == null ? "" : ": " + action));
        }
        // the system takes an auto-cancel notification away when it is tapped, but not when one of its buttons is
        if (action == null && (notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            notifications().cancel(shown.getTag(), shown.getId());
        }
        fire(tapped);
        settle();
    }

    /** Swipes a notification of the app away: it is gone, and its delete intent is sent. */
    public void dismiss(String title) {
        StatusBarNotification shown = notification(title);
        notifications().cancel(shown.getTag(), shown.getId());
        if (shown.getNotification().deleteIntent != null) {
            fire(shown.getNotification().deleteIntent);
        }
        settle();
    }

    /**
     * Carries out one step: "tap ID-OR-TEXT", "tap X,Y" (a point of the screenshot), "press ID-OR-TEXT" (long),
     * "swipe ID-OR-TEXT left|right", "type ID-OR-TEXT: TEXT", "back", "wait [SECONDS]" (background work and alarms due
     * by then), "print" (the screen, always printed after a step), "screenshot FILE", "notification TITLE[: ACTION]"
     * (taps a notification or one of its buttons), "dismiss TITLE" (swipes a notification away), "scroll ID-OR-TEXT
     * up|down" (a list or scrolling view, by about a screen), "pick FILE" (answers the app's latest request for a
     * file), "open URI" (a tapped link), "share TEXT | FILE..." (another app's Share).
     */
    public void step(String line, PrintStream out, File shots) throws IOException {
        String[] parts = line.trim().split("\\s+", 2);
        String arg = parts.length > 1 ? parts[1] : "";
        switch (parts[0]) {
            case "tap":
                if (arg.matches("\\d+\\s*,\\s*\\d+")) {
                    String[] xy = arg.split("\\s*,\\s*");
                    touch(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
                } else {
                    tap(arg);
                }
                break;
            case "type": int colon = arg.indexOf(':'); type(arg.substring(0, colon).trim(), arg.substring(colon + 1).trim()); break;
            case "back": back(); break;
            case "press": press(arg); break;
            case "swipe": int space = arg.lastIndexOf(' '); swipe(arg.substring(0, space), arg.endsWith("right")); break;
            case "scroll": space = arg.lastIndexOf(' '); scroll(arg.substring(0, space), arg.endsWith("down")); break;
            case "notification":
                colon = arg.indexOf(':');
                notification(colon < 0 ? arg : arg.substring(0, colon).trim(), colon < 0 ? null : arg.substring(colon + 1).trim());
                break;
            case "dismiss": dismiss(arg); break;
            case "wait": advance(arg.isEmpty() ? 0 : (long) (Double.parseDouble(arg) * 1000)); break;
            case "screenshot": out.println("screenshot: " + screenshot(new File(shots, arg))); break;
            case "print": break;
            case "pick": pick(new File(arg)); break;
            case "open": open(new Intent(Intent.ACTION_VIEW, Uri.parse(arg)).addCategory(Intent.CATEGORY_BROWSABLE)); break;
            case "share": String[] share = arg.split("\\|", 2); share(share[0].trim(), files(share.length > 1 ? share[1] : "")); break;
            default: throw new IllegalArgumentException("unknown step: " + line);
        }
        out.print(screen());
    }

    /**
     * A web view as on a device, for the start's @Config(shadows): it takes the frame a layout gives it, and each load
     * finishes (its client hears onPageStarted, then onPageFinished, as Robolectric does when told).
     */
    @Implements(WebView.class)
    public static class LoadingWebView extends ShadowWebView {
        @RealObject
        private WebView real;

        @Implementation
        @Override
        public void ensureProviderCreated() {
            super.ensureProviderCreated();
            performSuccessfulPageLoadClientCallbacks();
        }

        // the web engine sets the frame (Robolectric's has none, which leaves the view 0x0)
        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            return Reflector.reflector(Frame.class, real).setFrame(left, top, right, bottom);
        }

        @ForType(View.class)
        interface Frame {
            @Direct
            boolean setFrame(int left, int top, int right, int bottom);
        }
    }

    /** The print service, for the start's @Config(shadows): it takes the app's print jobs (Robolectric has none). */
    @Implements(PrintManager.class)
    public static class PrintService {
        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            printJobs.add(name);
            return null;
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
