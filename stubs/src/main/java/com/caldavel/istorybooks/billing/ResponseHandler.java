package com.caldavel.istorybooks.billing;

/**
 * Stand-in for Google Play in-app billing (stubs/): hands the store's answers to the registered
 * observer, later, on the observer's Handler, as the store would.
 */
public class ResponseHandler {
   private static PurchaseObserver purchaseObserver;

   public static synchronized void register(PurchaseObserver observer) {
      purchaseObserver = observer;
   }

   /**
    * Clears only when the given observer is the registered one; the sample's version clears
    * whatever is registered.
    */
   public static synchronized void unregister(PurchaseObserver observer) {
      if (purchaseObserver == observer) {
         purchaseObserver = null;
      }
   }

   private static synchronized void post(final Answer answer) {
      final PurchaseObserver observer = purchaseObserver;
      if (observer != null) {
         observer.getHandler().post(new Runnable() {

            public void run() {
               answer.to(observer);
            }
         });
      }
   }

   private interface Answer {
      void to(PurchaseObserver observer);
   }

   static void checkBillingSupportedResponse(final boolean supported) {
      post(new Answer() {

         public void to(PurchaseObserver observer) {
            observer.onBillingSupported(supported);
         }
      });
   }

   static void responseCodeReceived(final BillingService.RequestPurchase request, final Consts.ResponseCode code) {
      post(new Answer() {

         public void to(PurchaseObserver observer) {
            observer.onRequestPurchaseResponse(request, code);
         }
      });
   }

   static void responseCodeReceived(final BillingService.RestoreTransactions request, final Consts.ResponseCode code) {
      post(new Answer() {

         public void to(PurchaseObserver observer) {
            observer.onRestoreTransactionsResponse(request, code);
         }
      });
   }

   /**
    * The store reports an item's state: after a purchase or a restore, or by itself (a refund).
    */
   public static void purchaseResponse(final Consts.PurchaseState state, final String itemId) {
      post(new Answer() {

         public void to(PurchaseObserver observer) {
            // Quantity is always 1, the time is now and the payload null, where the store sends
            // its own values.
            observer.onPurchaseStateChange(state, itemId, 1, System.currentTimeMillis(), null);
         }
      });
   }
}
