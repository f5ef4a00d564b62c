package unnamed;

import android.util.Log;

import com.brasarex.service.MessagingService;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * An asynchronous task that handles sending a {@link MessageFlag message flag} to the
 * remote server for multiple mail messages at a specific folder.
 */
public class SingleFlagPushTask implements Callable {
    private final Folder folder;
    private final RemoteStore remoteStore;
    private final List<MailMessage> messages;
    private final MessageFlag flag;

    final MessagingService service;

    /**
     * Creates a new task to push a flag of the messages.
     *
     * @param controller Provides some state of this class without this class taking control of
     * it.
     * @param folder The {@link Folder} that contains the {@link MailMessage}s
     * @param remoteStore A handle to the remote store that can be used to upload the changed
     * flags.
     * @param messages The {@link MailMessage}s with flags to push.
     * @param flag A flag that has changed on all of the {@code messages}.
     */
    public SingleFlagPushTask(
            final MessagingService controller,
            final Folder folder,
            final RemoteStore remoteStore,
            final List<MailMessage> messages,
            final MessageFlag flag) {
        this.service = controller;
        this.folder = folder;
        this.remoteStore = remoteStore;
        this.messages = messages;
        this.flag = flag;
    }

    @Override
    public Object call() throws RemoteStoreException {
        return pushFlag();
    }

    public Void pushFlag() throws RemoteStoreException {
        final String folderName = folder.getName();

        final RemoteFolder remoteFolder = remoteStore.getFolder(folderName);

        if (AppConfig.debug) {
            Log.v("Quillbox", "SYNC: About to lock remote folder " + remoteFolder);
        }

        synchronized (remoteFolder) {
            try {
                // Open the remote folder.
                remoteFolder.open(0);

                // One setFlags call per message carrying only this flag, set or cleared to match
                // the message's local value; no other flag is sent. An empty list still opens and
                // closes the folder.
                for (final MailMessage message : messages) {
                    Log.d("Quillbox", "syncing remote flags for message: " + message.getUid());
                    remoteFolder.setFlags(
                            new String[]{String.valueOf(message.getUid())},
                            new MessageFlag[]{flag},
                            message.isSet(flag));
                }
                // No expunge follows here, even when the flag is DELETED.
                return null;
            } finally {
                remoteFolder.close();
            }
        }
    }

}
