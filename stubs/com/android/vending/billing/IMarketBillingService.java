// Stand-in for the binder interface of Google Play's billing service, in-process only; the market
// is a billing service and is not rebuilt here.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

public interface IMarketBillingService {
	Bundle sendBillingRequest(Bundle request) throws RemoteException;

	abstract class Stub extends Binder implements IMarketBillingService {
		public static IMarketBillingService asInterface(IBinder binder) {
			return (IMarketBillingService) binder;
		}
	}
}
