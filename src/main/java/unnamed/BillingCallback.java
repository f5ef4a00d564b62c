/*
 * Reports whether a billing service connection became usable (onSuccess), or failed or was later
 * lost (onFailure).
 */
package unnamed;

interface BillingCallback {
   void onSuccess();
   void onFailure();
}
