/*
 * Shows the intro screen: a pager of intro pages with a dot indicator kept in step by a
 * page-change callback, plus sign-in and sign-up buttons that ask the host activity to open its
 * login modal. onCreateView inflates the views, wires the pager and indicator, makes the status
 * bar white with dark icons, and resizes and places the logo from the screen size once layout has
 * run. onDestroyView unregisters the pager callback, and onViewCreated attaches the button
 * handlers.
 */
package com.nordabex.velvetor.ui.login;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.rd.PageIndicatorView;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.utils.XTAppCompatImageView;

public class IntroFragment extends Fragment {

    private AppCompatButton mSignIn;
    private AppCompatButton mSignUp;
    private ViewPager2.OnPageChangeCallback pageSelectedListener;
    private ViewPager2 viewPager;
    PageIndicatorView pageIndicatorView;
    LinearLayoutCompat pagerContainer;

    /**
     * The arguments bundle is empty; the fragment reads nothing from it.
     */
    public static IntroFragment newInstance(){
        IntroFragment intro = new IntroFragment();
        Bundle args = new Bundle();
        intro.setArguments(args);
        return intro;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.intro_fragment, container, false);
        viewPager = view.findViewById(R.id.intro_pager);
        mSignIn = view.findViewById(R.id.intro_signin);
        mSignUp = view.findViewById(R.id.intro_signup);
        pagerContainer = view.findViewById(R.id.intro_pager_container);
        pageIndicatorView = view.findViewById(R.id.pageIndicatorView);
        IntroPagerAdapter adapter = new IntroPagerAdapter(pagerContainer);
        viewPager.setAdapter(adapter);
        // The indicator shows one dot per adapter page.
        pageIndicatorView.setCount(adapter.getItemCount());
        pageSelectedListener = new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                pageIndicatorView.setSelection(position);
            }
        };
        viewPager.registerOnPageChangeCallback(pageSelectedListener);
        if(getActivity() != null) {
            // The light-status-bar flag gives dark icons on the white status bar; the call
            // replaces any other system UI flags set on the decor view.
            getActivity().getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            getActivity().getWindow().setStatusBarColor(VelveTorApplication.getAppContext().getResources().getColor(R.color.velvetorWhite, VelveTorApplication.getAppContext().getTheme()));
        }

        //logo position
        XTAppCompatImageView logo = view.findViewById(R.id.intro_logo);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = ((Activity) view.getContext()).getWindowManager().getDefaultDisplay();
        display.getMetrics(displayMetrics);

        int bestWidth = displayMetrics.widthPixels / 2;
        int logoWidth = logo.getLayoutParams().width;
        int logoHeight = logo.getLayoutParams().height;
        // Width is the larger of half the screen and the logo's declared width; when half the
        // screen wins, height scales to keep the aspect ratio. For a 1080 px screen and a 300x150
        // logo: bestWidth 540, so 540x(150*540/300)=540x270; a 600-wide logo keeps 600x150.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Math.max(bestWidth, logoWidth), bestWidth >= logoWidth ? logoHeight * bestWidth / logoWidth : logo.getLayoutParams().height);
        // Integer division runs first: a 2000 px screen gives 1000*0.28 = 280 px.
        int yPos = (int) (displayMetrics.heightPixels / 2 * 0.28);
        // Posting waits until the logo has been laid out, so getHeight returns a measured value;
        // this is its height before the new params are applied.
        logo.post(() -> {
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            int statusBarHeight = 0;
            if (resourceId > 0) {
                statusBarHeight = getResources().getDimensionPixelSize(resourceId);
            }
            // The top margin centres the logo on yPos and subtracts the status bar height, which
            // stays 0 if the system dimension is not found.
            params.setMargins(0, yPos - logo.getHeight() / 2 - statusBarHeight, 0, 0);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            logo.setLayoutParams(params);
        });
        return view;

    }

    @Override
    public void onDestroyView() {
        // Unregistering stops the pager from calling back into an indicator whose view has been
        // destroyed.
        if(pageSelectedListener     != null){
            viewPager.unregisterOnPageChangeCallback(pageSelectedListener);
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The host must be a LoginActivity. The sign-in button passes MODE_SIGNIN and the sign-up
        // button MODE_SIGNUP.
        mSignIn.setOnClickListener(v -> {
            ((LoginActivity)this.getActivity()).displayModal(SignInFlowFragment.MODE_SIGNIN);
        });

        mSignUp.setOnClickListener(v -> {
            ((LoginActivity)this.getActivity()).displayModal(SignInFlowFragment.MODE_SIGNUP);
        });
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
