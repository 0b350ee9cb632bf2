// Stand-in for the Google Mobile Ads SDK, not the real SDK.
package com.google.android.gms.ads.rewarded;

/** The reward a rewarded ad of the ads stand-in grants. */
public final class RewardItem {
    private final int amount;
    private final String type;

    public RewardItem(int amount, String type) {
        this.amount = amount;
        this.type = type;
    }

    public int getAmount() {
        return amount;
    }

    public String getType() {
        return type;
    }
}
