/*
 * A subscription offer card: every constructor inflates its layout and keeps the title, price,
 * period and trial text views, and the setters write straight into them.
 */
package ua.com.brivemex.md2genemulator.gui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import ua.com.brivemex.md2genemulator.R;

public class GoogleOfferView extends LinearLayout {

    private TextView title;
    private TextView price;
    private TextView period;
    private TextView trialPeriod;

    public GoogleOfferView(Context context) {
        super(context);
        initUI(context);
    }

    public GoogleOfferView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initUI(context);
    }

    public GoogleOfferView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initUI(context);
    }

    public GoogleOfferView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initUI(context);
    }

    private void initUI(Context context) {
        inflate(context, R.layout.offer_card, this);

        title = findViewById(R.id.tv_left_top_text);
        price = findViewById(R.id.tv_price);
        period = findViewById(R.id.tv_period);
        trialPeriod = findViewById(R.id.tv_trial_count);
    }

    public void setPrice(String priceString) {
        price.setText(priceString);
    }

    public void setTitle(String title) {
        this.title.setText(title);
    }

    /**
     * Inserts the period into the billing-info string resource with String.format, so the
     * resource's format specifier decides where it appears.
     */
    public void setPeriod(String period) {
        String pattern = this.getResources().getString(R.string.offer_card_billing_info);
        if (pattern == null) {
            pattern =  "";
        }
        String subscriptionPeriod = String.format(pattern, period);
        this.period.setText(subscriptionPeriod);
    }

    /**
     * The trial row is only ever shown here, never hidden: an empty string clears the text but
     * leaves the row's visibility as it was.
     */
    public void setTrial(String trial) {
        trialPeriod.setText(trial);
        if (!trial.isEmpty()) {
            findViewById(R.id.trial_layout).setVisibility(VISIBLE);
        }
    }
}
