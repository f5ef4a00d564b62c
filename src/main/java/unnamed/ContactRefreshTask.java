/*
 * Runs a full reload of the controller's contact list when executed; start() submits it to the
 * app's executor.
 */
package unnamed;

class ContactRefreshTask
    implements Runnable
{

    final ContactListController controller;

    ContactRefreshTask(ContactListController contactListController)
    {
        controller = contactListController;
    }

    @Override
    public void run()
    {
        ContactListController.runRefresh(controller);
    }
}
