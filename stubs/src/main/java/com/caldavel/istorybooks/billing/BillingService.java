/*
 * Answers each call at once through ResponseHandler from a static flag all instances share; every
 * request returns false with no answer until setContext gives a context, and again after unbind.
 */
package com.caldavel.istorybooks.billing;

import android.content.Context;

/**
 * Stand-in for Google Play in-app billing (stubs/). Billing is supported, and it answers unpaid:
 * the subscription is not purchased and a purchase request is cancelled, until a test's own call to
 * setSubscriptionPurchased(true). Answers go through ResponseHandler.
 */
public class BillingService {
   private static final String SUBSCRIPTION_ITEM = "com.caldavel.istorybooks.base.monthly";

   private static boolean subscriptionPurchased = false;

   private Context context;

   /**
    * For tests only: what the store knows of the subscription.
    */
   public static void setSubscriptionPurchased(boolean purchased) {
      subscriptionPurchased = purchased;
   }

   public void setContext(Context context) {
      this.context = context;
   }

   /**
    * A request can be sent only while bound to a context.
    */
   public void unbind() {
      context = null;
   }

   public boolean checkBillingSupported() {
      if (context == null) {
         return false;
      }
      ResponseHandler.checkBillingSupportedResponse(true);
      return true;
   }

   public boolean restoreTransactions() {
      if (context == null) {
         return false;
      }
      ResponseHandler.responseCodeReceived(new RestoreTransactions(), Consts.ResponseCode.RESULT_OK);
      ResponseHandler.purchaseResponse(subscriptionPurchased ? Consts.PurchaseState.PURCHASED
            : Consts.PurchaseState.CANCELED, SUBSCRIPTION_ITEM);
      return true;
   }

   public boolean requestPurchase(String itemId, String developerPayload) {
      if (context == null) {
         return false;
      }
      boolean purchased = subscriptionPurchased && SUBSCRIPTION_ITEM.equals(itemId);
      ResponseHandler.responseCodeReceived(new RequestPurchase(itemId),
            purchased ? Consts.ResponseCode.RESULT_OK : Consts.ResponseCode.RESULT_USER_CANCELED);
      if (purchased) {
         ResponseHandler.purchaseResponse(Consts.PurchaseState.PURCHASED, itemId);
      }
      return true;
   }

   public static class RequestPurchase {
      private final String itemId;

      RequestPurchase(String itemId) {
         this.itemId = itemId;
      }

      @Override
      public String toString() {
         return "RequestPurchase " + itemId;
      }
   }

   public static class RestoreTransactions {

      @Override
      public String toString() {
         return "RestoreTransactions";
      }
   }
}
