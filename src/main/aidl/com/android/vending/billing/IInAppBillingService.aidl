package com.android.vending.billing;

import android.os.Bundle;

/**
 * The Play billing service's version 3 interface, as the app binds it. The methods keep that
 * interface's order, so that their transaction codes match the service's.
 */
interface IInAppBillingService {
    int isBillingSupported(int apiVersion, String packageName, String type);

    Bundle getSkuDetails(int apiVersion, String packageName, String type, in Bundle skusBundle);

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
        String developerPayload);

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken);
}
