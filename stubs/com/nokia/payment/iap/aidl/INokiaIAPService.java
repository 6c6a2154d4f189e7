// Stand-in for the Nokia in-app payment service interface (normally generated from AIDL): the
// calls payments/NokiaXMarket makes, and a local-only Stub binder.
package com.nokia.payment.iap.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface INokiaIAPService extends IInterface {

    void setProductMappings(int apiVersion, String packageName, Bundle mappings) throws RemoteException;

    Bundle getProductDetails(int apiVersion, String packageName, String type, Bundle skus)
            throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload)
            throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, Bundle skus,
            String continuationToken) throws RemoteException;

    abstract class Stub extends Binder implements INokiaIAPService {

        private static final String DESCRIPTOR = "com.nokia.payment.iap.aidl.INokiaIAPService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static INokiaIAPService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof INokiaIAPService) {
                return (INokiaIAPService) local;
            }
            // A binder from another process gives null here, where AIDL-generated code would wrap
            // it in a proxy.
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
