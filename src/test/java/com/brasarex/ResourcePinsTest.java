/*
 * Checks under Robolectric that the fixed numeric ids kept in StringResources, StringIds and
 * ViewIds resolve to the same entries as the generated R ids. A resource change that moves an id
 * makes this test fail.
 */
package com.brasarex;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import unnamed.StringIds;
import unnamed.StringResources;
import unnamed.ViewIds;

/** The numeric resource ids that the decompiled code holds must still name the app's resources. */
@RunWith(RobolectricTestRunner.class)
public class ResourcePinsTest {

    @Test
    public void pinnedIdsResolveToTheirResources() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(context.getString(R.string.app_name), context.getString(StringResources.app_name));
        assertEquals("Brasarex", context.getString(StringResources.app_name));
        assertEquals(context.getString(R.string.abc_action_mode_done), context.getString(StringIds.abc_action_mode_done));
        // A view id has no text to compare, so it is checked by its resource entry name.
        assertEquals("action0", context.getResources().getResourceEntryName(ViewIds.action0));
    }
}
