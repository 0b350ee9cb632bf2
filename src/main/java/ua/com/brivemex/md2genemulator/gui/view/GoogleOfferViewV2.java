/*
 * A selectable offer card whose selection state lives in its checkbox. isEnabled and setEnabled
 * are overridden to read and write that checkbox and to switch the card background between
 * highlighted and plain. The card also carries a product id and an offer token for callers to read
 * back. Text setters fill the title, trial and right-side labels, which initUI looks up once from
 * every constructor.
 */
package ua.com.brivemex.md2genemulator.gui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import ua.com.brivemex.md2genemulator.R;

public class GoogleOfferViewV2 extends ConstraintLayout {

    public static final int MAX_CARD_HEIGHT = 300;
    private TextView leftTopText;
    private TextView trial;
    /**
     * Raw trial string kept by setTexts so getTrialText can return it without reading the view.
     */
    private String trialText;
    private TextView saveBanner;
    private TextView rightText;
    private CheckBox checkBox;
    private TextView bottomBanner;

    /**
     * Both ids start empty, so the getters return empty strings until setIds is called.
     */
    private String productId = "";
    private String offerIdToken = "";

    public GoogleOfferViewV2(Context context) {
        super(context);
        initUI(context);
    }

    public GoogleOfferViewV2(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initUI(context);
    }

    public GoogleOfferViewV2(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initUI(context);
    }

    public GoogleOfferViewV2(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initUI(context);
    }

    private void initUI(Context context) {
        inflate(context, R.layout.offer_card_v3, this);

        leftTopText = findViewById(R.id.tv_left_top_text);
        trial = findViewById(R.id.tv_trial);
        rightText = findViewById(R.id.tv_right_text);
        checkBox = findViewById(R.id.offer_checkBox);
    }

    /**
     * Flips the selection: a checked card becomes unselected and vice versa, going through
     * setEnabled so the background follows.
     */
    public void switchEnable() {
        this.setEnabled(!checkBox.isChecked());
    }

    /**
     * Reports the checkbox state instead of View's own enabled flag.
     */
    public boolean isEnabled() {
        return checkBox.isChecked();
    }

    /**
     * Does not call super, so View's own enabled flag is untouched; the background and the
     * checkbox are always updated together so they stay in step.
     */
    public void setEnabled(boolean enabled) {
        int offerLayoutBg = enabled ? R.drawable.rounded_offer_bg_highlighted : R.drawable.rounded_bg;
        findViewById(R.id.ll_offer).setBackgroundResource(offerLayoutBg);
        checkBox.setChecked(enabled);
    }

    public void setIds(String productId, String offerIdToken) {
        this.productId = productId;
        this.offerIdToken = offerIdToken;
    }

    public void setTexts(final @NonNull String leftTopText,
                         final @NonNull String trialText,
                         final @NonNull String firstPhaseText,
                         final @NonNull String rightSideText,
                         final @NonNull String leftBottomText,
                         final @NonNull String economyText,
                         final @NonNull String bottomBannerText) {
        // Of the given texts, only the left-top, trial and right-side ones are applied; the trial
        // text is also remembered for getTrialText.
        this.trialText = trialText;
        setLeftTopText(leftTopText);
        setTrialText(trialText);
        setRightSideText(rightSideText);
    }


    public String getTrialText() {
        return this.trialText;
    }

    public void setLeftBottomText(final @NonNull String costEconomyText, final @NonNull String leftBottomText) {
    }

    public void setLeftTopText(final @NonNull String leftTopText) {
        this.leftTopText.setText(leftTopText);
    }

    /**
     * Null or empty hides the trial label with GONE, collapsing its space; otherwise the label
     * gets the text and is shown.
     */
    public void setTrialText(final @NonNull String trialText) {
        if (trialText != null && !trialText.isEmpty()) {
            trial.setText(trialText);
            trial.setVisibility(View.VISIBLE);
        } else {
            trial.setVisibility(View.GONE);
        }
    }


    public void setRightSideText(final @NonNull String rightSideText) {
        this.rightText.setText(rightSideText);
    }

    public void setEconomyBannerText(final @NonNull String saveBannerText) {
        if (saveBannerText != null && !saveBannerText.isEmpty()) {
            saveBanner.setText(saveBannerText);
            saveBanner.setVisibility(View.VISIBLE);
        } else {
            saveBanner.setVisibility(View.GONE);
        }
    }

    public void setBottomBannerText(final @NonNull String bottomBannerText) {
        if (bottomBannerText != null && !bottomBannerText.isEmpty()) {
            bottomBanner.setText(bottomBannerText);
            bottomBanner.setVisibility(View.VISIBLE);
        } else {
            bottomBanner.setVisibility(View.GONE);
        }
    }

    public String getProductId() {
        return productId;
    }

    public String getOfferIdToken() {
        return offerIdToken;
    }
}
