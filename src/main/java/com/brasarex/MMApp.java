/*
 * Builds the app-wide state once at process start and hands it out through static and instance
 * accessors. onCreate runs setup in a fixed order: the DAO registry, then the set-up accounts read
 * through the account DAO, a thumbnail cache sized from the heap, the thread pool, receivers and
 * the crash handler, and finally startup tasks on the pool plus a delayed one on the main thread.
 * Accounts sit in a sparse array guarded by its own monitor, while the lazily built contact
 * manager and avatar generator are guarded by the instance lock and dropped by onTrimMemory.
 * Static volatile fields carry screen state that other threads read.
 */
package com.brasarex;

import android.content.ComponentCallbacks2;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.ContactsContract;
import android.util.Log;
import android.util.LongSparseArray;

import com.brasarex.service.NotificationService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import unnamed.AppConfig;
import unnamed.SupportContact;
import unnamed.WorkerThreadFactory;
import unnamed.AppThumbnailCache;
import unnamed.StartupTask;
import unnamed.DelayedStartupTask;
import unnamed.SyncTask;
import unnamed.CrashHandler;
import unnamed.CrashReportUploader;
import unnamed.ActivityTracker;
import unnamed.AccountTable;
import unnamed.AttachmentDao;
import unnamed.ContactDao;
import unnamed.FolderDao;
import unnamed.HeaderDao;
import unnamed.IdentityDao;
import unnamed.MessageAddressDao;
import unnamed.MessageDao;
import unnamed.ThreadDao;
import unnamed.BaseDao;
import unnamed.Account2;
import unnamed.AvatarGenerator;
import unnamed.ContactManager;
import unnamed.PushConnection;
import unnamed.ContactsObserver;
import unnamed.ShutdownReceiver;
import unnamed.WakeLockTaskService;
import unnamed.WakefulIntentService;
import unnamed.PreferencesHelper;
import unnamed.BillingHelper;
import unnamed.Inventory;
import unnamed.ThumbnailCache;

public class MMApp extends AppConfig {

    /**
     * Static and handed out as-is by getSessionMap, so callers add and remove push connections
     * directly; the concurrent map lets several threads do that without extra locking.
     */
    private static final ConcurrentHashMap<Long,PushConnection> sessionMap
            = new ConcurrentHashMap<Long, PushConnection>();
    /**
     * Read by hasPaidLicense and getLicenseChecker; volatile so a replaced instance is seen by
     * every thread.
     */
    private static volatile Inventory licenseChecker = new Inventory();
    // Greater than zero while something in the app is active
    private static volatile int activeCount;
    /**
     * Volatile so a value set on the main thread is seen by worker threads; 0 means no contact is
     * open.
     */
    private static volatile long openContactId = 0;
    /**
     * Volatile for the same reason as openContactId; 0 means no account is shown.
     */
    private static volatile long shownAccountId = 0;
    /**
     * Set at the start of onCreate; the static helpers below dereference it, so calling them
     * before onCreate throws NullPointerException.
     */
    public static MMApp instance = null;
    // The same instance, under the name the account list callers use
    public static MMApp accountStore = null;
    /**
     * Store the last default exceptionhandler
     */
    private Thread.UncaughtExceptionHandler defaultExceptionHandler;
    /**
     * Keyed by account id and holding only accounts whose setup is completed, as filled by
     * loadAccounts.
     */
    private final LongSparseArray<Account2> accounts = new LongSparseArray<Account2>(); //synchronize on access
    private ContactManager contactManager;
    private AvatarGenerator avatarGenerator;
    private ThumbnailCache<String, Bitmap> thumbnailCache;
    private ExecutorService executor;
    /**
     * One DAO instance per DAO class; registerServices replaces every entry each time it runs.
     */
    private Map<Class<? extends BaseDao<?>>, BaseDao<?>> services = new HashMap<Class<? extends BaseDao<?>>, BaseDao<?>>();
    private final int cpuCount = Runtime.getRuntime().availableProcessors();
    /**
     * One more core thread than there are CPUs, e.g. 4 processors give 5 core threads.
     */
    private final int corePoolSize = cpuCount + 1;
    private final int maxPoolSize = 0x7FFFFFFF;
    private final int idleThreads = 1;
    private final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
    private final ThreadFactory threadFactory = new WorkerThreadFactory(this);

    /**
     * Stores the value as given rather than counting up or down, so callers pass the whole count.
     */
    public static void setActiveCount(int activeCount) {
        MMApp.activeCount = activeCount;
    }

    public static int getActiveCount() {
        return activeCount;
    }

    public static void setOpenContactId(long openContactId) {
        MMApp.openContactId = openContactId;
    }

    public static Thread.UncaughtExceptionHandler getDefaultExceptionHandler(MMApp app) {
        return app.defaultExceptionHandler;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Both statics are set before any other step so code run during setup can already reach
        // the app.
        instance = accountStore = this;
        // The thread policy only logs, but the VM policy also kills the process on a leaked SQLite
        // or closable object.
        if (strictMode) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectDiskReads()
                    .detectDiskWrites()
                    .detectAll()
                    .penaltyLog()
                    .build()
            );
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectLeakedSqlLiteObjects()
                    .detectLeakedClosableObjects()
                    .penaltyLog()
                    .penaltyDeath()
                    .build()
            );
        }
        final long start = System.currentTimeMillis();
        Log.d("Brasarex", "Initializing MailMeld...");
        // Must run before loadAccounts, which reads accounts through the AccountTable service.
        registerServices();
        // With initial true the map is not cleared and each account's stored notification id
        // preference is removed.
        loadAccounts(true);
        // maxMemory is in bytes, so this is KiB: a 256 MiB heap gives 262144, and cacheSize
        // becomes 32768.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 8;
        thumbnailCache = new AppThumbnailCache(this, cacheSize);
        // Created before installExceptionHandler and the startup tasks, which all submit work to
        // this pool.
        createExecutor();
        registerReceiver(new ShutdownReceiver(), new IntentFilter("android.intent.action.ACTION_SHUTDOWN"));
        Log.i("Brasarex", "Registered: shutdown receiver");
        getContentResolver().registerContentObserver(ContactsContract.Profile.CONTENT_URI, true, new ContactsObserver());
        Log.i("Brasarex", "Registered: contact change observer");
        // Removes the file from app-private storage; a missing file is not an error.
        deleteFile("pushlog.txt");
        installExceptionHandler();
        registerActivityLifecycleCallbacks(new ActivityTracker(this, null));
        initialize();
        SupportContact.init(this).setEmail("support@app.example").apply();
        final long timeTaken = System.currentTimeMillis() - start;
        Log.d("Brasarex", "MailMeld Initialization Successful in " + timeTaken + "ms");
        // Billing initialization
        BillingHelper.init(this);
        // StartupTask runs on the pool at once, while DelayedStartupTask is posted to the main
        // looper to run after 5000 ms.
        getExecutor().submit(new StartupTask(this));
        new Handler(Looper.getMainLooper()).postDelayed(new DelayedStartupTask(this), 5000);
    }

    @Override
    public void onTrimMemory(int level) {
        // Clean up the contact manager if we don't need it now
        Log.w("Brasarex", "MMApp Context - onTrimMemory: " + level);
        // Logs the heap figures and wake lock state before anything is released, so the log shows
        // the state that triggered the trim.
        Log.w("Brasarex", "CPU count: " + cpuCount + ", max memory: " + Runtime.getRuntime().maxMemory() + ", free memory: " + Runtime.getRuntime().freeMemory() + ", total memory: " + Runtime.getRuntime().totalMemory());
        WakefulIntentService.logActiveLocks();
        WakeLockTaskService.logState();
        // Trim levels are cumulative. UI_HIDDEN drops the lazily built helpers and MODERATE also
        // empties the thumbnail cache. The executor stays: MessagingService keeps it as its pool.
        // The synchronized getters rebuild what they need on next use.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            // Same monitor as the synchronized getters, so a getter never returns a helper while
            // the pair is being cleared.
            synchronized (this) {
                contactManager = null;
                avatarGenerator = null;
            }
        }
        // Levels are ordered numbers, so TRIM_MEMORY_BACKGROUND (40) drops the helpers above but
        // keeps the cache, while MODERATE (60) and COMPLETE (80) also empty it.
        if (thumbnailCache != null && level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
            Log.w("Brasarex", "Evicting humbnail cache. Current size: " + thumbnailCache.size() + ", max size: " + thumbnailCache.maxSize());
            thumbnailCache.evictAll();
        }
    }

    @Override
    public void onLowMemory() {
        Log.w("Brasarex", "MMApp Context - onLowMemory");
        // Mapped to the highest trim level so both the helper reset and the cache eviction run.
        onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
    }

    /**
     * Each call builds fresh DAO objects, so a DAO fetched earlier may no longer be the registered
     * one.
     */
    protected synchronized void registerServices() {
        services.put(IdentityDao.class, new IdentityDao(this));
        services.put(AccountTable.class, new AccountTable(this));
        services.put(FolderDao.class, new FolderDao(this));
        services.put(HeaderDao.class, new HeaderDao(this));
        services.put(MessageAddressDao.class, new MessageAddressDao(this));
        services.put(AttachmentDao.class, new AttachmentDao(this));
        services.put(ThreadDao.class, new ThreadDao(this));
        services.put(ContactDao.class, new ContactDao(this));
        services.put(MessageDao.class, new MessageDao(this));
    }

    public void loadAccounts(boolean initial) {
        synchronized (accounts) {
            // On reload the map is emptied first, so accounts deleted or no longer set up
            // disappear.
            if (!initial)
                accounts.clear();
            final List<Account2> accountList = getService(AccountTable.class).getAllAccounts();
            for (Account2 account : accountList) {
                if (account.isSetupCompleted()) {
                    accounts.append(account.getTypedId(), account);
                    if (initial)
                        PreferencesHelper.removePreference(this, NotificationService.class.getSimpleName(), "com.appsropos.brasarex.notification.id." + account.getTypedId());
                }
            }
        }
    }

    private synchronized void createExecutor() {
        if (executor == null) {
            // Threads above the core count end after one idle second.
            executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, 1, TimeUnit.SECONDS, workQueue, threadFactory);
        }
    }

    /**
     * On a miss the whole registry is rebuilt and the lookup retried once; a class that
     * registerServices never puts in still yields null, and the unchecked cast trusts the map to
     * hold the matching type.
     */
    public <E extends BaseDao<?>> E getService(Class<E> serviceClass) {
        BaseDao<?> service = services.get(serviceClass);
        if (service == null) {
            registerServices();
            service = services.get(serviceClass);
        }
        return (E) service;
    }

    public synchronized AvatarGenerator getAvatarGenerator() {
        if (avatarGenerator == null) {
            // Gets the contact manager through its synchronized getter; the monitor is reentrant,
            // so the nested call holds the same lock without blocking.
            avatarGenerator = new AvatarGenerator(this, getContactManager(), 0, getResources().getIntArray(R.array.contact_colours));
        }
        return avatarGenerator;
    }

    public synchronized ContactManager getContactManager() {
        if (contactManager == null) {
            contactManager = new ContactManager(this);
        }
        return contactManager;
    }

    // Returns the directory to hold all attachments for the given identity
    public static String getAttachmentsDir(String identity) {
        final String state = Environment.getExternalStorageState();
        String base;
        // With external storage mounted the public Downloads folder is the base; otherwise the
        // app's internal files directory is used.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            base = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        } else {
            base = instance.getFilesDir().getAbsolutePath();
        }
        // Each run of non-word characters becomes one underscore, e.g. "a.b@c" gives
        // "<base>/Brasarex/a_b_c/attachments".
        final String dirName = base + File.separator + "Brasarex" + File.separator + identity.replaceAll("\\W+", "_") + File.separator + "attachments";
        final File dir = new File(dirName);
        if (!dir.exists()) {
            // The result of mkdirs is not checked, so the path is returned even if the directory
            // could not be made.
            dir.mkdirs();
        }
        return dirName;
    }

    public static File getAttachmentFile(String identity, String fileName) {
        return new File(getAttachmentsDir(identity), fileName);
    }

    public static File getAttachmentCacheFile(long attachmentId) {
        // Only names the file, e.g. id 42 gives "attachment-42" in the cache directory; nothing is
        // created on disk.
        return new File(instance.getCacheDir(), "attachment-" + attachmentId);
    }

    // Submit a sync task to the executor
    public static void submitSyncTaskFor(MMApp app) {
        app.submitSyncTask();
    }

    private void submitSyncTask() {
        getExecutor().submit(new SyncTask(this));
    }

    public static ThumbnailCache<String, Bitmap> getThumbnailCache() {
        return instance.thumbnailCache;
    }

    public ExecutorService getExecutor() {
        // Unlocked first check; createExecutor checks again under the instance lock, so only one
        // pool is built.
        if (executor == null) {
            createExecutor();
        }
        return executor;
    }

    public int getCorePoolSize() {
        return corePoolSize;
    }

    public int getMaxPoolSize() {
        return maxPoolSize;
    }

    /**
     * Returns a copy, so callers may iterate while accounts are reloaded; the sparse array keeps
     * keys sorted, so the list is in ascending id order.
     */
    public List<Account2> getAccountList() {
        final List<Account2> list = new ArrayList<Account2>();
        synchronized (accounts) {
            for (int i = 0; i < accounts.size(); i++)
                list.add(accounts.valueAt(i));
        }
        return list;
    }

    public int getAccountCount() {
        synchronized (accounts) {
            return accounts.size();
        }
    }

    /**
     * Returns null for an id that is unknown or whose setup is not completed.
     */
    @Override
    public Account2 getAccount(long accountId) {
        synchronized (accounts) {
            return accounts.get(accountId);
        }
    }

    public Account2 getAccountById(long accountId) {
        return getAccount(accountId);
    }

    public static boolean isActive() {
        return activeCount > 0;
    }

    // Returns the id of the contact whose messages are on screen, or 0
    public long getOpenContactId() {
        return openContactId;
    }

    // Returns the id of the account whose conversations are on screen, or 0
    public long getShownAccountId() {
        return shownAccountId;
    }

    public void setShownAccountId(long accountId) {
        shownAccountId = accountId;
    }

    public static ConcurrentHashMap<Long, PushConnection> getSessionMap() {
        return sessionMap;
    }

    /**
     * Writes through the account DAO only; the in-memory map keeps its object until loadAccounts
     * runs again.
     */
    @Override
    protected void updateAccount(Account2 account) {
        getService(AccountTable.class).update(account);
    }

    private void installExceptionHandler() {
        // Saved before being replaced, so the earlier handler stays reachable through
        // getDefaultExceptionHandler.
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        // Any pending crash reports are uploaded on the pool, after the new handler is already
        // installed.
        getExecutor().submit(new CrashReportUploader(this));
    }

    public static Inventory getLicenseChecker() {
        return licenseChecker;
    }

    public boolean hasPaidLicense() {
        // Either of the two purchase ids is enough for a paid license.
        return licenseChecker != null && (licenseChecker.getPurchase("com.brasarex.pro") != null || licenseChecker.getPurchase("com.brasarex.sub") != null);
    }
}
