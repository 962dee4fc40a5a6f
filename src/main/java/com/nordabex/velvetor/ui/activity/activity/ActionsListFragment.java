package com.nordabex.velvetor.ui.activity.activity;

import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProviders;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.elyeproj.loaderviewlibrary.LoaderTextView;
import com.nordabex.velvetor.AdDetailUpdater;
import com.nordabex.velvetor.AdType;
import com.nordabex.velvetor.FormatUtils;
import com.nordabex.velvetor.FragmentWithToolbarImage;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.chat.handlers.XTChatConnectionManager;
import com.nordabex.velvetor.lib.LinearLayoutManagerFix;
import com.nordabex.velvetor.lib.RootFragment;
import com.nordabex.velvetor.lib.SquareLoaderImageView;
import com.nordabex.velvetor.model.DeliveryMethod;
import com.nordabex.velvetor.model.OfferData;
import com.nordabex.velvetor.model.PaymentMethodItem;
import com.nordabex.velvetor.model.User;
import com.nordabex.velvetor.model.XTAction;
import com.nordabex.velvetor.model.XTAd;
import com.nordabex.velvetor.model.XTChatUser;
import com.nordabex.velvetor.model.XTDeal;
import com.nordabex.velvetor.model.XTImageUrls;
import com.nordabex.velvetor.model.viewmodel.ActionListViewModel;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.ListResponse;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;
import com.nordabex.velvetor.tutorial.Coach;
import com.nordabex.velvetor.tutorial.Tutorial;
import com.nordabex.velvetor.ui.BaseActivity;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.ui.NavigationCallback;
import com.nordabex.velvetor.ui.UpdateFragmentOnPushReceived;
import com.nordabex.velvetor.ui.VelvetorLoadingRecyclerView;
import com.nordabex.velvetor.ui.activity.ActivityTabFragment;
import com.nordabex.velvetor.ui.activity.chat.PrivateChatFragment;
import com.nordabex.velvetor.ui.ad.AdDetailFragment;
import com.nordabex.velvetor.ui.ad.SendOfferFragmentKotlin;
import com.nordabex.velvetor.ui.ad.UserDetailFragment;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapterCallback;
import com.nordabex.velvetor.ui.base.FinishedLoadingCallback;
import com.nordabex.velvetor.ui.login.FirebaseInstanceService;
import com.nordabex.velvetor.ui.view.DisclosureIndicator;
import com.nordabex.velvetor.utils.OfferFlowManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Triple;
import kotlin.jvm.functions.Function0;

import org.apache.commons.io.FilenameUtils;

/**
 * Besides the adapter's click callbacks, it acts as navigation callback for the dialogs and
 * fragments it opens, as push receiver once registered in onCreate, and as the offer-accepted
 * listener that onActivityCreated registers statically on ActionRecyclerAdapter.
 */
public class ActionsListFragment extends RootFragment implements
		BaseRecyclerAdapterCallback<XTAction>, NavigationCallback, UpdateFragmentOnPushReceived, FinishedLoadingCallback,
		FragmentWithToolbarImage, onOfferAccepted {

	/**
	 * Log tag for the inner-button click handlers.
	 */
	public static final String TAG = ActionsListFragment.class.getName();

	/**
	 * Argument key for the parcelled deal; newInstance writes it and onActivityCreated,
	 * onViewCreated and onCreateOptionsMenu each read the deal back from it.
	 */
	private static final String DEAL_KEY = "__deal";
	private ActionRecyclerAdapter adapter;
	private VelvetorLoadingRecyclerView recyclerView;
	/**
	 * Deal id kept for refresh, which fetches the deal again from the server by this id.
	 */
	private long mIdDeal;
	private ActionListViewModel viewModel;
	/**
	 * Set in onActivityCreated; isUserBuyer and the reoffer flows read this field, while
	 * onViewCreated works on its own local copy of the argument.
	 */
	private XTDeal deal;
	private SquareLoaderImageView headerImage;
	private LoaderTextView headerTitle;
	private LoaderTextView headerDescription;
	private DisclosureIndicator disclosureIndicator;
	private View headerContainer;
	/**
	 * These are static, so they are shared by every instance. The one-argument newInstance clears
	 * urlCircularImage so that it is computed for the new deal.
	 */
	public static Integer imageWidth;
	public static Integer imageHeight;
	/**
	 * Filled only by getRootFragmentToolbarName, so selfSetToolbar sets a null title unless that
	 * method has already run.
	 */
	private String toolbarTitle;
	public static String urlCircularImage;

	/**
	 * Tutorial queue: each entry holds the adapter position, the tutorial id, and the tooltip's
	 * target view, text position and message. The head is shown first and removed when it
	 * finishes; every adapter insertion replaces the whole queue.
	 */
	private List<Triple<Integer, Tutorial, Triple<View, Coach.TextPosition, String>>> tutorials = new ArrayList<>();

	/**
	 * Reads the localized actions title and caches it in toolbarTitle for selfSetToolbar.
	 */
	@Override
	public String getRootFragmentToolbarName() {
		toolbarTitle = VelveTorApplication.getAppContext().getResources().getString(R.string.vc_title_actions);
		return VelveTorApplication.getAppContext().getResources().getString(R.string.vc_title_actions);
	}
	/**
	 * Pushes the cached title and the shared static avatar URL onto the MainActivity toolbar; the
	 * cast requires the host activity to be a MainActivity.
	 */
	@Override
	public void selfSetToolbar(){
		((MainActivity) requireActivity())
				.toolbarHandler.setTitle(toolbarTitle);
		((MainActivity) requireActivity())
				.toolbarHandler.setRightImage(urlCircularImage);
	}
	/**
	 * Returns the same static URL that selfSetToolbar and onCreateOptionsMenu put on the toolbar.
	 */
	@Override
	public String getImageForToolbar() {
		return urlCircularImage;
	}

	/**
	 * The image is stored in the static field before the fragment exists, so every instance sees
	 * it; the badge on tab index 1 is cleared when the fragment is created.
	 */
	public static ActionsListFragment newInstance(XTDeal deal, String img) {
		urlCircularImage = img;
		ActivityTabFragment.removeBadgeFromTab(1);

		ActionsListFragment fragment = new ActionsListFragment();
		Bundle args = new Bundle();
		args.putParcelable(DEAL_KEY, deal);
		fragment.setArguments(args);

		return fragment;
	}
	/**
	 * Nulling the shared URL makes onViewCreated compute the other party's avatar for this deal.
	 */
	public static ActionsListFragment newInstance(XTDeal deal) {
		urlCircularImage = null;
		ActivityTabFragment.removeBadgeFromTab(1);
		ActionsListFragment fragment = new ActionsListFragment();
		Bundle args = new Bundle();
		args.putParcelable(DEAL_KEY, deal);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Enabling the options menu here makes the host call onCreateOptionsMenu, which re-applies the
	 * toolbar image.
	 */
	@Override
	public void onStart() {
		super.onStart();
		this.setHasOptionsMenu(true);
	}

	/**
	 * Shows the empty view when loading ends and the adapter holds zero items.
	 */
	@Override
	public void onFinishedLoading() {
		if (recyclerView.getAdapter().getItemCount() == 0) {
			recyclerView.getEmptyView();
			recyclerView.showEmptyView();
		}
	}

	/**
	 * Runs after onViewCreated, so recyclerView and adapter already exist when the items observer
	 * first fires.
	 */
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		this.deal = getArguments().getParcelable(DEAL_KEY);
		mIdDeal = deal.getId();

		// Scrolls its target row to the top edge of the list; it is shared by the tutorial scrolls
		// and scrollToBottom, each of which sets a new target position before starting it.
		smoothScroller = new LinearSmoothScroller(requireContext()) {
			@Override protected int getVerticalSnapPreference() {
				return LinearSmoothScroller.SNAP_TO_START;
			}
		};

		/* view model */
		viewModel = ViewModelProviders.of(this).get(ActionListViewModel.class);
		// The view model is initialised with the deal taken from the arguments; refresh later
		// passes it a freshly fetched deal instead.
		viewModel.init(deal);
		// Registered statically on the adapter class, so onOfferAccepted reaches whichever
		// fragment registered last.
		ActionRecyclerAdapter.setOfferAcceptedListener(this);

		// Observed with the view lifecycle, so updates stop when the view is destroyed. An empty
		// or null list re-enables interaction here, because scrollToBottom returns before enabling
		// it when the adapter has no items.
		viewModel.getItems().observe(getViewLifecycleOwner(), actions -> {
			if (recyclerView.isRefreshing()) {
				recyclerView.setRefreshing(false);
			}
			adapter.addItems(actions);
			if (actions == null || actions.isEmpty()) {
				setUserInteractionEnabled(true);
			}
		});

		/* acknowledge actions as read */
		if (deal.action_to_read > 0) {
			// Marks the deal's actions as read only when its unread counter is above zero,
			// avoiding a call when nothing is unread.
			Client.getInstance().setAllActionsReadByDeal(deal.getId());
		}

		/* Set images */
		((MainActivity) requireActivity())
				.toolbarHandler.setRightImage(deal.getAd().imageUrls
						.getImageUrl(XTImageUrls.Size.THUMB));

	}
	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Inflated without attaching; the fragment framework adds the view to the container
		// itself.
		return inflater.inflate(R.layout.action_fragment, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		XTDeal deal = getArguments().getParcelable(DEAL_KEY);
		recyclerView = view.findViewById(R.id.action_recycler);
		// Touch and swipe-to-refresh stay off while tutorials run. scrollToBottom turns them back
		// on, or the items observer does when the list loads empty.
		setUserInteractionEnabled(false);
		// showNextTutorialStep casts the layout manager to LinearLayoutManager, so any replacement
		// must stay a subclass of it.
		recyclerView.setLayoutManager(new LinearLayoutManagerFix(getActivity()));
		// Must come after recyclerView is assigned, since setNewAdapter installs the adapter on
		// it.
		setNewAdapter(new ActionRecyclerAdapter());
		headerImage = view.findViewById(R.id.action_header_item_image);
		headerTitle = view.findViewById(R.id.action_header_item_title);
		headerDescription = view.findViewById(R.id.action_header_item_description);
		disclosureIndicator = view.findViewById(R.id.action_header_item_disclosure_indicator);
		headerContainer = view.findViewById(R.id.action_header_container);
		// Holder the anonymous click listener can read; the value is set after the holder is
		// created.
		AtomicBoolean isAdAvailable = new AtomicBoolean(true);

		// The static size is measured only while both fields are null, so later instances reuse
		// the first measurement.
		if (imageWidth == null && imageHeight == null) {
			headerImage.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY));
			imageWidth = headerImage.getMeasuredWidth();
			imageHeight = headerImage.getMeasuredHeight();

		}
		// The last argument is 0 for product ads and 1 for every other ad type.
		Client.getInstance().getImage(deal.ad.imageUrls.getImageUrl(XTImageUrls.Size.MEDIUM),
				headerImage, (deal.ad.type == AdType.PRODUCT ? 0 : 1));

		// Only computed when no image was passed in. When the current user is the buyer, the
		// seller's avatar is shown, otherwise the buyer's.
		if (urlCircularImage == null) {
			// The user id string is parsed to a long and compared with the buyer id: for buyer 42
			// and user id "42" the seller's thumbnail is chosen, for any other user the buyer's.
			urlCircularImage = deal.buyerUser.getIdLong() == Long
					.parseLong(Client.getInstance().getUserId()) ? deal
					.sellerUser.avatar.getImageUrl(XTImageUrls.Size.THUMB)
					: deal.buyerUser.avatar
					.getImageUrl(XTImageUrls.Size.THUMB);

		}
		headerTitle.setText(deal.ad.title);

		// Distance from the ad's coordinates; when the formatter returns null the description
		// keeps its layout text.
		String finalDistance = FormatUtils.getInstance().distanceFormat(getContext(),
				deal.ad.latitude, deal.ad.longitude);
		if(finalDistance != null){
			String distanceFragmentTitle = getContext().getResources().getString(R.string.distance) + ": " + finalDistance;
			headerDescription.setText(distanceFragmentTitle);
		}


		// The ad counts as unavailable when expired, sold, closed or blocked; tapping the header
		// then shows a toast instead of opening the ad.
		isAdAvailable.set(!(deal.ad.isExpired() || deal.ad.status == XTAd.AdStatus.AdStatusSold
				|| deal.ad.status == XTAd.AdStatus.AdStatusClosed
				|| deal.ad.status == XTAd.AdStatus.AdStatusBlocked));
		// Only a closed ad hides the disclosure indicator here; sold, blocked or expired ads keep
		// it visible.
		if (deal.ad.status == XTAd.AdStatus.AdStatusClosed) {
			disclosureIndicator.setVisibility(View.INVISIBLE);
		}

		headerContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (isAdAvailable.get()) {
					AdDetailFragment adDetailFragment = AdDetailFragment
							.newInstance(deal.ad.getId().longValue());
					((MainActivity) getActivity())
							.pushFragment(adDetailFragment);
				} else {
					Toast.makeText(
							getContext(),
							getContext().getResources().getString(
									R.string.item_removed),
							Toast.LENGTH_LONG).show();
				}

			}
		});

		// The toolbar image opens the other party's profile: the seller when the current user is
		// the buyer, the buyer otherwise, using the same id comparison as the avatar choice.
		View actionToolbarImage = ((MainActivity) getActivity())
				.findViewById(R.id.main_toolbar_image);
		actionToolbarImage
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						RootFragment fragment;
						if (deal.buyerUser.getIdLong()
								== Long.parseLong(Client
										.getInstance().getUserId()))
							fragment = UserDetailFragment
									.newInstance(deal.sellerUser
											.getIdLong());
						else
							fragment = UserDetailFragment
									.newInstance(deal.buyerUser
											.getIdLong());
						((MainActivity) getActivity())
								.pushFragment(fragment);
					}
				});
	}

	/**
	 * Set the adapter for the RecyclerViews. Adds an observer to evaluate tutorials to be shown
	 * when items are inserted.
	 * @param actionRecyclerAdapter adapter to be set on the RecyclerView
	 */
	private void setNewAdapter(ActionRecyclerAdapter actionRecyclerAdapter){
		// Replaces the adapter field, so later inserts, item counts and scrolls all use the new
		// adapter; inner-button taps route back to this fragment.
		this.adapter = actionRecyclerAdapter;
		this.adapter.setItemClickListener(this);

		// On every insertion the tutorial queue is rebuilt from the view model's whole current
		// list, not just the inserted range, and the first step is posted to the main looper 100
		// ms later, when showNextTutorialStep looks up row views by position.
		this.adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onItemRangeInserted(int positionStart, int itemCount) {
				tutorials = evaluateTutorialsToShow(viewModel.getItems().getValue());
				Handler handler = new Handler(Looper.getMainLooper());
				handler.postDelayed(() -> showTutorialsOrScrollToBottom(), 100);

			}
		});

		this.recyclerView.setAdapter(adapter);
	}

	/**
	 * Fetches the deal again by mIdDeal. On success a fresh adapter is installed before
	 * viewModel.refresh, so the new list lands in an empty adapter with its own tutorial observer;
	 * subscribers of AdDetailUpdater receive the same deal. On failure a short toast shows the
	 * matched error text.
	 */
	public void refresh() {
		Client.getInstance().getDealById(mIdDeal, new NetworkCallback<XTDeal>() {
			@Override
			public void onSuccess(XTDeal result) {
				setNewAdapter(new ActionRecyclerAdapter());
				viewModel.refresh(result);
				AdDetailUpdater.getInstance().updateSubscribersWithDeal(result);
			}

			@Override
			public void onFailure(NetworkError err) {
				Toast.makeText(getContext(),
						Client.matchError(VelveTorApplication.getAppContext(), err),
						Toast.LENGTH_SHORT).show();
			}
		});

	}

	/**
	 * Once an offer is accepted the header stops navigating to the ad and its indicator is hidden.
	 */
	@Override
	public void onOfferAccepted() {
		disclosureIndicator.setVisibility(View.INVISIBLE);
		headerContainer.setOnClickListener(null);
	}

	@Override
	public void onClickItem(int position, XTAction item, View view) {
	}

	/**
	 * Dispatches on the id of the tapped view inside the row; the child fragment manager is used
	 * for dialogs and fragment lookups.
	 */
	@Override
	public void onClickInnerViewItem(int position, XTAction item, View view) {
		FragmentManager fm = getChildFragmentManager();
		switch (view.getId()) {
		// Leave-chat builds a chat user from the sender, using the username for plain user
		// accounts and the store name otherwise, with the avatar file name taken from the path of
		// the shared URL. Any exception, such as a null or malformed URL, is printed and nothing
		// is pushed.
		case R.id.action_leave_chat:

			Log.i(TAG, "Click action_leave_chat");

			try {
				XTChatUser me;
				String name = "";
				if (((item.sender.accountType == User.AccountType.USER))) {
					name = item.sender.username;
				} else {
					name = item.sender.store.store_name;
				}

				me = new XTChatUser(String.valueOf(item.sender.getIdLong()), name);
				URL avatarUrl = new URL(urlCircularImage);
				me.setVelvetorAvatar(FilenameUtils.getName(avatarUrl.getPath()));

				// Without an authenticated chat connection a toast is shown and the method returns
				// before any navigation.
				if (!XTChatConnectionManager.getInstance().isAuthenticated()){
					Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
					return;
				}

				PrivateChatFragment fragmentChat = PrivateChatFragment
						.newInstance(me, getContext(), null);
				// This fragment is popped before the chat fragment is pushed, so back from the
				// chat does not return here.
				this.onBackPressed();
				((MainActivity) getActivity()).pushFragment(fragmentChat);
			} catch (Exception e) {
				e.printStackTrace();
			}

			break;

		case R.id.action_leave_feedback:

			Log.i(TAG, "Click action_leave_feedback");

			// An existing feedback fragment with this tag in the child manager is reused, but it
			// is still pushed through MainActivity.
			LeaveFeedbackFragment leaveFeedbackFragment = (LeaveFeedbackFragment) fm.findFragmentByTag(LeaveFeedbackFragment.class.getName());

			if (leaveFeedbackFragment == null) {
				leaveFeedbackFragment = LeaveFeedbackFragment.newInstance(item, this.getContext());
			}

			leaveFeedbackFragment.setNavigationCallback(this);
			((MainActivity) getActivity())
					.pushFragment(leaveFeedbackFragment);
			break;

		case R.id.action_leave_reoffer:
			Log.i(TAG, "Click action_leave_reoffer");

			// An expired ad refuses the reoffer with a generic error toast.
			if (item.deal.ad.isExpired()) {
				Toast.makeText(VelveTorApplication.getAppContext(), VelveTorApplication.getAppContext().getResources().getText(R.string.generic_error), Toast.LENGTH_SHORT).show();
				break;
			}
			LiveData<PagedList<XTAction>> vmActionsList = viewModel.getItems();

			// Nothing happens when the list is not loaded yet or the tapped row is at position 0.
			if (vmActionsList.getValue() == null || position == 0) {
				return;
			}

			// Scans from the last index backwards, so the offer with the highest index wins: with
			// offers at positions 1 and 4, position 4 is used.
			XTAction lastOfferAction = null;
			for (int i = vmActionsList.getValue().size() - 1; i >= 0; i--) {
				XTAction action = vmActionsList.getValue().get(i);
				if (action.type == XTAction.ActionType.ActionType_Proposta_Acquisto ||
						action.type == XTAction.ActionType.ActionType_Proposta_Baratto ||
						action.type == XTAction.ActionType.ActionType_Proposta_Noleggio) {
					lastOfferAction = action;
					break;
				}
			}

			if (lastOfferAction == null) {
				return;
			}

			// The flow type follows that offer's type. Barter opens the offer chain at once with
			// an empty payment list; purchase and rent first fetch the seller's payment methods
			// behind a loading indicator that both callbacks stop. Ad, price and seller come from
			// the deal field, while the payment lookup uses the tapped item's deal.
			switch (lastOfferAction.type) {
			case ActionType_Proposta_Baratto:
				List listPayments = new ArrayList<>();
				OfferData barterData = new OfferData(OfferFlowManager.OfferFlowType.Barter, deal.ad, deal.ad.getRawPrice().doubleValue(), deal, deal.sellerUser, listPayments);
				SendOfferFragmentKotlin sendOfferFragmentBarter = new OfferFlowManager(barterData).makeChain();
				sendOfferFragmentBarter.setNavigationCallback(this);
				sendOfferFragmentBarter.show(getChildFragmentManager(), SendOfferFragmentKotlin.class.getName());
				break;

			case ActionType_Proposta_Acquisto:

				((MainActivity) Client.getInstance().getLastActivityDisplayed()).startLoading(this.getLifecycle(), BaseActivity.LoadingCaller.PAYMENT_METHOD_ACTION_LIST);

				Client.getInstance().getUserPaymentMethods(item.deal.sellerUser.getIdLong(), new NetworkCallback<ListResponse<PaymentMethodItem>>() {
					@Override
					public void onSuccess(ListResponse<PaymentMethodItem> result) {
						// Each payment item is mapped to its payment method, in the server's
						// order.
						List listPaymentMethod = new ArrayList<>(result.getItems().size());

						for (PaymentMethodItem paymentMethodItem : result.getItems()) {
							listPaymentMethod.add(paymentMethodItem.getPaymentMethod());
						}

						OfferData buyData;

						buyData = new OfferData(OfferFlowManager.OfferFlowType.Offer, deal.ad, deal.ad.getRawPrice().doubleValue(), deal, deal.sellerUser,listPaymentMethod);

						SendOfferFragmentKotlin sendOfferFragmentBuy = new OfferFlowManager(buyData).makeChain();
						sendOfferFragmentBuy.setNavigationCallback(ActionsListFragment.this);
						sendOfferFragmentBuy.show(getChildFragmentManager(), SendOfferFragmentKotlin.class.getName());
						((MainActivity) Client.getInstance().getLastActivityDisplayed()).stopLoading(getLifecycle(), BaseActivity.LoadingCaller.PAYMENT_METHOD_ACTION_LIST);
					}

					@Override
					public void onFailure(NetworkError err) {
						((MainActivity) Client.getInstance().getLastActivityDisplayed()).stopLoading(getLifecycle(), BaseActivity.LoadingCaller.PAYMENT_METHOD_ACTION_LIST);
					}
				});
				break;
			case ActionType_Proposta_Noleggio:

				((MainActivity) Client.getInstance().getLastActivityDisplayed()).startLoading(this.getLifecycle(), BaseActivity.LoadingCaller.PAYMENT_METHOD_ACTION_LIST);

				Client.getInstance().getUserPaymentMethods(item.deal.sellerUser.getIdLong(), new NetworkCallback<ListResponse<PaymentMethodItem>>() {
					@Override
					public void onSuccess(ListResponse<PaymentMethodItem> result) {
						// Same mapping as the purchase branch; only the flow type given to
						// OfferData differs.
						List listPaymentMethod = new ArrayList<>(result.getItems().size());

						for (PaymentMethodItem paymentMethodItem : result.getItems()) {
							listPaymentMethod.add(paymentMethodItem.getPaymentMethod());
						}

						OfferData rentData;
						rentData = new OfferData(OfferFlowManager.OfferFlowType.Rent, deal.ad, deal.ad.getRawPrice().doubleValue(), deal, deal.sellerUser,listPaymentMethod);

						SendOfferFragmentKotlin sendOfferFragmentRent = new OfferFlowManager(rentData).makeChain();
						sendOfferFragmentRent.setNavigationCallback(ActionsListFragment.this);
						sendOfferFragmentRent.show(getChildFragmentManager(), SendOfferFragmentKotlin.class.getName());
						((MainActivity) Client.getInstance().getLastActivityDisplayed()).stopLoading(getLifecycle(), BaseActivity.LoadingCaller.PAYMENT_METHOD_ACTION_LIST);
					}

					@Override
					public void onFailure(NetworkError err) {
						((MainActivity) Client.getInstance().getLastActivityDisplayed()).stopLoading(getLifecycle(), BaseActivity.LoadingCaller.PAYMENT_METHOD_ACTION_LIST);
					}
				});
				break;
			}
			break;

		case R.id.action_offer_accept:

			Log.i(TAG, "Click action_offer_accept");

			// The dialog gets this fragment as navigation callback, through which it can call
			// haveToRefresh.
			ConfirmAcceptOfferDialogFragment caod = ConfirmAcceptOfferDialogFragment.newInstance(item);
			caod.setNavigationCallback(this);
			caod.show(fm, ConfirmAcceptOfferDialogFragment.class.getName());
			break;

		case R.id.action_offer_refuse:

			Log.i(TAG, "Click action_offer_refuse");

			// Refusal results: success shows a toast and refreshes; internal code 4006 refreshes
			// without a message; any other error shows the matched error text.
			NetworkCallback<Void> handler = new NetworkCallback<Void>() {
				@Override
				public void onSuccess(Void results) {
					Toast.makeText(getContext(),
							ActionsListFragment.this.getString(R.string.refused_offer),
							Toast.LENGTH_SHORT).show();
					ActionsListFragment.this.refresh();
				}

				@Override
				public void onFailure(NetworkError err) {
					if (err.getInternalCode() == 4006) {
						ActionsListFragment.this.refresh();
					} else
						Toast.makeText(getContext(),
								Client.matchError(getContext(), err),
								Toast.LENGTH_SHORT).show();
				}
			};
			// false selects refusal in the shared accept/refuse call.
			Client.getInstance().acceptRefuseOffer(item, false, handler);
			break;

		case R.id.action_offer_address_link:

			// Opens the address form for this action in the child fragment manager.
			FormAddressDialog.Companion.getInstance(item)
					.show(fm, FormAddressDialog.class.getName());

			break;

		// Confirm-shipping asks first, in a dialog built on the last displayed activity;
		// confirming sends true and refreshes on success, while cancelling only dismisses.
		case R.id.action_confirm_shipping:
			AlertDialog.Builder builder = new AlertDialog.Builder(
					Client.getInstance().getLastActivityDisplayed());
			builder.setTitle(R.string.confirm_shipping_alert)
					.setMessage(R.string.confirm_shipping_message)
					.setNegativeButton(R.string.cancel,
							(dialog, which) -> dialog.dismiss())
					.setPositiveButton(R.string.confirm,
							(dialog, which) -> Client.getInstance()
									.acceptRefuseShipping(item, true,
											new NetworkCallback<Void>() {
												@Override
												public void onSuccess(Void result) {
													refresh();
												}

												@Override
												public void onFailure(
														NetworkError err) {
													Toast.makeText(
															getContext(),
															Client.matchError(getContext(),err),
															Toast.LENGTH_SHORT)
															.show();
												}
											}));
			builder.create().show();
			break;

		// Same flow as confirm-shipping, but the positive button sends false to refuse the
		// shipment.
		case R.id.action_refuse_shipping:
			AlertDialog.Builder builder1 = new AlertDialog.Builder(
					Client.getInstance().getLastActivityDisplayed());
			builder1.setTitle(R.string.refuse_shipping_alert)
					.setMessage(R.string.refuse_shipping_message)
					.setNegativeButton(R.string.no,
							(dialog, which) -> dialog.dismiss())
					.setPositiveButton(R.string.yes,
							(dialog, which) -> Client.getInstance()
									.acceptRefuseShipping(item, false,
											new NetworkCallback<Void>() {
												@Override
												public void onSuccess(Void result) {
													refresh();
												}

												@Override
												public void onFailure(
														NetworkError err) {
													Toast.makeText(
															getContext(),
															Client.matchError(getContext(),err),
															Toast.LENGTH_SHORT)
															.show();
												}
											}));
			builder1.create().show();
			break;
		}
	}

	@Override
	public void close() {

	}

	/**
	 * Child dialogs and the push handler reach refresh through this callback.
	 */
	@Override
	public void haveToRefresh() {
		refresh();
	}

	@Override
	public void onFinishLoadingWithError() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers this fragment so handleFragmentOnPushNotificationReceived is called for
		// incoming pushes.
		FirebaseInstanceService.subscribeForFragmentManagement(this);
	}

	/**
	 * Only the "dealAction" category is handled; the badge removal is posted to the main looper,
	 * while the refresh is started on the calling thread.
	 */
	@Override
	public void handleFragmentOnPushNotificationReceived(String badge, String category, String target) {
		if (category.equals("dealAction")) {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override public void run() {

					ActivityTabFragment.removeBadgeFromTab(1);
				}
			});

			haveToRefresh();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The menu is cleared before inflating so items from other fragments do not remain; the
		// action_user item is inflated but hidden.
		menu.clear();
		inflater.inflate(R.menu.menu_action_activity, menu);
		menu.findItem(R.id.action_user).setVisible(false);

		XTDeal deal = getArguments().getParcelable(DEAL_KEY);

		((MainActivity) this.getActivity()).toolbarHandler.setRightImage(urlCircularImage);
	}

	@Override
	public void onFinishedLoadingWithoutResult() {

	}

	/**
	 * Created in onActivityCreated, so any scroll before that point would find it null.
	 */
	RecyclerView.SmoothScroller smoothScroller;

	/*--------------------------- TUTORIALS SECTION ---------------------------*/


	/**
	 * @return true if the current user is the buyer of the deal, null if the deal or its buyer is unknown
	 */
	private @Nullable Boolean isUserBuyer(){
		if (deal == null || deal.buyerUser == null) return null;

		return String.valueOf(deal.buyerUser.getIdLong()).equals(Client.getInstance().getUserId());
	}

	/**
	 * The three proposal types, purchase, barter and rent, count as offers here and in the reoffer
	 * lookup.
	 */
	private boolean isOfferAction(@NonNull XTAction action){
		return action.type == XTAction.ActionType.ActionType_Proposta_Acquisto ||
				action.type == XTAction.ActionType.ActionType_Proposta_Baratto ||
				action.type == XTAction.ActionType.ActionType_Proposta_Noleggio;
	}

	/**
	 * Evaluate tutorials to be shown
	 * @return list with positions of tutorials to be shown, tutorials, message of tooltips
	 */
	private List<Triple<Integer, Tutorial, Triple<View, Coach.TextPosition, String>>> evaluateTutorialsToShow(List<XTAction> actions) {
		/* Guards */
		Boolean isBuyer = isUserBuyer();
		if (actions == null || actions.isEmpty() || isBuyer == null) return new ArrayList<>();

		/* Tutorials list to return */
		List<Triple<Integer, Tutorial, Triple<View, Coach.TextPosition, String>>> tutorials = new ArrayList<>();

		/*
		 * targetView:          recyclerView of actions/messages
		 * stringResId:         message to show on the tooltip
		 * positionInRecycler:  recyclerView position of the message
		 */
		View targetView;
		int stringResId, positionInRecycler;

		/* indexes to keep track of found items */
		boolean offerAdded = false, offerRejectedAdded = false, offerAcceptedAdded = false;

		// When another fragment is on top no tutorial is queued, so the caller goes straight to
		// scrollToBottom.
		if (!isThisFragmentVisible())
			return tutorials;

		// At most one tutorial of each kind is queued per pass, and each flag makes the match with
		// the highest index the one that counts. Tutorials already shown are skipped, and each
		// action can match only the first branch whose conditions hold.
		if (isBuyer) {

			/* Loop from the end to the beginning to be able to find actions related to one another */
			for (int i = actions.size() - 1; i >= 0; i--) {
				XTAction action = actions.get(i);

				/* Guard: messages are null when not loaded from the networks */
				if (action == null) continue;

				/* Check if a known action has occurred */
				if(!offerAdded && isOfferAction(action) &&
						!Coach.INSTANCE.isTutorialAlreadyShown(Tutorial.DEAL_AS_BUYER_OFFER_SENT))
				{
					offerAdded = true;
					targetView = null;
					stringResId = R.string.tooltip_as_buyer_first_offer;
					positionInRecycler = i;

					tutorials.add(new Triple(positionInRecycler, Tutorial.DEAL_AS_BUYER_OFFER_SENT, new Triple<>(targetView, null, getString(stringResId))));
				} else if (!offerAcceptedAdded && action.type == XTAction.ActionType.ActionType_Proposta_Accettata &&
						!Coach.INSTANCE.isTutorialAlreadyShown(Tutorial.DEAL_AS_BUYER_OFFER_ACCEPTED)) {
					offerAcceptedAdded = true;

					DeliveryMethod actionDeliveryMethod = null;
					// Walks backwards from the accepted action to the nearest earlier offer to
					// read the delivery method it carried.
					for (int j = i - 1; j >= 0; j--) {
						XTAction tmpCurrentAction = actions.get(j);

						/* Found the last offer before the offer accepted */
						if (isOfferAction(tmpCurrentAction)){
							actionDeliveryMethod = tmpCurrentAction.deliveryMethod;
							break;
						}
					}

					// No delivery method found gives the plain accepted text, a method that
					// requires an address also gives it, and any other method gives the _pp
					// variant.
					stringResId = (actionDeliveryMethod != null) ? actionDeliveryMethod.isAddressRequired() ?
							R.string.tooltip_as_buyer_offer_accepted : R.string.tooltip_as_buyer_offer_accepted_delivery_method_pp :
							R.string.tooltip_as_buyer_offer_accepted;
					targetView = null;
					positionInRecycler = i;

					tutorials.add(new Triple<>(positionInRecycler, Tutorial.DEAL_AS_BUYER_OFFER_ACCEPTED, new Triple<>(targetView, null, getString(stringResId))));
				} else if (!offerRejectedAdded && action.type == XTAction.ActionType.ActionType_Proposta_Rifiutata &&
						!Coach.INSTANCE.isTutorialAlreadyShown(Tutorial.DEAL_AS_BUYER_OFFER_REJECTED)) {

					offerRejectedAdded = true;
					targetView = null;
					stringResId = R.string.tooltip_as_buyer_offer_rejected;
					positionInRecycler = i;

					tutorials.add(new Triple(positionInRecycler, Tutorial.DEAL_AS_BUYER_OFFER_REJECTED, new Triple<>(targetView, null, getString(stringResId))));
				}
			}
		} else {
			/* Loop from the end to the beginning to be able to find actions related to one another */
			for (int i = actions.size() - 1; i >= 0; i--) {
				XTAction action = actions.get(i);

				/* Guard: messages are null when not loaded from the networks */
				if (action == null) continue;

				/* Check if a known action has occurred */
				if(!offerAdded && isOfferAction(action) &&
						!Coach.INSTANCE.isTutorialAlreadyShown(Tutorial.DEAL_AS_SELLER_OFFER_RECEIVED))
				{
					offerAdded = true;
					targetView = null;
					stringResId = R.string.tooltip_as_seller_offer_received;
					positionInRecycler = i;

					tutorials.add(new Triple(positionInRecycler, Tutorial.DEAL_AS_SELLER_OFFER_RECEIVED, new Triple<>(targetView, null, getString(stringResId))));
				} else if (!offerAcceptedAdded && action.type == XTAction.ActionType.ActionType_Proposta_Accettata &&
						!Coach.INSTANCE.isTutorialAlreadyShown(Tutorial.DEAL_AS_SELLER_OFFER_ACCEPTED)) {
					offerAcceptedAdded = true;
					/* Get delivery method paid by the buyer */
					DeliveryMethod actionDeliveryMethod = null;
					// Same backward search as on the buyer side, reading the delivery method of
					// the nearest earlier offer.
					for (int j = i - 1; j >= 0; j--) {
						XTAction tmpCurrentAction = actions.get(j);

						/* Found the last offer before the offer accepted */
						if (isOfferAction(tmpCurrentAction)){
							actionDeliveryMethod = tmpCurrentAction.deliveryMethod;
							break;
						}
					}

					stringResId = (actionDeliveryMethod != null) ? actionDeliveryMethod.isAddressRequired() ?
							R.string.tooltip_as_seller_offer_accepted :
							R.string.tooltip_as_seller_offer_accepted_delivery_method_pp :
							R.string.tooltip_as_seller_offer_accepted;
					targetView = null;
					positionInRecycler = i;

					tutorials.add(new Triple<>(positionInRecycler, Tutorial.DEAL_AS_SELLER_OFFER_ACCEPTED, new Triple<>(targetView, null, getString(stringResId))));
				}
			}
		}

		/* Restore the order of the actions in the list */
		Collections.reverse(tutorials);
		return tutorials;
	}

	/**
	 * Show the next tutorial if there is any, otherwise scroll to the bottom of the list.
	 */
	private void showTutorialsOrScrollToBottom() {
		// Drives the tutorial loop: called after insertion, when a scroll goes idle, and after
		// each tooltip finishes, until the queue empties and the list scrolls to the bottom.
		if (this.tutorials.isEmpty())
			this.scrollToBottom();
		else
			showNextTutorialStep();
	}

	private void showNextTutorialStep() {
		LinearLayoutManager layoutManager = (LinearLayoutManager) this.recyclerView.getLayoutManager();
		Triple<Integer, Tutorial, Triple<View, Coach.TextPosition, String>> tutorialToShow = this.tutorials.get(0);

		// Uses only completely visible rows; a target outside that range is scrolled to first and
		// checked again once the scroll stops.
		int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
		int lastVisiblePosition = layoutManager.findLastCompletelyVisibleItemPosition();

		/* Callback after tutorial has been shown */
		Function0 onFinishTutorial = () -> {
			this.tutorials.remove(0);
			this.showTutorialsOrScrollToBottom();
			return null;
		};

		/* scroll to position */
		if (tutorialToShow.getFirst() > lastVisiblePosition || tutorialToShow.getFirst() < firstVisiblePosition) {
			smoothScroller.setTargetPosition(tutorialToShow.getFirst());
			layoutManager.startSmoothScroll(smoothScroller);
			// The listener removes itself at the first idle state, so each scroll triggers one
			// retry, which checks visibility again before showing anything.
			this.recyclerView.getRecyclerView().addOnScrollListener(new RecyclerView.OnScrollListener() {
				@Override public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
					if (newState == RecyclerView.SCROLL_STATE_IDLE) {
						/* scroller is now in IDLE state */
						recyclerView.removeOnScrollListener(this);
						showTutorialsOrScrollToBottom();
					}
				}
			});
		} else {
			Triple<View, Coach.TextPosition, String> tutorialViewToShow = tutorialToShow.getThird();
			// The position is in the completely visible range, so the row view should exist;
			// requireNonNull throws if it does not.
			View item = layoutManager.findViewByPosition(tutorialToShow.getFirst());
			Objects.requireNonNull(item);

			/* Get action main LinearLayout to show the tooltip on top of it */
			item = item.findViewById(R.id.action_main_content);
			// Swaps the queued null target for the row's main content layout and a text position
			// computed from where that layout sits on screen.
			tutorialViewToShow = new Triple<>(item, getTutorialTooltipPositionBasedOnViewPosition(item), tutorialViewToShow.getThird());

			/* Show the tooltip */
			List<Triple<View, Coach.TextPosition, String>> viewsForThisTutorial = new ArrayList<>();
			viewsForThisTutorial.add(tutorialViewToShow);

			// If another fragment is on top, no tooltip is shown and the queue is not advanced.
			if (isThisFragmentVisible())
				Coach.INSTANCE.showTutorials(requireActivity(), tutorialToShow.getSecond(), viewsForThisTutorial, null, onFinishTutorial);
		}
	}

	/**
	 * Evaluate the screen position of the view passed
	 * as parameter in order to show the tooltip above the view
	 * if it is in the lower part of the screen, otherwise show the tooltip below.
	 * @param item view to evaluate screen position where to show the tooltip
	 * @return TextPosition.ABOVE if view is in the lower part of the screen, TextPosition.BELOW otherwise
	 */
	private Coach.TextPosition getTutorialTooltipPositionBasedOnViewPosition(View item) {

		/* Get item position on the screen */
		int[] itemPosition = {0, 0};
		item.getLocationOnScreen(itemPosition);

		/* Get screen bounds */
		final Point screenDim = new Point();
		Display display = requireActivity().getWindowManager().getDefaultDisplay();
		display.getSize(screenDim);

		/* Choose text position depending on item position on the screen */
		int y1 = itemPosition[1];
		int y2 = screenDim.y - itemPosition[1] - item.getHeight();

		return y1 >= y2 ? Coach.TextPosition.ABOVE : Coach.TextPosition.BELOW;
	}

	/**
	 * With no items it returns before enabling interaction; the items observer turns interaction
	 * on for an empty list instead.
	 */
	private void scrollToBottom() {
		/* check not to perform scroll if no item in the recycler */
		if (this.adapter == null || this.adapter.getItemCount() == 0) return;
		// Targets the last index, so the last item snaps to the top when the list is long enough.
		smoothScroller.setTargetPosition(this.adapter.getItemCount() - 1);
		this.recyclerView.getLayoutManager().startSmoothScroll(smoothScroller);

		this.setUserInteractionEnabled(true);
	}

	/**
	 * Intercepting every touch while attached keeps rows from receiving taps and the list from
	 * being scrolled by hand.
	 */
	RecyclerView.OnItemTouchListener blockingTouchEventListener = new RecyclerView.OnItemTouchListener() {
		@Override public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) { return true; }
		@Override public void onTouchEvent(RecyclerView rv, MotionEvent e) { }
		@Override public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) { }
	};

	/**
	 * Enabling sets refresh as the swipe listener and removes the touch blocker; disabling clears
	 * the listener, turns off the refresh layout and adds the blocker.
	 */
	private void setUserInteractionEnabled(boolean enable) {
		/* Refresh on swipe */
		this.recyclerView.setOnRefreshListener(enable ? this::refresh : null);
		this.recyclerView.setRefreshLayoutEnabled(enable);

		/* Can be scrolled */
		if (enable) {
			this.recyclerView.getRecyclerView().removeOnItemTouchListener(blockingTouchEventListener);
		} else {
			this.recyclerView.getRecyclerView().addOnItemTouchListener(blockingTouchEventListener);
		}
	}
	/**
	 * Compares this class's simple name with the last fragment in the active fragment's child
	 * manager, so any ActionsListFragment on top counts as visible. If the fragment is detached,
	 * the last displayed activity is used instead of the host.
	 */
	private boolean isThisFragmentVisible() {
		MainActivity ca;

		try {
			ca = ((MainActivity) requireActivity());
		} catch (IllegalStateException e) {
			e.printStackTrace();
			ca = (MainActivity) Client.getInstance().getLastActivityDisplayed();
		}

		List<Fragment> childFragments = ca.active.getChildFragmentManager()
				.getFragments();

		if (this.getClass().getSimpleName()
				.equals(childFragments.get(childFragments.size() - 1)
						.getClass().getSimpleName())) {
			return true;
		}

		return false;
	}
}
