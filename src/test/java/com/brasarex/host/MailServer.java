package com.brasarex.host;

import com.icegreen.greenmail.server.AbstractServer;
import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import unnamed.MimeTypes;

/**
 * The mail server of the runs and tests: GreenMail on loopback with IMAP, IMAPS, SMTP and SMTPS
 * (its own self-signed certificate), one user, and the folders Drafts, Sent, Trash, Junk and
 * Archive. Free ports by default; fixed ports 3143/3993/3025/3465 for the Launcher, which prints them.
 * Under Robolectric its IMAPS and SMTPS need the JDK's TLS: Conscrypt refuses a cipher suite that
 * GreenMail enables, so robolectric.properties says conscryptMode=OFF.
 */
public class MailServer {

    public static final String HOST = "localhost";
    public static final String USER = "user@brasarex.test";
    public static final String PASSWORD = "secret";
    public static final String[] FOLDERS = {"Drafts", "Sent", "Trash", "Junk", "Archive"};

    public int imapPort;
    public int imapsPort;
    public int smtpPort;
    public int smtpsPort;
    private final ServerSetup[] setups;
    private final GreenMail greenMail;
    private GreenMailUser user;

    public MailServer() {
        this(false);
    }

    public MailServer(boolean fixedPorts) {
        // port 0: the system picks a free port as the server binds (one picked before may be taken by then)
        setups = new ServerSetup[] {
                new ServerSetup(fixedPorts ? 3143 : 0, "127.0.0.1", "imap"), new ServerSetup(fixedPorts ? 3993 : 0, "127.0.0.1", "imaps"),
                new ServerSetup(fixedPorts ? 3025 : 0, "127.0.0.1", "smtp"), new ServerSetup(fixedPorts ? 3465 : 0, "127.0.0.1", "smtps")};
        for (ServerSetup setup : setups) {
            // GreenMail's 2 s are too short on a busy machine
            setup.setServerStartupTimeout(10000);
        }
        greenMail = new GreenMail(setups);
    }

    /**
     * Starts the servers; after stop() again, on the same ports with the same mail.
     */
    public MailServer start() {
        greenMail.start();
        AbstractServer[] servers = servers();
        for (int i = 0; i < servers.length; i++) {
            // GreenMail drops a connection after 30 s without a command; IMAP servers let IDLE last 29 min
            servers[i].setClientSocketTimeout(30 * 60 * 1000);
            // GreenMail makes its servers from this array at each start: a restart binds the same ports
            setups[i] = servers[i].getServerSetup();
        }
        imapPort = servers[0].getPort();
        imapsPort = servers[1].getPort();
        smtpPort = servers[2].getPort();
        smtpsPort = servers[3].getPort();
        user = greenMail.setUser(USER, USER, PASSWORD);
        try {
            for (String folder : FOLDERS) {
                if (greenMail.getManagers().getImapHostManager().getFolder(user, folder) == null) {
                    greenMail.getManagers().getImapHostManager().createMailbox(user, folder);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    /**
     * Stops the servers and closes their connections; the mail stays for the next start().
     */
    public void stop() {
        for (AbstractServer server : servers()) {
            server.stopService();
        }
    }

    private AbstractServer[] servers() {
        return new AbstractServer[] {greenMail.getImap(), greenMail.getImaps(), greenMail.getSmtp(), greenMail.getSmtps()};
    }

    /**
     * Puts a message into the user's INBOX, as if it had come through SMTP, with files of this machine attached (each of
     * the content type its name suggests).
     */
    public MimeMessage deliver(String from, String subject, String text, File... files) {
        try {
            MimeMessage message = new MimeMessage((Session) null);
            message.setFrom(new InternetAddress(from));
            message.setRecipient(Message.RecipientType.TO, new InternetAddress(USER));
            message.setSubject(subject, "UTF-8");
            message.setSentDate(new Date());
            if (files.length == 0) {
                message.setText(text, "UTF-8");
            } else {
                MimeMultipart mixed = new MimeMultipart();
                MimeBodyPart body = new MimeBodyPart();
                body.setText(text, "UTF-8");
                mixed.addBodyPart(body);
                for (File file : files) {
                    MimeBodyPart part = new MimeBodyPart();
                    part.attachFile(file, MimeTypes.getMimeTypeForFileName(file.getName()), null);
                    mixed.addBodyPart(part);
                }
                message.setContent(mixed);
            }
            message.saveChanges();
            deliver(message);
            return message;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void deliver(MimeMessage message) {
        user.deliver(message);
    }

    /**
     * @return the messages of a folder of a user (any recipient of mail sent through the server
     * has an account), in order
     */
    public List<StoredMessage> messages(String email, String folder) {
        try {
            GreenMailUser owner = greenMail.getUserManager().getUserByEmail(email);
            MailFolder mailFolder = owner == null ? null
                    : greenMail.getManagers().getImapHostManager().getFolder(owner, folder);
            return mailFolder == null ? new ArrayList<StoredMessage>() : mailFolder.getMessages();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public List<StoredMessage> messages(String folder) {
        return messages(USER, folder);
    }

    /** @return the user's message with this subject in a folder; fails when there is none */
    public StoredMessage stored(String folder, String subject) throws Exception {
        for (StoredMessage message : messages(folder)) {
            if (subject.equals(message.getMimeMessage().getSubject())) {
                return message;
            }
        }
        throw new AssertionError("no " + subject + " in " + folder);
    }

    public void setPassword(String password) {
        user.setPassword(password);
    }

    @Override
    public String toString() {
        return "host " + HOST + ", IMAP " + imapPort + ", IMAPS " + imapsPort + ", SMTP " + smtpPort + ", SMTPS " + smtpsPort
                + ", user " + USER + ", password " + PASSWORD;
    }
}
