/*
 * Checks the first launch from the icon with no account stored: the attachment service is
 * registered, the account count is zero, and Host.launch lands on AccountSetupActivity.
 */
package com.brasarex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.brasarex.MMApp;
import com.brasarex.R;
import com.brasarex.activity.AccountSetupActivity;
import com.brasarex.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.AttachmentDao;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void iconTapWithoutAccountShowsTheSetupWelcome() {
        Host host = new Host();
        assertNotNull(host.app.getService(AttachmentDao.class));
        assertEquals(0, host.app.getAccountCount());
        assertTrue(host.launch() instanceof AccountSetupActivity);
        // The assertion message is the whole screen text from Host.screen, so a failure shows what
        // was shown instead of the welcome string.
        assertTrue(host.screen(), host.screen().contains(host.app.getString(R.string.account_setup_welcome_get_started)));
    }
}
