package com.caldavel.istorybooks.billing;

import android.app.Activity;
import android.os.Handler;

/**
 * Stand-in for Google Play in-app billing (stubs/): receives the store's answers on its Handler.
 */
public abstract class PurchaseObserver {
   private final Handler handler;

   /**
    * The activity is dropped, where the billing sample's observer keeps it to start the store's
    * buy page.
    */
   public PurchaseObserver(Activity activity, Handler handler) {
      this.handler = handler;
   }

   Handler getHandler() {
      return handler;
   }

   public abstract void onBillingSupported(boolean supported);

   public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity,
         long purchaseTime, String developerPayload);

   public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
         Consts.ResponseCode responseCode);

   public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
         Consts.ResponseCode responseCode);
}
