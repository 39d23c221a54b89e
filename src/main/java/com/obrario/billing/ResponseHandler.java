/*
 * Keeps a single static observer and wraps each answer from BillingService in a Runnable posted to
 * that observer's Handler, so the callbacks run on the Handler's thread rather than the caller's.
 */
package com.obrario.billing;

// Hands each answer of the market from BillingService to the registered PurchaseObserver,
// on the observer's Handler.
public class ResponseHandler {
	/**
	 * Only the latest register call counts; with no observer registered, or after register(null),
	 * every answer is dropped.
	 */
	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	static synchronized void checkBillingSupportedResponse(final boolean supported) {
		// Copying into a final local lets the Runnable keep the observer seen now, even if
		// register replaces it before the post runs.
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null) observer.mHandler.post(new Runnable() {
			public void run() {
				observer.onBillingSupported(supported);
			}
		});
	}

	static synchronized void responseCodeReceived(final BillingService.RequestPurchase request,
			final Consts.ResponseCode responseCode) {
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null) observer.mHandler.post(new Runnable() {
			public void run() {
				observer.onRequestPurchaseResponse(request, responseCode);
			}
		});
	}

	static synchronized void purchaseResponse(final Consts.PurchaseState purchaseState, final String itemId,
			final long purchaseTime, final String developerPayload) {
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null) observer.mHandler.post(new Runnable() {
			public void run() {
				observer.onPurchaseStateChange(purchaseState, itemId, 1, purchaseTime, developerPayload);
			}
		});
	}
}
