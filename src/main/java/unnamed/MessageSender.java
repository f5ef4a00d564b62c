package unnamed;

import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import jakarta.mail.Address;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;

/**
 * Sends messages through the account's SMTP server.
 */
public class MessageSender {

    private final Account2 account;
    private Transport transport;

    private MessageSender(Account2 account) {
        this.account = account;
    }

    public static MessageSender forAccount(Account2 account) {
        return new MessageSender(account);
    }

    /**
     * Connects anew and logs in when the account has an SMTP user.
     * @throws AuthException when the server refuses the user or password
     * @throws CertException when the certificate is not trusted for this host and port
     */
    public void open() throws RemoteStoreException {
        close();
        boolean ssl = account.getSmtpConnectionSecurity() == ConnectionSecurity.SSL_TLS_REQUIRED;
        String protocol = ssl ? "smtps" : "smtp";
        boolean login = !TextUtils.isEmpty(account.getSmtpUsername());
        Properties p = RemoteStore.properties(protocol, account.getSmtpConnectionSecurity(), account.getSmtpPasswordType(),
                account.getSmtpHost(), account.getSmtpPort(), true);
        p.put("mail." + protocol + ".auth", String.valueOf(login));
        try {
            transport = Session.getInstance(p).getTransport(protocol);
            String password = RemoteStore.login(transport, account.getSmtpHost(), account.getSmtpPort(),
                    login ? account.getSmtpUsername() : null, login ? account.getSmtpPassword() : null, account.getSmtpPasswordType());
            if (login) {
                account.setSmtpPassword(password);
            }
        } catch (MessagingException e) {
            transport = null;
            throw RemoteStore.wrap(e);
        }
    }

    public void close() {
        try {
            if (transport != null) {
                transport.close();
            }
        } catch (MessagingException e) {
            // already gone
        }
        transport = null;
    }

    /**
     * Sends the message to its To, Cc and Bcc recipients (the Bcc header is not sent).
     */
    public void send(RemoteMessage message) throws RemoteStoreException {
        try {
            open();
            jakarta.mail.internet.MimeMessage mime = new jakarta.mail.internet.MimeMessage(null,
                    new ByteArrayInputStream(((MimeMessage) message).toBytes()));
            List<Address> recipients = new ArrayList<>();
            for (RecipientType type : RecipientType.values()) {
                for (EmailAddress address : message.getRecipients(type)) {
                    recipients.add(address.toInternetAddress());
                }
            }
            transport.sendMessage(mime, recipients.toArray(new Address[0]));
        } catch (MessagingException | IOException e) {
            throw RemoteStore.wrap(e);
        } finally {
            close();
        }
    }
}
