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
 * connection's move was lost by push). Here what is written at once leaves the queue, so each
 * update goes out once and in order; no lock is taken beyond the folder's own.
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
        final ImapSessionFolder folder = session.getSelected();
        FolderListener listener = new FolderListener() {
            @Override
            public void added(int msn) {
                response.existsResponse(msn);
                folder.setSizeChanged(false);
            }

            @Override
            public void expunged(int msn) {
                // the queued FLAGS (numbered before this expunge), then the queued EXPUNGEs
                try {
                    session.unsolicitedResponses(response);
                } catch (FolderException e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public void flagsUpdated(int msn, Flags flags, Long uid) {
                // sent with the next expunge or at the end, as before
            }

            @Override
            public void mailboxDeleted() {
            }
        };
        // listening before the queue is sent: no change falls between the two
        folder.addListener(listener);
        try {
            session.unsolicitedResponses(response);
            request.commandContinuationRequest();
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
        } finally {
            // the folder calls its listeners under one lock: this waits for a call in progress
            folder.removeListener(listener);
        }
        session.unsolicitedResponses(response);
        response.commandComplete(this);
    }
}
