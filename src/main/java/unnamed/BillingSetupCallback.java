/*
 * Handles the startup connection. On success it queues PurchaseQueryTask on the app's executor,
 * which keeps the service and server calls off the main thread; on failure the inventory stays
 * unchanged.
 */
package unnamed;

import com.brasarex.MMApp;

class BillingSetupCallback implements BillingCallback {

   private final MMApp app;

   BillingSetupCallback(MMApp app) {
      this.app = app;
   }

   @Override
   public void onSuccess() {
      app.getExecutor().submit(new PurchaseQueryTask(this));
   }

   @Override
   public void onFailure() {
      // noop
   }
}
