/*
 * Observes FragmentSplashViewModel's state and, on COMPLETE, picks one next screen, in priority
 * order: retargeting web view, onboarding, billing for non-subscribers, or the main screen. On
 * ERROR it shows a toast. On each start it tries an app-open ad unless onboarding is still needed.
 */
package ua.com.brivemex.md2genemulator.gui.fragment;

import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;

import ua.com.brivemex.md2genemulator.R;
import ua.com.brivemex.md2genemulator.gui.model.FragmentSplashViewModel;
import ua.com.brivemex.md2genemulator.utils.EventLogger;

public class FragmentSplash extends Fragment {

    private FragmentSplashViewModel viewModel;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = new ViewModelProvider(requireActivity()).get(FragmentSplashViewModel.class);
        // Observing with the fragment as owner delivers states only while it is started. States
        // other than ERROR and COMPLETE are ignored.
        viewModel.getLiveState().observe(this, state -> {
            switch (state) {
                case ERROR:
                    onError();
                    break;
                case COMPLETE:
                    onComplete();
                    break;
                default:
                    // ignore
            }
        });

    }

    @Override
    public void onStart() {
        super.onStart();

        if (viewModel.needOnboarding() == false) {
            viewModel.tryToShowAppOpenAd(getActivity());
        }
    }

    private void onComplete() {
        FragmentActivity activity = getActivity();
        // A null activity means the fragment is detached, and navigating would fail, so the result
        // is dropped.
        if (activity == null) return;
        if (viewModel.needRetargeting()) {
            Navigation.findNavController(requireActivity(), R.id.main_host)
                    .navigate(R.id.action_fragmentSplash_to_fragmentWebView);
        } else if (viewModel.needOnboarding()) {
            Navigation.findNavController(requireActivity(), R.id.main_host)
                    .navigate(R.id.action_fragmentSplash_to_fragmentOnboarding2);
        } else if (viewModel.isSubscribed() == false) {
            // Logs the paywall event before navigating to billing.
            EventLogger.sendEvent(EventLogger.SECOND_PAYWALL);
            Navigation.findNavController(requireActivity(), R.id.main_host)
                    .navigate(R.id.action_fragmentMain_to_fragmentBilling2);

        } else {
            Navigation.findNavController(requireActivity(), R.id.main_host)
                    .navigate(R.id.action_fragmentSplash_to_fragmentMain);
        }
    }

    private void onError() {
        // getString and requireActivity throw IllegalStateException when detached, so the toast is
        // skipped and the exception logged. The view model message is appended directly after the
        // error text with no separator.
        try {
            String msgError;
            if (viewModel.getMsg() != null) {
                msgError = getString(R.string.error) + viewModel.getMsg();
            } else {
                msgError = getString(R.string.error);
            }
            Toast.makeText(requireActivity(), msgError, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
