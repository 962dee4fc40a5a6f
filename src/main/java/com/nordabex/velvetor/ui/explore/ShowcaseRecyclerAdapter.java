/*
 * Shows a paged list of ads in a RecyclerView, with a header row at position 0 and a void row
 * after the last list position. The AsyncPagedListDiffer passed in holds the data: addItems hands
 * it a new PagedList, and getItemCount, getItemViewType and getItem all read from it.
 * ShowcaseItemViewHolder binds each item row. It loads the image, sets title, distance and prices,
 * then fetches the open-deals count asynchronously. Rows with no ad or no ad id are reset to their
 * loader state instead of being bound.
 */
package com.nordabex.velvetor.ui.explore;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.paging.AsyncPagedListDiffer;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.RecyclerView;

import com.elyeproj.loaderviewlibrary.LoaderImageView;
import com.elyeproj.loaderviewlibrary.LoaderTextView;
import com.nordabex.velvetor.AdType;
import com.nordabex.velvetor.FormatUtils;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.model.XTAd;
import com.nordabex.velvetor.model.XTImageUrls;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapter;
import com.nordabex.velvetor.ui.base.GetShimmeringViewHolder;

import java.util.List;

public class ShowcaseRecyclerAdapter
		extends BaseRecyclerAdapter<XTAd> implements GetShimmeringViewHolder
{
	/**
	 * Owns the paged data; every count and item lookup in this adapter goes through it.
	 */
	private final AsyncPagedListDiffer<XTAd> differ;

	public ShowcaseRecyclerAdapter(AsyncPagedListDiffer<XTAd> items)
	{
		differ = items;
	}

	/**
	 * Position 0 maps to HEADER, the position equal to the differ's count maps to VOID, and every
	 * other position maps to ITEM; see getItemViewType.
	 */
	private static final int VIEWTYPE_HEADER = 0;
	private static final int VIEWTYPE_ITEM = 1;
	private static final int VIEWTYPE_VOID = 2;

	@Override
	public int getShimmeringViewHolder()
	{
		// The item row layout is also the placeholder layout reported through
		// GetShimmeringViewHolder.
		return R.layout.showcase_recycler_item;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		RecyclerView.ViewHolder viewHolder;
		final LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
		View v;
		// Unknown view types fall through to the item row. The void row reuses
		// ShowcaseHeaderViewHolder, whose reset and setData do nothing, so only its layout differs
		// from the header.
		switch (viewType)
		{
			case VIEWTYPE_ITEM:
			default:
				v = layoutInflater.inflate(R.layout.showcase_recycler_item, parent, false);
				viewHolder = new ShowcaseRecyclerAdapter.ShowcaseItemViewHolder(v, parent.getContext());
				break;
			case VIEWTYPE_HEADER:
				v = layoutInflater.inflate(R.layout.showcase_recycler_header, parent, false);
				viewHolder = new ShowcaseRecyclerAdapter.ShowcaseHeaderViewHolder(v);
				break;
			case VIEWTYPE_VOID:
				v = layoutInflater.inflate(R.layout.showcase_recycler_void, parent, false);
				viewHolder = new ShowcaseRecyclerAdapter.ShowcaseHeaderViewHolder(v);
				break;
		}
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		if (holder instanceof ShowcaseRecyclerAdapter.ShowcaseItemViewHolder)
		{
			final ShowcaseRecyclerAdapter.ShowcaseItemViewHolder selectedHolder = (ShowcaseRecyclerAdapter.ShowcaseItemViewHolder) holder;
			final XTAd item = getItem(position);

			// A null item or an ad without an id is reset to its loader state. The early return
			// also skips setClickFromViewHolder below.
			if (item == null || item.getId() == null)
			{
				selectedHolder.reset();
				return;
			}
			selectedHolder.setData(item);
		}
		// Header and void holders reach this line too, so they also get click handling from the
		// base class.
		setClickFromViewHolder((BaseViewHolder) holder);
	}

	public void addItems(List<XTAd> newItems)
	{
		// The cast needs a PagedList at runtime; any other List implementation throws
		// ClassCastException here.
		differ.submitList((PagedList<XTAd>) newItems);
	}

	@Override
	public void onLongClickItemViewHolder(int position, View view)
	{

	}

	@Override
	public int getItemViewType(int position)
	{
		// With a differ count of 5, getItemCount is 6: position 0 is the header, positions 1 to 4
		// are items and position 5 is the void row.
		if (position == 0)
			return VIEWTYPE_HEADER;
		return (position == differ.getItemCount()) ? VIEWTYPE_VOID : VIEWTYPE_ITEM;
	}

	@Override
	public int getItemCount()
	{
		// The extra slot holds the void row after the last list position.
		return differ.getItemCount() + 1;
	}

	@Override
	public XTAd getItem(int position)
	{
		// Index 0, and any index at or beyond the current list size such as the void row, yields
		// null. Any other index reads the differ at that same index.
		if (position < differ.getCurrentList().size())
		{
			if (position == 0)
				return null;
			else
				return differ.getItem(position);
		} else
			return null;
	}

	/**
	 * Holder with no bound data, used for both the header and the void rows.
	 */
	private static class ShowcaseHeaderViewHolder extends BaseViewHolder
	{
		ShowcaseHeaderViewHolder(View v)
		{
			super(v);
		}

		@Override
		public void reset()
		{

		}

		@Override
		public void setData(Object item)
		{

		}
	}

	private static class ShowcaseItemViewHolder extends BaseViewHolder<XTAd>
	{
		private final LoaderImageView image;
		private final LoaderTextView deals;
		private final LoaderTextView name;
		private final LoaderTextView price;
		private final LoaderTextView fullPrice;
		private final LoaderTextView distance;
		private final Context mContext;
		/**
		 * Ad last passed to setData, or null after reset. The deals callback compares against it
		 * so that a recycled holder ignores stale counts.
		 */
		private XTAd boundAd;

		ShowcaseItemViewHolder(View v, Context context)
		{
			super(v);

			mContext = context;
			image = v.findViewById(R.id.showcase_item_image);
			name = v.findViewById(R.id.showcase_item_name);
			fullPrice = v.findViewById(R.id.showcase_item_full_price);
			distance = v.findViewById(R.id.showcase_item_distance);
			price = v.findViewById(R.id.showcase_item_price);
			deals = v.findViewById(R.id.showcase_item_opendeals);
		}

		@Override
		public void reset()
		{
			// Clearing boundAd makes any pending deals callback for the previous ad skip its
			// write.
			boundAd = null;
			image.resetLoader();
			name.resetLoader();
			distance.resetLoader();
			price.resetLoader();
			fullPrice.resetLoader();
			deals.resetLoader();
		}

		@Override
		public void setData(XTAd item)
		{
			FormatUtils formatUtils = FormatUtils.getInstance();
			boundAd = item;
			// The image is requested at the default size. The last argument is 0 for product ads
			// and 1 for every other type.
			Client.getInstance().getImage(item.imageUrls.getImageUrl(XTImageUrls.Size.DEFAULT), image, item.type == AdType.PRODUCT ? 0 : 1);
			name.setText(item.title);
			String usersDistance = formatUtils.distanceFormat(itemView.getContext(), item.latitude, item.longitude);
			// When no distance can be formatted, the view is cleared.
			if (usersDistance != null)
				distance.setText(usersDistance);
			else
				distance.setText("");
			price.setText(item.getLocalizedPriceFromInputPrice(item.getPriceWithDiscountPercentage().doubleValue()));
			// Discount 0 shows the discount text struck through and makes fullPrice visible.
			// Discount 1 shows plain text. Any other value hides fullPrice.
			switch (item.getDiscount())
			{
				case 0:
					String discountAmount = item.getDiscountText();
					SpannableString spannableString = new SpannableString(discountAmount);
					spannableString.setSpan(new StrikethroughSpan(), 0,
											discountAmount.length(),
											Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					fullPrice.setText(spannableString);
					fullPrice.setVisibility(View.VISIBLE);
					break;
				case 1:
					String discountText = item.getDiscountText();

					fullPrice.setText(discountText);
					fullPrice.setVisibility(View.VISIBLE);
					break;
				default:
					fullPrice.setVisibility(View.GONE);
					break;
			}
			// The count arrives asynchronously and is written only if this holder still shows the
			// same ad. On failure the deals text is left unchanged.
			Client.getInstance().getOpenDealsCountBySellerId(item.getId(), new NetworkCallback<Long>()
			{
				@Override
				public void onSuccess(Long result)
				{
					if (boundAd == item)
						deals.setText(String.valueOf(result));
				}

				@Override
				public void onFailure(NetworkError err)
				{

				}
			});
		}
	}
}
