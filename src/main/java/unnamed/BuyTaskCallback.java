/*
 * Turns the outcome of BuyTask's billing connection into the task's connected or failed flag,
 * which ends the task's wait loop.
 */
package unnamed;

class BuyTaskCallback implements BillingCallback {

   final BuyTask task;

   BuyTaskCallback(BuyTask task) {
      this.task = task;
   }

   @Override
   public void onSuccess() {
      task.connected = true;
   }

   @Override
   public void onFailure() {
      task.failed = true;
   }

}
