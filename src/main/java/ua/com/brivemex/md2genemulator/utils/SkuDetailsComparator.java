/*
 * Orders billing SKU details by price in micro-units in ascending order, so sorting a list with it
 * puts the cheapest product first; Long.compare avoids the overflow a subtraction could cause.
 */
package ua.com.brivemex.md2genemulator.utils;

import com.android.billingclient.api.SkuDetails;

import java.util.Comparator;

@SuppressWarnings("ALL")
public class SkuDetailsComparator implements Comparator<SkuDetails> {

    @Override
    public int compare(SkuDetails item1, SkuDetails item2) {
        return Long.compare(item1.getPriceAmountMicros(), item2.getPriceAmountMicros());
    }
}
