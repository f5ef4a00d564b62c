package unnamed;

import android.util.Log;

import org.eclipse.angus.mail.iap.ProtocolException;
import org.eclipse.angus.mail.imap.IMAPFolder;
import org.eclipse.angus.mail.imap.IMAPStore;
import org.eclipse.angus.mail.imap.protocol.IMAPProtocol;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.UIDFolder;
import jakarta.mail.event.MessageChangedEvent;
import jakarta.mail.event.MessageChangedListener;
import jakarta.mail.event.MessageCountEvent;
import jakarta.mail.event.MessageCountListener;

/**
 * Push for one account: one IMAP IDLE connection per folder, each in its own thread, reporting
 * new, changed and removed messages to the SyncListener. Lost connections are retried after a
 * sleep.
 */
public class PushConnection {

    private static final long RETRY_DELAY = 60000L;

    private final RemoteStore remoteStore;
    private final SyncListener listener;
    private final Map<String, IMAPFolder> idling = new ConcurrentHashMap<>();
    private final List<Thread> threads = new ArrayList<>();
    private IMAPStore store;
    private volatile boolean stopped;
    private volatile long lastRefresh;

    PushConnection(RemoteStore remoteStore, SyncListener listener) {
        this.remoteStore = remoteStore;
        this.listener = listener;
    }

    public synchronized void start(List<String> folderNames) {
        lastRefresh = System.currentTimeMillis();
        for (final String name : folderNames) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    push(name);
                }
            }, "Push " + name);
            threads.add(thread);
            thread.start();
        }
    }

    /**
     * Stops pushing. The connections are closed in the background: ending an IDLE waits for the
     * server, which may be gone.
     */
    public void close() {
        stopped = true;
        final IMAPStore s;
        synchronized (this) {
            s = store;
            for (Thread thread : threads) {
                thread.interrupt();
            }
        }
        RemoteStore.close(s, "Close push");
    }

    public long getLastRefresh() {
        return lastRefresh;
    }

    /**
     * @return the account's IDLE refresh interval in milliseconds
     */
    public int getRefreshInterval() {
        return remoteStore.getAccount().getIdleRefreshMinutes() * 60 * 1000;
    }

    public void markRefreshed(long time) {
        lastRefresh = time;
    }

    /**
     * Interrupts each IDLE with a NOOP, which the server answers when the connection lives; the
     * threads then IDLE again.
     * @return false when a folder is no longer pushing or the connection is gone
     */
    public synchronized boolean tryReconnect() {
        for (Thread thread : threads) {
            if (!thread.isAlive()) {
                return false;
            }
        }
        if (idling.size() < threads.size()) {
            return false;
        }
        try {
            for (IMAPFolder folder : idling.values()) {
                folder.doCommand(new IMAPFolder.ProtocolCommand() {
                    @Override
                    public Object doCommand(IMAPProtocol protocol) throws ProtocolException {
                        protocol.noop();
                        return null;
                    }
                });
            }
            return true;
        } catch (MessagingException e) {
            return false;
        }
    }

    private synchronized IMAPStore store() throws RemoteStoreException {
        if (store == null) {
            store = remoteStore.newStore(true);
        }
        remoteStore.connect(store);
        return store;
    }

    private void push(String name) {
        final RemoteFolder remoteFolder = remoteStore.getFolder(name);
        while (!stopped) {
            IMAPFolder folder = null;
            try {
                folder = (IMAPFolder) store().getFolder(name);
                folder.open(Folder.READ_ONLY);
                final IMAPFolder f = folder;
                // cache the UIDs, so that expunged messages can be told by UID
                jakarta.mail.FetchProfile uids = new jakarta.mail.FetchProfile();
                uids.add(UIDFolder.FetchProfileItem.UID);
                folder.fetch(folder.getMessages(), uids);
                folder.addMessageCountListener(new MessageCountListener() {
                    @Override
                    public void messagesAdded(MessageCountEvent e) {
                        deliver(remoteFolder, f, e.getMessages(), 0);
                    }

                    @Override
                    public void messagesRemoved(MessageCountEvent e) {
                        deliver(remoteFolder, f, e.getMessages(), 2);
                    }
                });
                folder.addMessageChangedListener(new MessageChangedListener() {
                    @Override
                    public void messageChanged(MessageChangedEvent e) {
                        if (e.getMessageChangeType() == MessageChangedEvent.FLAGS_CHANGED) {
                            deliver(remoteFolder, f, new Message[] {e.getMessage()}, 1);
                        }
                    }
                });
                if (newerThanPushState(name, folder.getUIDNext())) {
                    try {
                        listener.syncFolder(remoteFolder);
                    } finally {
                        remoteFolder.close();
                    }
                }
                idling.put(name, folder);
                listener.setPushActive(name, true);
                while (!stopped && folder.isOpen()) {
                    folder.idle();
                }
            } catch (Exception e) {
                if (stopped) {
                    break;
                }
                if (e.getMessage() != null && e.getMessage().contains("IDLE not supported")) {
                    listener.onPushError("IMAP server is not IDLE capable: " + name, e);
                    break;
                }
                listener.onPushError(name, e);
                idling.remove(name);
                listener.setPushActive(name, false);
                AsyncResult wake = new AsyncResult();
                listener.scheduleSleep(wake, RETRY_DELAY);
                try {
                    wake.await(RETRY_DELAY * 2);
                } catch (InterruptedException interrupted) {
                    break;
                }
            } finally {
                idling.remove(name);
                try {
                    if (folder != null && folder.isOpen()) {
                        folder.close(false);
                    }
                } catch (Exception e) {
                    // connection already gone
                }
            }
        }
        listener.setPushActive(name, false);
    }

    /**
     * @return true when the folder has messages past the uidNext the listener last saw
     */
    private boolean newerThanPushState(String name, long uidNext) {
        String state = listener.getPushState(name);
        try {
            return state == null || Long.parseLong(state.substring(state.indexOf('=') + 1)) < uidNext;
        } catch (NumberFormatException e) {
            return true;
        }
    }

    /**
     * Hands messages to the listener by UID. The listener works on the shared RemoteFolder, whose
     * methods open it themselves; no lock is held here (the engine takes its sync lock first). The
     * folder is closed after, so that the next user selects it afresh and sees the new mail.
     * @param kind 0 arrived, 1 flags changed, 2 removed
     */
    private void deliver(RemoteFolder remoteFolder, IMAPFolder folder, Message[] messages, int kind) {
        try {
            List<RemoteMessage> list = new ArrayList<>();
            for (Message message : messages) {
                list.add(new MimeMessage(String.valueOf(folder.getUID(message))));
            }
            try {
                if (kind == 0) {
                    listener.onMessagesArrived(remoteFolder, list);
                } else if (kind == 1) {
                    listener.onFlagsChanged(remoteFolder, list);
                } else {
                    listener.onMessagesRemoved(remoteFolder, list);
                }
            } finally {
                remoteFolder.close();
            }
        } catch (Exception e) {
            Log.e("Brasarex", "Push of " + remoteFolder.getName() + " failed", e);
        }
    }
}
