/*
 * Wraps a call to the owner's resetAdapterSelection in a Runnable so it can be scheduled.
 */
package unnamed;

class RefreshRunnable
        implements Runnable
{
    final ContactListFragment owner;

    RefreshRunnable(ContactListFragment contactlistfragment)
    {
        owner = contactlistfragment;
    }

    @Override
    public void run()
    {
        owner.resetAdapterSelection();
    }
}
