/*
 * Hosts the sign-in or sign-up screens in a child fragment container under its own toolbar,
 * picking the first child from the mode given to newInstance. A back-stack listener on the child
 * manager retitles the toolbar as children change. Password recovery screens get the recovery
 * title, a return to the sign-up screen after a reported sign-up success triggers a back press,
 * and any other child resets the main title. Two static flags carry state between calls. One is
 * set by newInstance and consumed by the next sign-in child built, and the other is set by the
 * sign-up success callback and cleared once acted upon.
 */
package com.nordabex.velvetor.ui.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.lib.RootFragment;

/**
 * Main interface for all new users onboarding
 */
public class SignInFlowFragment extends RootFragment implements SignUpSuccessListener {

    private static final String MODE_KEY = "__signin_mode";

    public static final int MODE_SIGNIN = 1;
    public static final int MODE_SIGNUP = 2;

    public SignInFlowFragment() {
    }

    /**
     * Static, so it is shared by all instances and written before any instance exists;
     * setMainTitle clears it after passing it to one SignInFragment.
     */
    private static boolean hasEmailChanged;
    /**
     * Set by onSignupSuccess and cleared by the back-stack listener right after it triggers the
     * back press.
     */
    private static boolean signupSuccess;

    @Override
    public String getRootFragmentToolbarName() {
        return getResources().getString(R.string.vc_title_signup);
    }

    private Toolbar mToolbar;
    private TextView mToolbarText;
    private FragmentManager.OnBackStackChangedListener childFragmentListener;
    private int mMode;

    /**
     * Stores the email flag statically, then rejects any mode but the two constants.
     */
    public static SignInFlowFragment newInstance(final int mode, boolean emailChanged) {
        hasEmailChanged = emailChanged;
        if (mode != MODE_SIGNIN && mode != MODE_SIGNUP)
            throw new IllegalArgumentException("Invalid mode");

        SignInFlowFragment fragment = new SignInFlowFragment();
        Bundle args = new Bundle();
        args.putInt(MODE_KEY, mode);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMode = getArguments().getInt(MODE_KEY);

        // Registers this instance with ProfilingFragment through a static setter so that
        // onSignupSuccess can be called back.
        ProfilingFragment.setSignupSuccessListener(this);


        childFragmentListener = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // The last fragment in the child list is taken as the one now shown.
                int fragmentListSize = getChildFragmentManager().getFragments().size();
                Fragment fragment = getChildFragmentManager().getFragments().get(fragmentListSize-1);
                // Back-stack changes can arrive before onViewCreated has found the toolbar; they
                // are then ignored.
                if (mToolbar == null)
                    return;
                if (fragment instanceof RecoverPasswordFragment || fragment instanceof ReplacePasswordFragment)
                    mToolbarText.setText(R.string.password_recovery);
                else if (fragment instanceof SignUpFragment && signupSuccess) {
                    // Sign-up succeeded and the stack came back to the sign-up screen, so the
                    // activity's back press leaves it; the flag is cleared so later returns only
                    // retitle.
                    getActivity().onBackPressed();
                    signupSuccess = false;
                }
                else setMainTitle();
            }
        };
        getChildFragmentManager().addOnBackStackChangedListener(childFragmentListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removed here because it was added in onCreate, the matching lifecycle step.
        getChildFragmentManager().removeOnBackStackChangedListener(childFragmentListener);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.signin_flow_fragment, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_signin_close:
                // Close pops the activity's fragment back stack, not the child stack of this flow.
                getActivity().getSupportFragmentManager().popBackStack();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mToolbar = view.findViewById(R.id.toolbar);
        mToolbarText = mToolbar.findViewById(R.id.signin_flow_title);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The navigation icon goes through the activity's back press, so it acts like the
                // system back button.
                getActivity().onBackPressed();
            }
        });
        //Add the default child fragment for the current mode
        Fragment subFragment = setMainTitle();
        // setMainTitle always runs for the title and may clear the email flag, but its fragment is
        // added only when the container is empty; after restoration the child is already there.
        if (getChildFragmentManager().findFragmentById(getContainerId()) == null) {
            getChildFragmentManager().beginTransaction().add(getContainerId(),subFragment)
                    .addToBackStack(SignInFragment.class.getName()).commit();
        }
    }

    /**
     * Sets the toolbar title for the mode and returns a new default child; in sign-in mode a
     * pending email flag is cleared and passed to that child once. The back-stack listener also
     * calls this just for the title, leaving the returned fragment unused.
     */
    private Fragment setMainTitle() {
        Fragment fragment;
        switch (mMode) {
            case MODE_SIGNUP:
                mToolbarText.setText(getContext().getString(R.string.vc_title_register));
                fragment = SignUpFragment.newInstance();
                break;
            case MODE_SIGNIN:
                mToolbarText.setText(getContext().getString(R.string.vc_title_login));
                if (hasEmailChanged) {
                    hasEmailChanged = false;
                    fragment = SignInFragment.newInstance(true);
                } else
                    fragment = SignInFragment.newInstance();
                break;
            default:
                throw new IllegalArgumentException("Invalid mode: " + mMode);
        }
        return fragment;
    }


    @Override
    public void onSignupSuccess() {
        signupSuccess = true;
    }

    /**
     * Does nothing until onViewCreated has set the title view.
     */
    public void setTitleVisibility(int visibility) {
        if (mToolbarText != null) {
            mToolbarText.setVisibility(visibility);
        }
    }

    @Override
    protected int getContainerId() {
        return R.id.signin_flow_container;
    }
}
