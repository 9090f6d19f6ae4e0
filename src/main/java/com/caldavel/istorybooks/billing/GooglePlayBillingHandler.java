/*
 * Links the app's premium-gated screens to in-app billing through a BillingService and a purchase
 * observer registered with ResponseHandler. create must run first: it builds the observer on a
 * Handler for the calling thread's looper, registers it and gives the service its context, while
 * destroy reverses both. open and subscribe record who is waiting, either a pending intent or a
 * client Handler with a message id, then ask whether billing is supported. The observer callbacks
 * read that shared state to restore transactions, extend the premium expiry, notify the client or
 * prompt for a purchase.
 */
package com.caldavel.istorybooks.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.caldavel.istorybooks.R;

import java.util.Date;

public class GooglePlayBillingHandler extends BillingHandler {

    private static final String TAG = "GooglePlayBillingHandler";

    private PurchaseObserver purchaseObserver;
    private Handler poHandler;
    private BillingService billingService;
    /**
     * String resource id for the purchase prompt; 0 means the default purchaseAlertMessage is
     * shown instead.
     */
    private int clientMessage = 0;
    /**
     * Non-null only during a subscribe flow; a completed purchase is then reported here as message
     * 1 rather than by starting an activity.
     */
    private Handler clientHandler;

    @Override
    public void create(Context c) {
        super.create(c);

        poHandler = new Handler();
        // The cast requires the context to be an Activity; any other Context throws
        // ClassCastException.
        purchaseObserver = new GooglePlayPurchaseObserver((Activity)c, poHandler);
        billingService = new BillingService();
        billingService.setContext(c);

        Log.i(TAG, "registering purchaseObserver");
        // Registration lets billing responses reach the observer callbacks below, so destroy must
        // unregister it.
        ResponseHandler.register(purchaseObserver);
    }

    @Override
    public void destroy() {
        Log.i(TAG, "unregistering purchaseObserver");
        ResponseHandler.unregister(purchaseObserver);

        Log.i(TAG, "unbinding billingService");
        billingService.unbind();
    }

    @Override
    public void open(Intent intent, boolean premium) {
        // Clearing the subscribe state makes the callbacks treat this as an intent flow.
        clientMessage = 0;
        clientHandler = null;
        setPendingIntent(null);
        if (premium) {
            boolean subscriptionActive = startActivity(intent, true);
            if (!subscriptionActive) {
                // Keeping the intent pending lets onBillingSupported and onPurchaseStateChange
                // open it once billing confirms the subscription.
                setPendingIntent(intent);
                // The support answer arrives later in onBillingSupported; a false return here only
                // shows the connect-failure toast.
                boolean supported = billingService.checkBillingSupported();
                if (!supported) {
                    Toast.makeText(getContext(), R.string.googlePlayBillingHandlerConnectFailMessage, Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            startActivity(intent, false);
        }
    }

    @Override
    public void subscribe(int clientMessage, Handler handler) {
        this.clientMessage = clientMessage;
        clientHandler = handler;
        // With no pending intent but a client handler set, a non-purchased state in
        // onPurchaseStateChange shows the purchase prompt rather than clearing the expiry.
        setPendingIntent(null);
        boolean supported = billingService.checkBillingSupported();
        if (!supported) {
            Toast.makeText(getContext(), R.string.googlePlayBillingHandlerConnectFailMessage, Toast.LENGTH_SHORT).show();
        }
    }

    private class GooglePlayPurchaseObserver extends PurchaseObserver {

        public GooglePlayPurchaseObserver(Activity activity, Handler handler) {
            super(activity, handler);
        }

        @Override
        public void onBillingSupported(boolean supported) {
            Log.i(TAG, "onBillingSupported:" + supported);
            if (supported) {
                // With a client handler waiting, skip opening the pending activity and restore transactions directly
                boolean subscriptionActive = (clientHandler != null) ? false : startActivity(getPendingIntent(), true);
                if (!subscriptionActive) {
                    // Restoring transactions replays earlier purchases through
                    // onPurchaseStateChange, which then sets the expiry or prompts for a purchase.
                    boolean restoring = billingService.restoreTransactions();
                    if (!restoring) {
                        Toast.makeText(getContext(), R.string.googlePlayBillingHandlerRestoreTransFailMessage, Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                Toast.makeText(getContext(), R.string.googlePlayBillingHandlerNotSupportedMessage, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
            Log.i(TAG, "onRequestPurchaseResponse->" + request + "|" + responseCode);
            // Only failures are surfaced; a successful request continues through
            // onPurchaseStateChange.
            if (responseCode != Consts.ResponseCode.RESULT_OK) {
                Toast.makeText(getContext(), R.string.googlePlayBillingHandlerRequestPurchaseFailMessage, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
            Log.i(TAG, "onRestoreTransactionsResponse->" + request + "|" + responseCode);
            if (responseCode != Consts.ResponseCode.RESULT_OK) {
                Toast.makeText(getContext(), R.string.googlePlayBillingHandlerRestoreTransFailMessage, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload) {
            Log.i(TAG, "onPurchaseStateChange->" + purchaseState + "|" + itemId + "|" + quantity + "|" + new Date(purchaseTime));
            // A purchase sets the expiry to now plus 1000*60*60*24*7 = 604,800,000 ms; the long
            // literals keep this product from overflowing int.
            if (purchaseState == Consts.PurchaseState.PURCHASED) {
                Log.i(TAG, "Purchase completed");
                // Premium stays active for one week
                setExpireMillis(System.currentTimeMillis() + 1000l * 60l * 60l * 24l * 7l);

                if (clientHandler != null) {
                    Log.i(TAG, "Sending message to client handler: PREMIUM_SUBSCR_ACTIVE");
                    // The client handler stays set, so later state changes keep going to this
                    // client.
                    clientHandler.sendEmptyMessage(1);
                } else {
                    boolean subscriptionActive = startActivity(getPendingIntent(), true);
                    if (subscriptionActive) {
                    }
                }
            } else {
                // Any other state with nobody waiting clears premium by setting the expiry to 0;
                // when an intent or client is waiting, the user is asked to buy instead.
                if (getPendingIntent() == null && clientHandler == null) {
                    Log.i(TAG, "Subscription cancelled/refunded/expired");
                    setExpireMillis(0l);
                } else {
                    Log.i(TAG, "Showing message about subscription. Ok will proceed to subscription process");
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.app_name);
                    // For example, subscribe(0, handler) leaves clientMessage at 0, so the default
                    // purchaseAlertMessage is used.
                    builder.setMessage(clientMessage != 0 ? clientMessage : R.string.purchaseAlertMessage);
                    // Not cancelable, so the dialog closes only through one of its two buttons.
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.purchaseAlertPositiveButtonText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Requests the fixed monthly product with a null developer payload;
                            // the outcome comes back through onRequestPurchaseResponse and
                            // onPurchaseStateChange.
                            boolean requested = billingService.requestPurchase("com.caldavel.istorybooks.base.monthly", null);
                            if (!requested) {
                                Toast.makeText(getContext(), R.string.googlePlayBillingHandlerRequestPurchaseFailMessage, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    // Declining only dismisses the dialog; the pending intent and client handler
                    // keep their values.
                    builder.setNegativeButton(R.string.purchaseAlertNegativeButtonText, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }

    }

}
