package com.icegreen.greenmail.imap.commands;

import com.icegreen.greenmail.imap.ImapRequestLineReader;
import com.icegreen.greenmail.imap.ImapResponse;
import com.icegreen.greenmail.imap.ImapSession;
import com.icegreen.greenmail.imap.ImapSessionFolder;
import com.icegreen.greenmail.imap.ProtocolException;
import com.icegreen.greenmail.store.FolderException;
import com.icegreen.greenmail.store.FolderListener;

import java.net.SocketTimeoutException;

import jakarta.mail.Flags;

/**
 * IDLE of the tests' mail server (com.brasarex.host.MailServer), in place of GreenMail 2.1.13's
 * own: the test classes come first on the class path. GreenMail's IDLE wrote a new or expunged
 * message at once and then again from the session's queue when the client ended the IDLE, so the
 * repeated EXPUNGE removed the next message from the client's view (a mail delivered after another
 * connection's move was lost by push). Here a new or expunged message sends the session's queue,
 * so that each update goes out once and in order.
 */
class IdleCommand extends SelectedStateCommand {

    IdleCommand() {
        super("IDLE", null);
    }

    @Override
    protected void doProcess(ImapRequestLineReader request, final ImapResponse response, final ImapSession session)
            throws ProtocolException, FolderException {
        parser.endLine(request);
        request.consume();
        session.unsolicitedResponses(response);
        request.commandContinuationRequest();
        ImapSessionFolder folder = session.getSelected();
        FolderListener listener = new FolderListener() {
            @Override
            public void added(int msn) {
                send();
            }

            @Override
            public void expunged(int msn) {
                send();
            }

            @Override
            public void flagsUpdated(int msn, Flags flags, Long uid) {
                // sent with the next update, as before
            }

            @Override
            public void mailboxDeleted() {
            }

            private void send() {
                synchronized (session) {
                    try {
                        session.unsolicitedResponses(response);
                    } catch (FolderException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        };
        folder.addListener(listener);
        try {
            while (true) {
                try {
                    request.nextChar(); // DONE
                    break;
                } catch (ProtocolException e) {
                    if (!(e.getCause() instanceof SocketTimeoutException)) {
                        throw e;
                    }
                }
            }
            synchronized (session) {
                session.unsolicitedResponses(response);
                response.commandComplete(this);
            }
        } finally {
            folder.removeListener(listener);
        }
    }
}
