package com.caldavel.istorybooks.billing;

/**
 * The billing handler this build uses: Google Play in-app billing.
 */
public class AutoBillingHandler extends GooglePlayBillingHandler {
}
