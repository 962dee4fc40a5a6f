/*
 * A full-screen dialog for reporting an ad, with the ad id passed through its arguments. The view
 * holds a comment field limited to 250 characters, with a progress bar and a counter, plus a
 * reason field that is filled with the first reason fetched from the server. Tapping the reason
 * fetches the list again and opens a ReasonDialog to pick another. Send checks that a reason is
 * shown and that the comment has at least 20 characters, then sendReport shows the activity's
 * loading state, submits the report and stops loading on either outcome.
 */
package com.nordabex.velvetor.ui.ad;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.ContentLoadingProgressBar;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.model.XTReportReason;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.ListResponse;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;
import com.nordabex.velvetor.ui.BaseActivity;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.ui.XTDialogFragment;
import com.nordabex.velvetor.ui.picker.PickerDialogInterface;
import com.nordabex.velvetor.ui.picker.ReasonDialog;
import com.nordabex.velvetor.ui.sell.VelvetorEditText;
import com.nordabex.velvetor.ui.sell.VelvetorMaxCharactersInputFilter;
import com.nordabex.velvetor.ui.sell.VelvetorNoEmojiInputFilter;
import com.nordabex.velvetor.ui.sell.VelvetorSpaceInputFilter;
import com.nordabex.velvetor.ui.sell.VelvetorTextWatcher;

public class ReportAdDialogFragment extends XTDialogFragment {

    /**
     * The argument key is written in newInstance and read back in onActivityCreated.
     */
    private static final String ADID_KEY = "__adid";
    private static final String TAG = "ReportAdDialogFragment";

    private AppCompatTextView mReason;
    private View mReasonContainer;
    private VelvetorEditText mComment;

    /**
     * Holds the long default 0 until onActivityCreated copies the id from the arguments.
     */
    private long mIdAd;
    private AppCompatTextView commentVal;
    private AppCompatTextView commentMaxVal;
    /**
     * The currently chosen reason. The first fetched item or a pick in the dialog sets it, and
     * sendReport sends its code.
     */
    private XTReportReason reportReason;

    public static ReportAdDialogFragment newInstance(long idAd) {
        ReportAdDialogFragment pageFragment = new ReportAdDialogFragment();
        Bundle arguments = new Bundle();

        arguments.putLong(ADID_KEY, idAd);

        pageFragment.setArguments(arguments);
        return pageFragment;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mIdAd = getArguments().getLong(ADID_KEY);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.report_ad_fragment, container, false);

        mReason = v.findViewById(R.id.report_reason);
        mReasonContainer = v.findViewById(R.id.report_reason_container);

        mComment = v.findViewById(R.id.report_comment);
        final InputFilter[] filters = new InputFilter[3];
        // The 250 here must match the progress max and the displayed max below; changing the limit
        // means updating all three.
        filters[0] = new VelvetorMaxCharactersInputFilter(250);
        filters[1] = new VelvetorNoEmojiInputFilter();
        filters[2] = new VelvetorSpaceInputFilter();
        mComment.setFilters(filters);

        ContentLoadingProgressBar commentProgress = v.findViewById(R.id.report_comment_progress);
        commentProgress.setMax(250);
        commentVal = v.findViewById(R.id.report_comment_count);
        commentMaxVal = v.findViewById(R.id.report_comment_max_length);
        commentMaxVal.setText(Integer.toString(250));

        // As the text changes, the watcher updates the progress bar and the count label.
        mComment.addTextChangedListener(new VelvetorTextWatcher(getContext(), commentProgress, commentVal, VelvetorTextWatcher.viewType.reportAd));

        v.findViewById(R.id.report_button_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        v.findViewById(R.id.report_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mReason stays empty until the reason fetch succeeds or a reason is picked. Once
                // it has text, a 19-character comment shows leaveComment, while a 20-character one
                // goes on to sendReport.
                if(mReason.length() == 0) {
                    Toast.makeText(getContext(), R.string.insert_reason, Toast.LENGTH_SHORT).show();
                }else if (mComment.length() < 20) {
                    Toast.makeText(getContext(), R.string.leaveComment, Toast.LENGTH_SHORT).show();
                } else {
                    sendReport();
                }
            }
        });

        // Tapping the background closes the soft keyboard.
        v.findViewById(R.id.main_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        });

        return v;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // onViewCreated runs after onCreateView, so mReasonContainer is already bound here.
        mReasonContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickerReason(mReason);
            }
        });

        // onFailure does nothing, so the reason stays empty and the send check keeps blocking the
        // report.
        Client.getInstance().getReasonForReportAd(new NetworkCallback<ListResponse<XTReportReason>>() {
            @Override
            public void onSuccess(ListResponse<XTReportReason> result) {
                    // The stored reason and the shown text both come from the same first item, so
                    // they agree.
                    reportReason = result.getItems().get(0);
                    mReason.setText(result.getItems().get(0).description);
            }

            @Override
            public void onFailure(NetworkError err) {

            }
        });
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Only hide when some view has focus
        if (imm != null && getActivity().getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void pickerReason(final AppCompatTextView textView) {
        // "NOT INIT" is passed as the id when no reason has been set yet.
        final ReasonDialog df = ReasonDialog.newInstance(reportReason == null ? "NOT INIT" :reportReason.getId());

        df.setCallback(new PickerDialogInterface<XTReportReason>() {
            @Override
            public void onPositiveButton(XTReportReason itemClicked) {
                textView.setText(itemClicked.getValue());
                reportReason = itemClicked;
            }
        });

        // The picker opens only after the reasons load; if the fetch fails, the tap has no visible
        // effect.
        final NetworkCallback<ListResponse<XTReportReason>> callbackList = new NetworkCallback<ListResponse<XTReportReason>>() {
            @Override
            public void onSuccess(ListResponse<XTReportReason> result) {
                df.show(getChildFragmentManager(), TAG);
                df.setData(result.getItems());
            }

            @Override
            public void onFailure(NetworkError err) {

            }
        };

        Client.getInstance().getReasonForReportAd(callbackList);
    }

    /**
     * reportReason must be non-null here. In the code above, mReason only gets text together with
     * reportReason, and that text is what the send check requires.
     */
    private void sendReport() {

        hideKeyboard();

        ((MainActivity) Client.getInstance().getLastActivityDisplayed()).startLoading(getLifecycle(), BaseActivity.LoadingCaller.REPORT_AD);

        // The reason's code and the full comment text are sent with the ad id.
        Client.getInstance().reportAd(mIdAd, reportReason.code, mComment.getText().toString(), new NetworkCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Toast.makeText(getActivity(), getString(R.string.send_report_successfully), Toast.LENGTH_SHORT).show();
                ((MainActivity) Client.getInstance().getLastActivityDisplayed()).stopLoading(getLifecycle(), BaseActivity.LoadingCaller.REPORT_AD);

                // Only success closes the dialog; on failure it stays open with the entered text,
                // so the user can send again.
                dismiss(getLifecycle());
            }

            @Override
            public void onFailure(NetworkError err) {
                // Client.matchError turns the network error into the message shown in the toast.
                Toast.makeText(getActivity(), Client.matchError(getContext(), err), Toast.LENGTH_SHORT).show();
                ((MainActivity) Client.getInstance().getLastActivityDisplayed()).stopLoading(getLifecycle(), BaseActivity.LoadingCaller.REPORT_AD);

            }
        });
    }

    @Override
    public int getTheme() {
        return R.style.FullScreenDialog;
    }
}
