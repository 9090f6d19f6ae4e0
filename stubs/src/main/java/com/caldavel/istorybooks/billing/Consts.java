package com.caldavel.istorybooks.billing;

/**
 * Stand-in for Google Play in-app billing (stubs/): the answer codes the store gives.
 */
public class Consts {

   public enum ResponseCode {
      RESULT_OK, RESULT_USER_CANCELED
   }

   /**
    * No REFUNDED state here, unlike the store's own list.
    */
   public enum PurchaseState {
      PURCHASED, CANCELED
   }
}
