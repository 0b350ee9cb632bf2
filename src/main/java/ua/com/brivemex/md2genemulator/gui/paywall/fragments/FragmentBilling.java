/*
 * Shows the subscription offers delivered by the billing client as a column of tappable cards,
 * lets the user pick one and starts the store purchase flow for it. The offer list and the
 * purchase list are observed as LiveData from onViewCreated: a new offer list rebuilds the cards
 * in showOffers, and either change ends in render, which chooses between the offers, the no-offers
 * text and the subscribed text. The offers and cards lists are filled together by showOffers and
 * read by select and subscribe, with a card's enabled state meaning selected. As a navigation
 * destination a subscriber is moved off the screen at once.
 */
package ua.com.brivemex.md2genemulator.gui.paywall.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.fragment.NavHostFragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ua.com.brivemex.md2genemulator.R;
import ua.com.brivemex.md2genemulator.business.billing.BillingClientLifecycle;
import ua.com.brivemex.md2genemulator.business.impl.BusinessImpl;
import ua.com.brivemex.md2genemulator.gui.view.GoogleOfferViewV2;
import ua.com.brivemex.md2genemulator.utils.CurrencyUtils;
import ua.com.brivemex.md2genemulator.utils.EventLogger;
import ua.com.brivemex.md2genemulator.utils.SkuDetailsComparator;

/**
 * The premium screen: the subscription offers as selectable cards and a subscribe button. It is
 * FragmentMain's third page and, as a navigation destination, the paywall of the main graph and of
 * the game overlay, which its close button (or a purchase) leaves.
 */
public class FragmentBilling extends Fragment {

    /**
     * Matches a period with one number and one unit, such as P1M or P7D; a combined form such as
     * P1Y2M does not match and is shown unchanged.
     */
    private static final Pattern ISO_PERIOD = Pattern.compile("^P(\\d+)([DWMY])$");

    private BillingClientLifecycle billing;
    private final List<SkuDetails> offers = new ArrayList<>();
    private final List<GoogleOfferViewV2> cards = new ArrayList<>();
    private LinearLayout offersContainer;
    private TextView noOffersText;
    private View subscribeButton;

    public FragmentBilling() {
        super(R.layout.fragment_billing);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The client is fetched with the Application rather than the activity, and connect is
        // called in onCreate, before the view and its observers exist.
        billing = BillingClientLifecycle.getInstance(requireActivity().getApplication());
        billing.connect();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        offersContainer = view.findViewById(R.id.ll_offers);
        noOffersText = view.findViewById(R.id.tv_no_offers);
        subscribeButton = view.findViewById(R.id.btn_subscribe);
        View closeButton = view.findViewById(R.id.iv_close_paywall);

        // Shown only as a destination, because close() returns at once when the fragment is a
        // pager page.
        closeButton.setVisibility(isDestination() ? View.VISIBLE : View.GONE);
        closeButton.setOnClickListener(v -> close());
        subscribeButton.setOnClickListener(v -> subscribe());

        // Both observers follow the view's lifecycle; an offer change rebuilds the cards and then
        // renders, a purchase change only renders.
        billing.getSkuDetails().observe(getViewLifecycleOwner(), list -> showOffers(list));
        billing.getPurchases().observe(getViewLifecycleOwner(), list -> render());
    }

    /**
     * As a navigation destination the fragment's parent is the NavHostFragment; as a pager page it
     * is FragmentMain.
     */
    private boolean isDestination() {
        return getParentFragment() instanceof NavHostFragment;
    }

    private void showOffers(@Nullable List<SkuDetails> list) {
        // Everything is cleared before rebuilding, so repeated emissions never stack duplicate
        // cards; a null or empty list leaves no cards, and render then disables the subscribe
        // button.
        offers.clear();
        cards.clear();
        offersContainer.removeAllViews();
        if (list != null && !list.isEmpty()) {
            offers.addAll(list);
            Collections.sort(offers, new SkuDetailsComparator());
            // The first sorted offer's price string is passed as the template to
            // CurrencyUtils.getFormattedNumber together with each offer's own micros amount, so
            // all cards share that one template.
            String priceTemplate = offers.get(0).getPrice();
            for (SkuDetails details : offers) {
                GoogleOfferViewV2 card = new GoogleOfferViewV2(requireContext());
                card.setIds(details.getSku(), "");
                String price = CurrencyUtils.getFormattedNumber(priceTemplate, details.getPriceAmountMicros());
                String period = getString(R.string.offer_card_billing_info,
                        describePeriod(details.getSubscriptionPeriod()));
                // An empty free-trial period means no trial, so the trial text stays blank.
                String trial = details.getFreeTrialPeriod().isEmpty() ? ""
                        : getString(R.string.offer_trial, describePeriod(details.getFreeTrialPeriod()));
                card.setTexts(details.getTitle(), trial, "", price + "\n" + period, "", "", "");
                // Here enabled means selected: every card starts unselected, and after the loop
                // the first card in sorted order is selected by default.
                card.setEnabled(false);
                card.setOnClickListener(v -> select(card));
                cards.add(card);
                offersContainer.addView(card);
            }
            cards.get(0).setEnabled(true);
        }
        render();
    }

    private void render() {
        // render is also called from showOffers and the purchase observer, so it returns when the
        // fragment has no view to update.
        if (getView() == null) return;
        // Subscription is read from BusinessImpl, not from the purchase list; a purchase change
        // only triggers this check.
        if (BusinessImpl.getInstance().isSubscribed()) {
            if (isDestination()) {
                close();
                return;
            }
            offersContainer.setVisibility(View.GONE);
            subscribeButton.setVisibility(View.GONE);
            noOffersText.setText(R.string.billing_subscribed);
            noOffersText.setVisibility(View.VISIBLE);
            return;
        }
        offersContainer.setVisibility(View.VISIBLE);
        subscribeButton.setVisibility(View.VISIBLE);
        List<SkuDetails> answer = billing.getSkuDetails().getValue();
        // A null value means offers have not arrived yet, so the no-offers text shows only for a
        // delivered empty list: null hides it, an empty list shows it.
        boolean noOffers = answer != null && answer.isEmpty();
        noOffersText.setText(R.string.billing_no_offers);
        noOffersText.setVisibility(noOffers ? View.VISIBLE : View.GONE);
        // With no cards subscribe would find no selection, so the button stays disabled.
        subscribeButton.setEnabled(!cards.isEmpty());
    }

    private void select(GoogleOfferViewV2 card) {
        // A tap on the selected card is ignored, so the selection cannot be emptied; otherwise
        // every other card is cleared before switchEnable runs on this one.
        if (card.isEnabled()) return;
        for (GoogleOfferViewV2 other : cards) {
            if (other != card) other.setEnabled(false);
        }
        card.switchEnable();
    }

    private void subscribe() {
        SkuDetails selected = null;
        // The selected card is matched to its offer by product id; if no card is enabled or no id
        // matches, selected stays null and no flow starts.
        for (GoogleOfferViewV2 card : cards) {
            if (card.isEnabled()) {
                for (SkuDetails details : offers) {
                    if (details.getSku().equals(card.getProductId())) selected = details;
                }
            }
        }
        if (selected == null) return;
        // Logged before the launch, so failed launches are counted too.
        EventLogger.sendEvent(EventLogger.SUBSCRIBE_FROM_PREMIUM_PAGE);
        int responseCode = billing.launchBillingFlow(requireActivity(), selected);
        // Only a failed launch is reported here; later purchase changes reach render through the
        // purchases observer.
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            Toast.makeText(requireContext(), R.string.billing_flow_failed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Leaves the paywall for the main screen, or for the game when shown over it.
     */
    private void close() {
        if (!isDestination()) return;
        NavController navController = NavHostFragment.findNavController(this);
        NavDestination current = navController.getCurrentDestination();
        if (current == null) return;
        // Any current destination other than these two leaves navigation unchanged.
        if (current.getId() == R.id.fragmentBilling2) {
            navController.navigate(R.id.action_fragmentBilling2_to_fragmentMain);
        } else if (current.getId() == R.id.fragmentPaywallHolder) {
            navController.popBackStack();
            NavDestination top = navController.getCurrentDestination();
            // fragmentEmpty is navigated to only when popping did not already leave it on top, so
            // it is never pushed twice.
            if (top == null || top.getId() != R.id.fragmentEmpty) {
                navController.navigate(R.id.fragmentEmpty);
            }
        }
    }

    /**
     * "P1M" becomes "1 month"; a period in another form is shown as it is.
     */
    private String describePeriod(String isoPeriod) {
        Matcher matcher = ISO_PERIOD.matcher(isoPeriod);
        if (!matcher.matches()) return isoPeriod;
        int count = Integer.parseInt(matcher.group(1));
        int plurals;
        switch (matcher.group(2)) {
            case "D": plurals = R.plurals.period_days; break;
            case "W": plurals = R.plurals.period_weeks; break;
            case "M": plurals = R.plurals.period_months; break;
            // The pattern allows only D, W, M or Y, so the default branch covers Y alone.
            default: plurals = R.plurals.period_years; break;
        }
        // count is passed twice, once to choose the plural form and once as the format argument;
        // P3D gives the days plural for 3 with 3 filled in.
        return getResources().getQuantityString(plurals, count, count);
    }
}
