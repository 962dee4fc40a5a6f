/*
 * Fills a store dashboard screen with feedback counts, ad counts, a products-versus-services pie
 * chart, a most-viewed ads list and a line chart of trend values over time. In onViewCreated, two
 * view models are started with the store id, and their LiveData observers drive the rest: bindData
 * fills the counters, the pie chart and the list, while the trend observer parses the trend list
 * and hands points to setTrendChartData. bindTrend sets up the line chart once, and its gesture
 * listener swaps between monthly and full trend data as the visible x range crosses
 * GRANULARITY_CHANGE_VALUE. The nested marker, axis formatter and divider decoration are used only
 * by these charts and the list.
 */
package com.nordabex.velvetor.ui.profile;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.elyeproj.loaderviewlibrary.LoaderTextView;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IFillFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.utils.MPPointF;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.lib.LinearLayoutManagerFix;
import com.nordabex.velvetor.lib.RootFragment;
import com.nordabex.velvetor.model.StoreStatistics;
import com.nordabex.velvetor.model.Trend;
import com.nordabex.velvetor.model.User;
import com.nordabex.velvetor.model.XTAd;
import com.nordabex.velvetor.model.viewmodel.StatisticsViewModel;
import com.nordabex.velvetor.model.viewmodel.TrendsViewModel;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.ui.list.DashboardMostViewedRecyclerAdapter;
import com.nordabex.velvetor.utils.ParserTrend;
import com.nordabex.velvetor.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Root screen pushed by MainActivity; the user and store ids must arrive through newInstance's
 * arguments, because onCreate reads them with requireArguments and fails without them.
 */
public class DashboardFragment extends RootFragment {
    final private static String TAG = "DashboardFragment";
    private static final String UID_KEY = "__uid";
    private static final String STORE_ID_KEY = "__storeid";

    /**
     * Passed to the feedback and ad list screens opened from the counters, while mStoreId is what
     * the view models query.
     */
    private long mUserId;
    private long mStoreId;
    private StatisticsViewModel viewModel;
    /**
     * Taken from the application context in the constructor, so strings can be read even while the
     * fragment is not attached.
     */
    private final Resources res;

    private LoaderTextView feedbacks_total;
    private LoaderTextView feedbacks_positive;
    private LoaderTextView feedbacks_negative;
    private LoaderTextView ingoing_calls_total;

    private ViewGroup feedbacks_total_container;
    private ViewGroup feedbacks_positive_container;
    private ViewGroup feedbacks_negative_container;

    private LoaderTextView infoAds_total;
    private LoaderTextView infoAds_active;
    private LoaderTextView infoAds_products_percentage;
    private LoaderTextView infoAds_services_percentage;

    private PieChart pieChart;
    private LottieAnimationView pieChartAnimationView;

    private View mRecyclerViewShimmering;
    private RecyclerView mRecyclerView;
    private DashboardMostViewedRecyclerAdapter mRecyclerAdapter;

    private RelativeLayout mostViewedNoResult;

    // trend
    final int accentColor = VelveTorApplication.getAppContext().getResources().getColor(R.color.colorAccent);
    /**
     * Assigned in onViewCreated after the trend observer is registered; the observer and
     * setTrendChartData both read it.
     */
    private LineChart trendChart;
    private LottieAnimationView trendAnimationView;
    /**
     * Threshold on the chart's visible x range, in the same units as the x values (milliseconds of
     * the trend dates): above it the monthly trends are plotted, at or below it the full list.
     */
    final long GRANULARITY_CHANGE_VALUE = 7884000000L;
    /**
     * Built only when a non-empty trend list arrives; the gesture listener reads it afterwards to
     * swap data sets.
     */
    private ParserTrend parserTrend;

    public DashboardFragment() {
        res = VelveTorApplication.getAppContext().getResources();
    }

    /**
     * Only the user's numeric id and store id are kept; the User object itself is not stored on
     * the fragment.
     */
    public static DashboardFragment newInstance(User user) {
        Bundle args = new Bundle();
        DashboardFragment fragment = new DashboardFragment();
        // The user's ids go into the arguments, so a dashboard the system recreates reads them
        // back in onCreate.
        args.putLong(UID_KEY, user.getIdLong());
        args.putLong(STORE_ID_KEY, user.getStoreId());
        fragment.setArguments(args);
        return fragment;
    }


    @Nullable
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // The transit and nextAnim values are ignored: entering always slides in and leaving
        // always slides out with the app's own x-axis animations.
        if (enter) {
            return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_x_in);
        } else {
            return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_x_out);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opting into the options menu is what gets onCreateOptionsMenu called, where the toolbar
        // menu is then emptied.
        setHasOptionsMenu(true);
        mUserId = requireArguments().getLong(UID_KEY);
        mStoreId = requireArguments().getLong(STORE_ID_KEY);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes every item already inflated into the menu, so this screen shows no toolbar
        // actions.
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dashboard_fragment,container,false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        feedbacks_total      = v.findViewById(R.id.dashboard_feedbacks_total);
        feedbacks_positive   = v.findViewById(R.id.dashboard_feedbacks_positive);
        feedbacks_negative   = v.findViewById(R.id.dashboard_feedbacks_negative);

        infoAds_total        = v.findViewById(R.id.dashboard_infoads_total);
        infoAds_active       = v.findViewById(R.id.dashboard_infoads_active);
        infoAds_products_percentage       = v.findViewById(R.id.dashboard_infoads_products_percentage);
        infoAds_services_percentage       = v.findViewById(R.id.dashboard_infoads_services_percentage);

        ingoing_calls_total  = v.findViewById(R.id.dashboard_store_info_total_calls);

        feedbacks_total_container      = v.findViewById(R.id.dashboard_feedbacks_total_container);
        feedbacks_positive_container   = v.findViewById(R.id.dashboard_feedbacks_positive_container);
        feedbacks_negative_container   = v.findViewById(R.id.dashboard_feedbacks_negative_container);

        mRecyclerView      = v.findViewById(R.id.dashboard_most_viewed_recyclerview);
        mRecyclerViewShimmering = v.findViewById(R.id.dashboard_most_viewed_recyclerview_shimmering);
        // Falls back to the activity the network Client last recorded when the fragment has none,
        // so the layout manager still gets a context.
        Activity activity = getActivity() == null ? Client.getInstance().getLastActivityDisplayed() : getActivity();
        mRecyclerView.setLayoutManager(new LinearLayoutManagerFix(activity));
        mostViewedNoResult = v.findViewById(R.id.dashboard_most_viewed_recyclerview_noresult);

        // Pie chart
        pieChart = v.findViewById(R.id.dashboard_infoads_pie_chart);
        pieChart.setNoDataTextColor(R.color.VelvetorAdDetailDarkGray);
        pieChartAnimationView = v.findViewById(R.id.dashboard_infoads_pie_chart_animation);
        pieChartAnimationView.setAnimation(R.raw.dashboard_piechart_animation);

        // Both view models are scoped to the fragment, so they outlive a view rebuild, but execute
        // is called again each time the view is created.
        viewModel = ViewModelProviders.of(this).get(StatisticsViewModel.class);
        viewModel.execute(mStoreId);
        // Observing with the view lifecycle owner ties the callbacks to this view; bindData writes
        // into views found above, so the lookups must come first.
        viewModel.getData().observe(getViewLifecycleOwner(), this::bindData);

        TrendsViewModel trendModelView = ViewModelProviders.of(this).get(TrendsViewModel.class);
        trendModelView.execute(mStoreId);
        // LiveData only dispatches once the view lifecycle is started, so this callback cannot run
        // before trendChart is assigned below in this method.
        trendModelView.getData().observe(getViewLifecycleOwner(), statisticTrends -> {
            List<Trend> trendsList = statisticTrends.getTrends();

            // An empty list hides the loader animation and shows a no-data message instead of a
            // chart, and parserTrend stays unset.
            if(trendsList.isEmpty()) {
                hideTrendLoader();
                trendChart.setNoDataText(res.getString(R.string.dashboard_no_chart_data_available));
                trendChart.setNoDataTextColor(R.color.VelvetorAdDetailDarkGray);
                return;
            }

            parserTrend = new ParserTrend(trendsList);

            // The first plot already honours the threshold: when the parsed trends span more than
            // GRANULARITY_CHANGE_VALUE, the monthly series is drawn, otherwise each trend point.
            setTrendChartData((parserTrend.isRangeHigherOf(GRANULARITY_CHANGE_VALUE)) ? parserTrend.getMonthTrends() : parserTrend.getTrends());
        });

        // trend
        trendChart    = v.findViewById(R.id.trend_chart);
        trendAnimationView = v.findViewById(R.id.dashboard_trend_loader);

        // Chart styling is applied here once; the data comes later through setTrendChartData.
        bindTrend(trendChart);
    }

    /**
     * Sets up axes, marker and gesture handling on an empty chart; the x values it formats are
     * epoch milliseconds produced by setTrendChartData.
     */
    private void bindTrend(final LineChart trendChart) {
        trendChart.getDescription().setEnabled(false);
        trendChart.setDrawGridBackground(false);
        trendChart.getLegend().setEnabled(false);
        trendChart.setDoubleTapToZoomEnabled(false);
        // Left and bottom padding leave room for the y-axis labels and the date labels on the
        // x-axis; no top padding is kept.
        trendChart.setViewPortOffsets(VelveTorApplication.dpToPx(26), 0f, VelveTorApplication.dpToPx(16), VelveTorApplication.dpToPx(26));

        // create a custom MarkerView (extend MarkerView) and specify the layout
        CustomTrendChartMarker mv = new CustomTrendChartMarker(R.layout.trend_marker);

        // set the marker to the chart
        mv.setChartView(trendChart);
        // The marker must know its chart so it can place itself against the chart's bounds when
        // drawn.
        trendChart.setMarker(mv);
        // An empty no-data text keeps the chart blank while the loader animation plays; the
        // empty-list path replaces it with a message.
        trendChart.setNoDataText("");
        trendChart.setOnChartGestureListener(new OnChartGestureListener() {
            @Override
            public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {

            }

            @Override
            public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
              // Runs after each drag or pinch ends; the two conditions below are complements, so
              // exactly one data swap happens per gesture, either to the monthly series or to the
              // full series.
              long rangeValue = (long) trendChart.getVisibleXRange();

                if(rangeValue > GRANULARITY_CHANGE_VALUE) {
                    setTrendChartData(parserTrend.getMonthTrends());
                    trendChart.invalidate();
                }

                if(rangeValue <= GRANULARITY_CHANGE_VALUE) {
                    setTrendChartData(parserTrend.getTrends());
                    trendChart.invalidate();
                }
            }

            @Override
            public void onChartLongPressed(MotionEvent me) {

            }

            @Override
            public void onChartDoubleTapped(MotionEvent me) {

            }

            @Override
            public void onChartSingleTapped(MotionEvent me) {

            }

            @Override
            public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {

            }

            @Override
            public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
                // Called while pinching, so the axis label format and spacing follow the current
                // zoom before the gesture ends.
                long rangeValue = (long) trendChart.getVisibleXRange();

                if(rangeValue <= GRANULARITY_CHANGE_VALUE) {
                    XAxis xAxis = trendChart.getXAxis();
                    // The cast relies on the formatter installed below in this method being a
                    // DayAxisValueFormatter; installing another formatter type would make it throw
                    // ClassCastException.
                    DayAxisValueFormatter formatter = (DayAxisValueFormatter) xAxis.getValueFormatter();
                    formatter.setFormat("MMM d, yyyy");
                    xAxis.setGranularity(2.4192E9f);
                    xAxis.setLabelCount(5);
                }

                if(rangeValue > GRANULARITY_CHANGE_VALUE) {
                    XAxis xAxis = trendChart.getXAxis();
                    DayAxisValueFormatter formatter = (DayAxisValueFormatter) xAxis.getValueFormatter();
                    formatter.setFormat("MMMM yyyy");
                    xAxis.setGranularity(8.64E7f);
                    xAxis.setLabelCount(3);
                }
            }

            @Override
            public void onChartTranslate(MotionEvent me, float dX, float dY) {}
        });

        // Starts in the month-and-year pattern; onChartScale switches the pattern later on the
        // same instance.
        DayAxisValueFormatter xAxisFormatter = new DayAxisValueFormatter();
        XAxis xAxis = trendChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setAxisLineColor(R.color.colorAccent);
        xAxis.setValueFormatter(xAxisFormatter);
        xAxis.setTextColor(accentColor);
        xAxis.setAxisLineColor(accentColor);
        xAxis.setLabelCount(3);
        xAxis.setTextSize(11f);
        xAxis.setTypeface(Typeface.DEFAULT_BOLD);
        xAxis.setDrawAxisLine(false);
        // Existing comments treat 8.64E7 as one day in the x units, so labels are never closer
        // than a day apart here.
        xAxis.setGranularity(8.64E7f);
        xAxis.setDrawGridLines(false);

        YAxis leftAxis = trendChart.getAxisLeft();
        YAxis rightAxis = trendChart.getAxisRight();
        rightAxis.setEnabled(false);
        leftAxis.disableAxisLineDashedLine();
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftAxis.setTextSize(10f);
        leftAxis.setDrawAxisLine(false);
        leftAxis.setDrawGridLines(false);
        leftAxis.setTypeface(Typeface.DEFAULT_BOLD);
        leftAxis.setTextColor(accentColor);
        leftAxis.setAxisLineColor(accentColor);
        leftAxis.setZeroLineColor(R.color.colorAccent);
        // Requests the vertical reveal animation on the chart.
        trendChart.animateY(1500);
    }

    /**
     * Converts trends to chart entries and either refreshes the existing line data set in place or
     * builds and styles a new one on first use. Null or empty lists and a missing chart are
     * ignored, so the chart keeps what it showed before.
     */
    private void setTrendChartData(List<Trend> trendsList) {
        if(trendsList == null || trendsList.isEmpty() || trendChart == null) return;

        ArrayList<Entry> values = new ArrayList<>();

        // Each entry's x is the trend date in epoch milliseconds and its y is the trend value; the
        // same x is read back by the marker and the axis formatter.
        for (Trend trend: trendsList) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(trend.date);
            cal.set(Calendar.HOUR, 11);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            cal.set(Calendar.MILLISECOND, 999);
            long millis = cal.getTimeInMillis();
            values.add(new Entry(trend.date.getTime(), trend.value));
        }

        LineDataSet set1;

        // Once the chart holds data, only the values of data set 0 are swapped and every level is
        // notified, so the styling below runs only on the first call.
        if (trendChart.getData() != null &&  ((LineData) trendChart.getData()).getDataSetCount() > 0) {
            set1 = (LineDataSet) ((LineData) trendChart.getData()).getDataSetByIndex(0);
            set1.setValues(values);
            set1.notifyDataSetChanged();
            ((LineData) trendChart.getData()).notifyDataChanged();
            trendChart.notifyDataSetChanged();
        } else {
            // create a dataset and give it a type
             set1 = new LineDataSet(values, "DataSet 1");
            // MPAndroidChart starts a new set in LINEAR mode, so this ternary selects
            // HORIZONTAL_BEZIER, smoothed lightly by the 0.05 cubic intensity.
            set1.setMode(set1.getMode() == LineDataSet.Mode.HORIZONTAL_BEZIER
                    ? LineDataSet.Mode.LINEAR
                    : LineDataSet.Mode.HORIZONTAL_BEZIER);
            set1.setCubicIntensity(0.05f);
            set1.setDrawIcons(false);
            set1.disableDashedLine();
            // Inverts the library default, which draws value labels, so points are drawn without
            // numbers above them.
            set1.setDrawValues(!set1.isDrawValuesEnabled());
            set1.setDrawHighlightIndicators(false);
            set1.setDrawCircleHole(true);
            set1.setColor(accentColor);
            set1.setCircleColor(VelveTorApplication.getAppContext().getResources().getColor(R.color.velvetorWhite));
            set1.setCircleHoleColor(accentColor);
            set1.setLineWidth(0f);
            set1.setCircleRadius(7f);
            set1.setCircleHoleRadius(4f);
            set1.setDrawCircleHole(true);
            set1.setValueTextSize(9f);
            set1.enableDashedHighlightLine(10f, 5f, 0f);
            set1.setDrawFilled(true);
            // The fill area runs down to the left axis minimum rather than to zero, so it reaches
            // the bottom edge when the axis does not start at zero.
            set1.setFillFormatter(new IFillFormatter() {
                @Override
                public float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider) {
                    return trendChart.getAxisLeft().getAxisMinimum();
                }
            });

            // Resolved through the application context, so the gradient is available even if the
            // fragment is detached.
            set1.setFillDrawable(ContextCompat.getDrawable(VelveTorApplication.getAppContext(), R.drawable.fade_green));

            // collect the data sets
            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1); // add the data sets

            // create a data object with the data sets
            LineData data = new LineData(dataSets);

            // with a single entry, force a one-day range on each side of it
            if(data.getDataSetByIndex(0).getEntryCount() == 1) {
                // For example, a single point at x = X gets an axis from X minus 8.64E7 to X plus
                // 8.64E7, so it sits in the middle instead of on a zero-width axis; these limits
                // are only set when the data set is first built.
                trendChart.getXAxis().setAxisMinimum(data.getDataSetByIndex(0).getEntryForIndex(0).getX() - 8.64E7f);
                trendChart.getXAxis().setAxisMaximum(data.getDataSetByIndex(0).getEntryForIndex(0).getX() + 8.64E7f);
            }

            // set data
            trendChart.setData(data);
            // The loader is hidden only on the first build, since later calls take the update
            // branch above.
            hideTrendLoader();
            // When the device has animations turned off, the chart is invalidated on the UI thread
            // so the new data is drawn.
            if (new Utils().hasDisabledAnimations()) {
                final Activity activity = getActivity() == null ? Client.getInstance().getLastActivityDisplayed() : getActivity();
                activity.runOnUiThread(() -> trendChart.invalidate());
            }
        }
    }

    /**
     * Null check covers a call before onViewCreated has found the loader view; pausing as well as
     * hiding stops the Lottie animation from running off-screen.
     */
    private void hideTrendLoader() {
        if(trendAnimationView != null) {
            trendAnimationView.setVisibility(View.GONE);
            trendAnimationView.pauseAnimation();
        }
    }

    /**
     * List divider used for the most-viewed ads; the setDrawable override only forwards to the
     * parent.
     */
    private static class SimpleDividerItemDecoration extends DividerItemDecoration {
        public SimpleDividerItemDecoration(Context context, int orientation) {
            super(context, orientation);
        }

        @Override
        public void setDrawable(@NonNull Drawable drawable) {
            super.setDrawable(drawable);
        }

        @Override
        public void onDraw(@NonNull Canvas c, RecyclerView parent, RecyclerView.State state) {
            // Ignores the orientation given to the constructor and always draws horizontal lines
            // between stacked rows.
            drawVertical(c, parent);
        }

        private void drawVertical(Canvas canvas, RecyclerView parent) {
            // The drawable painted here is looked up from the platform listDivider attribute on
            // every draw, not the one handed to setDrawable.
            final int[] ATTRS = new int[]{android.R.attr.listDivider};

            Drawable mDivider = VelveTorApplication.getAppContext().obtainStyledAttributes(ATTRS).getDrawable(0);

            final Rect bounds = new Rect();
            canvas.save();

            final int left;
            final int right;
            // With clipToPadding, dividers stop at the parent's padding and drawing is clipped to
            // the padded area; otherwise they span the full width.
            if (parent.getClipToPadding()) {
                left = parent.getPaddingLeft();
                right = parent.getWidth() - parent.getPaddingRight();
                canvas.clipRect(left, parent.getPaddingTop(), right,
                        parent.getHeight() - parent.getPaddingBottom());
            } else {
                left = 0;
                right = parent.getWidth();
            }

            final int childCount = parent.getChildCount();
            // Stops one short of the last child, so no divider is drawn below the final row: four
            // visible rows give three dividers.
            for (int i = 0; i < childCount - 1; i++) {
                final View child = parent.getChildAt(i);
                parent.getDecoratedBoundsWithMargins(child, bounds);
                // Adding translationY keeps each divider attached to its row while the row is
                // being animated.
                final int bottom = bounds.bottom + Math.round(child.getTranslationY());
                // The divider is drawn inside the bottom edge of the row's decorated bounds,
                // ending exactly at that edge.
                final int top = bottom - mDivider.getIntrinsicHeight();
                mDivider.setBounds(left, top, right, bottom);
                mDivider.draw(canvas);
            }
            canvas.restore();
        }
    }

    /**
     * Called each time the statistics LiveData emits; it rewrites every counter, reattaches the
     * click listeners and rebuilds the pie chart and the list, so repeated emissions replace the
     * earlier content.
     */
    private void bindData(StoreStatistics data) {
         feedbacks_total.setText(String.valueOf(data.getFeedback_total()));
         feedbacks_positive.setText(String.valueOf(data.getFeedback_positive()));
         feedbacks_negative.setText(String.valueOf(data.getFeedback_negative()));

        // Fades the pie loader out and the chart in before the chart data is set further down.
        fadeIn(pieChartAnimationView, pieChart);

        // All three feedback counters open the same feedback list for this user; the cast assumes
        // the host, or the Client's last activity, is a MainActivity.
        View.OnClickListener feedBackClick = v -> {
             MainActivity mActivity = getActivity() == null ? (MainActivity) Client.getInstance().getLastActivityDisplayed() : (MainActivity) getActivity();
             mActivity.pushFragment(FeedbackListFragment.newInstance(mUserId));
         };

        feedbacks_total_container.setOnClickListener(feedBackClick);
        feedbacks_positive_container.setOnClickListener(feedBackClick);
        feedbacks_negative_container.setOnClickListener(feedBackClick);

        infoAds_total.setText(String.valueOf(data.getTotal()));
        infoAds_active.setText(String.valueOf(data.getActive()));

        View.OnClickListener infoAdsClick = v -> {
            MainActivity mActivity = getActivity() == null ? (MainActivity) Client.getInstance().getLastActivityDisplayed() : (MainActivity) getActivity();
            mActivity.pushFragment(MyAdsListFragment.newInstance(mUserId,false));
        };

        infoAds_total.setOnClickListener(infoAdsClick);
        infoAds_active.setOnClickListener(infoAdsClick);

        // The percentage is shown as given, with " %" appended; populatePieChart later parses the
        // same string as a float.
        String productsPercentage = data.getProducts_percentage() + " %";
         infoAds_products_percentage.setText(productsPercentage);

        String servicesPercentage = data.getServices_percentage() + " %";
         infoAds_services_percentage.setText(servicesPercentage);

         ingoing_calls_total.setText(String.valueOf(data.getIngoing_calls()));

        // Pie chart and list are filled last, after all counter texts are set.
        populatePieChart(data);
         populateMostViewedAds(data.getMost_viewed());
    }

    /**
     * Builds two pie data objects over the same two entries with the colours swapped, so one
     * highlights products and the other services, and a click on the chart toggles between them
     * along with the centre text.
     */
    private void populatePieChart(StoreStatistics data) {

        // A percentage string that is not a valid number makes parseFloat throw
        // NumberFormatException, and this method stops before any chart setup.
        float productsValue = Float.parseFloat(data.getProducts_percentage());
        float servicesValue = Float.parseFloat(data.getServices_percentage());

        List<PieEntry> entries = new ArrayList<>();

        entries.add(new PieEntry(productsValue));
        entries.add(new PieEntry(servicesValue));

        // The set has no label and draws no slice values, so only colours and the centre text
        // describe it.
        PieDataSet dataSet1 = new PieDataSet(entries, "");
        dataSet1.setDrawValues(false);
        PieData data_1 = new PieData(dataSet1);
        dataSet1.setColors(new int[]{R.color.colorPrimary, R.color.VelvetorPrimaryAlpha_30percent}, VelveTorApplication.getAppContext());

        PieDataSet dataSet2 = new PieDataSet(entries, "");
        dataSet2.setDrawValues(false);
        PieData data_2 = new PieData(dataSet2);
        // Same entries as data_1 with the colours reversed, so the services slice gets the primary
        // colour.
        dataSet2.setColors(new int[]{R.color.VelvetorPrimaryAlpha_30percent, R.color.colorPrimary}, VelveTorApplication.getAppContext());

        // legend
        pieChart.getLegend().setEnabled(false);
        pieChart.getDescription().setEnabled(false);
        pieChart.setHoleRadius(75f);

        String data_1_text = data.getProducts_total() + "\n" + getString(R.string.products_cc);
        String data_2_text = data.getServices_total() + "\n" + getString(R.string.services_cc);

        // Starts on the products view, with the count above the label on two lines; the click
        // handler swaps in the services text.
        pieChart.setCenterText(data_1_text);
        pieChart.setCenterTextSize(20f);
        pieChart.setCenterTextTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        pieChart.setCenterTextColor(VelveTorApplication.getAppContext().getResources().getColor(R.color.colorPrimary));
        pieChart.setTouchEnabled(false);

        // tapping the chart toggles between the products and the services view
        boolean[] showingOne = new boolean[] { true };
        // The one-element array is a mutable flag the lambda can change, since captured locals
        // must be effectively final; each click flips it and redraws.
        pieChart.setOnClickListener(view -> {
            if(showingOne[0]) {
                pieChart.setData(data_2);
                pieChart.setCenterText(data_2_text);
                showingOne[0] = false;
            } else {
                pieChart.setData(data_1);
                pieChart.setCenterText(data_1_text);
                showingOne[0] = true;
            }
            pieChart.invalidate();
        });

        pieChart.setData(data_1);
        pieChart.invalidate();
    }


    /**
     * Replaces the most-viewed list with a new adapter each time it is called; an empty list shows
     * the no-result view instead and attaches no adapter.
     */
    private void populateMostViewedAds(List<XTAd> dataSet) {

        // Both the shimmer placeholder and the list are hidden, leaving only the no-result layout
        // visible.
        if(dataSet.size() == 0) {
            mRecyclerViewShimmering.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.GONE);
            mostViewedNoResult.setVisibility(View.VISIBLE);
            return;
        } else {
            // fade out shimmering and fade in the list
            fadeIn(mRecyclerViewShimmering, mRecyclerView);
        }

        // Uses the application context when the fragment is detached, so the divider can still be
        // built.
        Context ctx = getContext() == null ? VelveTorApplication.getAppContext().getApplicationContext() : getContext();
        mRecyclerAdapter = new DashboardMostViewedRecyclerAdapter(dataSet);

        SimpleDividerItemDecoration dividerItemDecoration = new SimpleDividerItemDecoration(ctx,
                DividerItemDecoration.VERTICAL);

        dividerItemDecoration.setDrawable(ResourcesCompat.getDrawable(VelveTorApplication.getAppContext().getResources(),
                R.drawable.divider_1dp, VelveTorApplication.getAppContext().getTheme()));

        // Decorations accumulate on the RecyclerView, so each call adds another one to the list.
        mRecyclerView.addItemDecoration(dividerItemDecoration);

        mRecyclerView.setAdapter(mRecyclerAdapter);

        mRecyclerView.setNestedScrollingEnabled(false);

        // Setting the adapter already loads the data; this extra notification redraws the rows
        // once more.
        mRecyclerAdapter.notifyDataSetChanged();
    }

    @Override
    public String getRootFragmentToolbarName() {
        return VelveTorApplication.getAppContext().getString(R.string.dashboard_title);
    }

    /**
     * Both fades run together over 500 ms, and bringToFront lifts fadeInView above its siblings so
     * it is drawn on top of the view fading out.
     */
    private void fadeIn(View fadeOutView, View fadeInView) {
        fadeOutView.animate().alpha(0f).setDuration(500);
        fadeInView.animate().alpha(1f).setDuration(500);
        fadeInView.bringToFront();
    }

    /**
     * Marker showing the date and the value of the highlighted entry
     */
    private static class CustomTrendChartMarker extends MarkerView {
        /**
         * Bound from the marker layout; the constructor's findViewById calls need ids date, value,
         * container, bottom_arrow and top_arrow to exist in that layout.
         */
        TextView markerDate;
        TextView markerValue;
        LinearLayout markerContainer;
        View bottomArrow;
        View topArrow;
        /**
         * Set in getOffsetForDrawingAtPoint and read in getOffset, which the superclass calls
         * afterwards.
         */
        private boolean isOutOfTopBorder = false;

        /**
         * Inflated with the application context, so the marker does not hold on to an activity.
         */
        public CustomTrendChartMarker(int layoutResource) {
            super(VelveTorApplication.getAppContext(), layoutResource);

            markerDate = findViewById(R.id.date);
            markerValue = findViewById(R.id.value);
            markerContainer = findViewById(R.id.container);
            bottomArrow = findViewById(R.id.bottom_arrow);
            topArrow = findViewById(R.id.top_arrow);
        }

        // called every time the MarkerView is redrawn
        @Override
        public void refreshContent(Entry e, Highlight highlight) {
            // The x value is the trend date in epoch milliseconds, as stored by setTrendChartData.
            long millis = (long) e.getX();

            Date date = new Date(millis);
            SimpleDateFormat formatter=new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());

            markerDate.setText(formatter.format(date));
            // Casting truncates the value: a y of 12.9 is shown as "12".
            markerValue.setText(String.valueOf((int)e.getY()));

            // The superclass call lays out the marker view again after the texts change, so its
            // size fits the new strings.
            super.refreshContent(e, highlight);
        }

        @Override
        public MPPointF getOffset() {

            // Only one arrow is visible at a time: the top arrow when the marker is placed below
            // the point, the bottom arrow when it sits above.
            if(isOutOfTopBorder) {
                topArrow.setVisibility(View.VISIBLE);
                bottomArrow.setVisibility(View.INVISIBLE);
            } else {
                topArrow.setVisibility(View.INVISIBLE);
                bottomArrow.setVisibility(View.VISIBLE);
            }

            // The x offset centres the marker on the point, for example -60 for a 120-pixel-wide
            // marker; y places it 15 dp above the point, or 15 dp below when there is no room
            // above.
            return new MPPointF(-(getWidth() / 2f), isOutOfTopBorder ? VelveTorApplication.dpToPx(15) : -getHeight() - VelveTorApplication.dpToPx(15));
        }

        @Override
        public MPPointF getOffsetForDrawingAtPoint(float posX, float posY) {
            // The flag is set before calling super because the superclass reads getOffset from
            // here; a point closer to the top than the marker's height puts the marker below it.
            isOutOfTopBorder = posY < getHeight();
            return super.getOffsetForDrawingAtPoint(posX, posY);
        }
    }

    /**
     * Formats x-axis values, which are epoch milliseconds, as dates in the device locale using a
     * pattern onChartScale can change.
     */
    private static class DayAxisValueFormatter extends ValueFormatter {
        /**
         * Default pattern prints month name and year; onChartScale swaps between this pattern and
         * "MMM d, yyyy".
         */
        private String format = "MMMM yyyy";

        public DayAxisValueFormatter() { }

        @Override
        public String getFormattedValue(float value) {
            // A new SimpleDateFormat is created on each call, so a pattern change applies to the
            // next label drawn.
            SimpleDateFormat formatter=new SimpleDateFormat(format, Locale.getDefault());
            Date date = new Date((long) value);
            return formatter.format(date);
        }

        /**
         * Takes effect only when the chart next asks for labels, which happens on its next redraw.
         */
        public void setFormat(String format) {
            this.format = format;
        }
    }
}
