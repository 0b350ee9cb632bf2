/*
 * Compound button that lays a text label over a progress bar scaled from 0 to 100, with a premium
 * badge hidden for free items. Each constructor inflates the same layout into this view and caches
 * its children, so the setters work any time after construction.
 */
package ua.com.brivemex.build;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import ua.com.brivemex.md2genemulator.R;

public class ProgressButtonView extends ConstraintLayout {
    private ProgressBar progressBar;
    private TextView tvText;
    private ImageView ivPremium;

    public ProgressButtonView(Context context) {
        super(context);
        initView(context);
    }

    public ProgressButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ProgressButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        inflate(context, R.layout.view_progress_button, this);
        progressBar = findViewById(R.id.bg_progress);
        // Fixes the scale so callers pass percentages, and setProgress(50) fills half the bar.
        progressBar.setMax(100);

        tvText = findViewById(R.id.tv_text);
        ivPremium = findViewById(R.id.iv_premium);
    }

    public void setProgress(int progress) {
        // The change is animated rather than applied at once.
        progressBar.setProgress(progress, true);
    }

    public void setFree(boolean isFree) {
        if (isFree) {
            ivPremium.setVisibility(View.GONE);
        } else {
            ivPremium.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The text-only form removes any icon left by the resource form.
     */
    public void setText(String text) {
        tvText.setText(text);
        tvText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
    }

    /**
     * The icon sits on the start side, so it follows the layout direction, and 0 means no icon.
     */
    public void setText(int textRes, int iconRes) {
        tvText.setText(textRes);
        tvText.setCompoundDrawablesRelativeWithIntrinsicBounds(iconRes, 0, 0, 0);
    }
}
