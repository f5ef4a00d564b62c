package unnamed;

import android.util.Log;

import com.brasarex.service.MessagingService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * An asynchronous task that handles sending {@link MessageFlag messages flags} to the
 * remote server for multiple {@link MailMessage}s at a specific folder.
 */
public class MessageFlagsPushTask implements Callable {
    private final List<MailMessage> messages;
    private final Folder folder;
    private final RemoteStore remoteStore;
    private final Account2 account;

    final MessagingService service;

    /**
     * Creates a new task to push the messages' flags.
     *
     * @param controller Provides some state of this class without this class taking control of
     * it.
     * @param folder The folder that contains the {@code messages}
     * @param remoteStore A handle for a remote store that can be used to upload the changed
     * flags.
     * @param messages The messages with flags to push.
     * @param account The account object that the messages are associated with.
     */
    public MessageFlagsPushTask(
            final MessagingService controller,
            final Folder folder,
            final RemoteStore remoteStore,
            final List<MailMessage> messages,
            final Account2 account) {
        this.service = controller;
        this.folder = folder;
        this.remoteStore = remoteStore;
        this.messages = messages;
        this.account = account;
    }

    @Override
    public Object call() throws RemoteStoreException {
        return pushFlags();
    }

    public Void pushFlags() throws RemoteStoreException {
        final String folderName = folder.getName();

        final RemoteFolder remoteFolder = remoteStore.getFolder(folderName);

        if (AppConfig.debug) {
            Log.v("Quillbox", "SYNC: About to lock remote folder " + remoteFolder);
        }

        synchronized (remoteFolder) {
            try {
                // Open the remote folder.
                remoteFolder.open(0);

                final List<MessageFlag> setFlags = new ArrayList<>();
                final List<MessageFlag> clearFlags = new ArrayList<>();

                boolean shouldExpunge = false;
                // Every flag from getFlagValues is pushed for each message, either set or cleared,
                // so the server gets the full local flag state, not just changed flags. That takes
                // up to two setFlags calls per message.
                for (final MailMessage message : messages) {
                    Log.d("Quillbox", "syncing remote flags for message: " + message.getUid());
                    for (final MessageFlag flag : MessagingService.getFlagValues()) {
                        if (message.isSet(flag)) {
                            setFlags.add(flag);
                            // Any message with DELETED set makes the folder eligible for an
                            // expunge after the loop.
                            if (!shouldExpunge && MessageFlag.DELETED.equals(flag)) {
                                shouldExpunge = true;
                            }

                        } else {
                            clearFlags.add(flag);
                        }
                    }

                    if (!setFlags.isEmpty()) {
                        remoteFolder.setFlags(
                                new String[]{String.valueOf(message.getUid())},
                                setFlags.toArray(new MessageFlag[setFlags.size()]),
                                true);
                    }

                    if (!clearFlags.isEmpty()) {
                        remoteFolder.setFlags(
                                new String[]{String.valueOf(message.getUid())},
                                clearFlags.toArray(new MessageFlag[clearFlags.size()]),
                                false);
                    }

                    // The lists are reused for the next message and must be empty before it.
                    setFlags.clear();
                    clearFlags.clear();
                }

                final String expungePolicy = account.getExpungePolicy();
                // Expunges only when a DELETED flag was pushed and the account asks for immediate
                // expunge; a null policy never expunges.
                if (shouldExpunge && "EXPUNGE_IMMEDIATELY".equals(expungePolicy)) {
                    if (AppConfig.debug) {
                        Log.i("Quillbox", "expunging folder " + account.getFriendlyName() + ":" + remoteFolder);
                    }
                    remoteFolder.expunge();
                }
                return null;
            } finally {
                // Closed even when a setFlags call throws.
                remoteFolder.close();
            }
        }
    }
}
