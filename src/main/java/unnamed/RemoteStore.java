package unnamed;

import android.accounts.Account;
import android.accounts.AccountManager;

import org.eclipse.angus.mail.imap.IMAPStore;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.SSLSocketFactory;

import jakarta.mail.AuthenticationFailedException;
import jakarta.mail.Folder;
import jakarta.mail.MessagingException;
import jakarta.mail.Service;
import jakarta.mail.Session;

/**
 * The IMAP server of an account, as its store URI (Account2.getStoreUri) describes it:
 * connection security, auth type, user, password, host, port and path prefix. One instance per
 * account, with one RemoteFolder per folder name.
 */
public class RemoteStore {

    private static final Map<String, RemoteStore> stores = new HashMap<>();

    private final String uri;
    private final ConnectionSecurity security;
    private final AuthType authType;
    private final String host;
    private final int port;
    private final String user;
    private String password;
    private final boolean autoDetectNamespace;
    private String pathPrefix;
    private Account2 account;
    private volatile IMAPStore store;
    private final Map<String, RemoteFolder> folders = new HashMap<>();

    private RemoteStore(String uri) throws RemoteStoreException {
        this.uri = uri;
        try {
            URI u = new URI(uri);
            security = u.getScheme().startsWith("imap+ssl") ? ConnectionSecurity.SSL_TLS_REQUIRED
                    : u.getScheme().startsWith("imap+tls") ? ConnectionSecurity.STARTTLS_REQUIRED : ConnectionSecurity.NONE;
            String[] userInfo = u.getUserInfo().split(":", 3);
            authType = AuthType.valueOf(userInfo[0]);
            user = URLDecoder.decode(userInfo[1], "UTF-8");
            password = URLDecoder.decode(userInfo[2], "UTF-8");
            host = u.getHost();
            port = u.getPort();
            String path = u.getPath();
            autoDetectNamespace = path.startsWith("/1");
            pathPrefix = path.substring(path.indexOf('|') + 1);
        } catch (Exception e) {
            throw new RemoteStoreException("Invalid store URI", e);
        }
    }

    /**
     * @return the store of the account; a new one when its settings changed
     */
    public static synchronized RemoteStore forAccount(Account2 account) throws RemoteStoreException {
        String uri = account.getStoreUri();
        String key = account.getId() != null ? "id:" + account.getTypedId() : uri;
        RemoteStore remote = stores.get(key);
        if (remote == null || !remote.uri.equals(uri)) {
            if (remote != null) {
                remote.close();
            }
            remote = new RemoteStore(uri);
            stores.put(key, remote);
        }
        remote.account = account;
        return remote;
    }

    /**
     * Closes and forgets the store of the account (settings removed or replaced).
     */
    public static synchronized void resetStore(Account2 account) {
        List<String> keys = new ArrayList<>();
        if (account.getId() != null) {
            keys.add("id:" + account.getTypedId());
        }
        try {
            keys.add(account.getStoreUri());
        } catch (RuntimeException e) {
            // incomplete settings: no store under its URI
        }
        for (String key : keys) {
            RemoteStore remote = stores.remove(key);
            if (remote != null) {
                remote.close();
            }
        }
    }

    /**
     * Connects and logs in on a connection of its own, leaving the store's connections alone.
     * @throws AuthException when the server refuses the user or password
     * @throws CertException when the certificate is not trusted for this host and port
     */
    public void verifyConnection() throws RemoteStoreException {
        IMAPStore check = newStore(false);
        connect(check);
        try {
            check.close();
        } catch (MessagingException e) {
            // logged in: the check passed
        }
    }

    /**
     * @param all true for every folder, false for the subscribed ones
     * @return the folders that can hold messages, under the path prefix (INBOX always)
     */
    public List<RemoteFolder> listFolders(boolean all) throws RemoteStoreException {
        try {
            IMAPStore s = connected();
            Folder root = s.getDefaultFolder();
            if (autoDetectNamespace && pathPrefix.isEmpty()) {
                Folder[] personal = s.getPersonalNamespaces();
                if (personal.length > 0 && !personal[0].getFullName().isEmpty()) {
                    pathPrefix = personal[0].getFullName() + personal[0].getSeparator();
                }
            }
            account.setImapPathDelimiter(String.valueOf(root.getSeparator()));
            List<RemoteFolder> result = new ArrayList<>();
            if (!pathPrefix.isEmpty()) {
                result.add(getFolder("INBOX"));
            }
            for (Folder folder : all ? root.list(pathPrefix + "*") : root.listSubscribed(pathPrefix + "*")) {
                RemoteFolder remote = getFolder(folder.getFullName());
                if ((folder.getType() & Folder.HOLDS_MESSAGES) != 0 && !result.contains(remote)) {
                    result.add(remote);
                }
            }
            return result;
        } catch (MessagingException e) {
            throw wrap(e);
        }
    }

    /**
     * @return the one RemoteFolder of this name, so that callers can lock on it
     */
    public synchronized RemoteFolder getFolder(String name) {
        RemoteFolder folder = folders.get(name);
        if (folder == null) {
            folder = new RemoteFolder(this, name);
            folders.put(name, folder);
        }
        return folder;
    }

    public PushConnection startPush(SyncListener listener) {
        return new PushConnection(this, listener);
    }

    Account2 getAccount() {
        return account;
    }

    /**
     * @return the store, connected and logged in
     */
    synchronized IMAPStore connected() throws RemoteStoreException {
        if (store == null) {
            store = newStore(false);
        }
        connect(store);
        return store;
    }

    /**
     * @return a new store; for IDLE (push) its reads time out only after 30 minutes
     */
    IMAPStore newStore(boolean push) throws RemoteStoreException {
        String protocol = security == ConnectionSecurity.SSL_TLS_REQUIRED ? "imaps" : "imap";
        try {
            return (IMAPStore) Session.getInstance(properties(protocol, security, authType, host, port, !push)).getStore(protocol);
        } catch (MessagingException e) {
            throw wrap(e);
        }
    }

    void connect(IMAPStore s) throws RemoteStoreException {
        try {
            if (!s.isConnected()) {
                password = login(s, host, port, user, password, authType);
            }
        } catch (MessagingException e) {
            throw wrap(e);
        }
    }

    /**
     * Connects and logs in (IMAP or SMTP). An XOAUTH2 password is an access token of the device's
     * Google account: a refused one is replaced by a fresh one.
     * @return the password that logged in
     */
    static String login(Service service, String host, int port, String user, String password, AuthType authType)
            throws MessagingException {
        try {
            service.connect(host, port, user, password);
            return password;
        } catch (AuthenticationFailedException e) {
            String token = authType == AuthType.XOAUTH2 ? freshToken(user, password) : null;
            if (token == null) {
                throw e;
            }
            service.connect(host, port, user, token);
            return token;
        }
    }

    /**
     * @return a new token in place of the refused one, or null when there is none
     */
    private static String freshToken(String user, String token) {
        try {
            AccountManager manager = AccountManager.get(AppConfig.context);
            manager.invalidateAuthToken("com.google", token);
            return manager.blockingGetAuthToken(new Account(user, "com.google"), "oauth2:https://mail.google.com/", true);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Closes the connections of a store that is replaced or removed, in the background: a folder
     * busy on a dead server must not hold up the caller. Its work fails and is retried on the new
     * store.
     */
    private void close() {
        close(store, "Close " + host);
    }

    /**
     * Closes a store (when there is one) in a thread of that name: ending an IDLE or a command
     * waits for the server, which may be gone.
     */
    static void close(final IMAPStore s, String name) {
        if (s != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        s.close();
                    } catch (MessagingException e) {
                        // already gone
                    }
                }
            }, name).start();
        }
    }

    /**
     * Session properties of a connection: TLS through TlsSocketHelper (so accepted certificates
     * count), STARTTLS, timeouts and the SASL mechanism of the auth type.
     */
    static Properties properties(String protocol, ConnectionSecurity security, AuthType authType, String host, int port,
                                 boolean readTimeout) {
        Properties p = new Properties();
        String k = "mail." + protocol + ".";
        p.put(k + "ssl.socketFactory", new TlsFactory(host, port));
        p.put(k + "socketFactory.fallback", "false");
        p.put(k + "ssl.checkserveridentity", "false");
        if (security == ConnectionSecurity.STARTTLS_REQUIRED) {
            p.put(k + "starttls.enable", "true");
            p.put(k + "starttls.required", "true");
        }
        p.put(k + "connectiontimeout", "30000");
        p.put(k + "timeout", readTimeout ? "60000" : "1800000");
        p.put(k + "peek", "true");
        if (authType == AuthType.CRAM_MD5) {
            p.put(k + "sasl.enable", "true");
            p.put(k + "sasl.mechanisms", "CRAM-MD5");
        } else if (authType == AuthType.XOAUTH2) {
            p.put(k + "auth.mechanisms", "XOAUTH2");
            p.put(k + "auth.xoauth2.disable", "false");
        }
        return p;
    }

    /**
     * @return the failure as AuthException or CertException where it is one
     */
    static RemoteStoreException wrap(Exception e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof CertificateMismatchException) {
                return new CertException(t.getMessage(), ((CertificateMismatchException) t).getCertificates(), e);
            }
        }
        if (e instanceof AuthenticationFailedException) {
            return new AuthException(e.getMessage(), e);
        }
        return new RemoteStoreException(e.getMessage(), e);
    }

    /**
     * Makes the TLS sockets of a connection with TlsSocketHelper.
     */
    static class TlsFactory extends SSLSocketFactory {
        private final String host;
        private final int port;

        TlsFactory(String host, int port) {
            this.host = host;
            this.port = port;
        }

        @Override
        public Socket createSocket() throws IOException {
            try {
                return TlsSocketHelper.createTlsSocket(host, port);
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(e);
            }
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            try {
                return TlsSocketHelper.upgradeSocket(socket, host, port);
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(e);
            }
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            Socket socket = createSocket();
            socket.connect(new java.net.InetSocketAddress(host, port));
            return socket;
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return createSocket(host, port);
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return createSocket(host.getHostName(), port);
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return createSocket(address, port);
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return TlsSocketHelper.enabledCipherSuites;
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return TlsSocketHelper.enabledCipherSuites;
        }
    }
}
