/*
 * Lists suggested stores, one User per row, using the differ from BaseDiffRecyclerAdapter. Rows
 * count as the same item when their getIdLong values match, and as unchanged when equals holds;
 * the differ uses these two checks to tell moved rows from changed ones. A null item is reset
 * rather than bound and gets no click handling.
 */
package com.nordabex.velvetor.ui.explore;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.model.User;
import com.nordabex.velvetor.ui.base.BaseDiffRecyclerAdapter;
import com.nordabex.velvetor.ui.view.StoreSuggestedItemViewHolder;

public class StoreSuggestedRecyclerAdapter extends BaseDiffRecyclerAdapter<User>
{
	@Override
	protected DiffUtil.ItemCallback<User> getDiffCallback()
	{
		return new DiffUtil.ItemCallback<User>()
		{
			@Override
			public boolean areItemsTheSame(@NonNull User oldItem, @NonNull User newItem)
			{
				// This checks identity only. A User with the same id but changed fields still
				// counts as the same row, and areContentsTheSame then decides whether it is
				// rebound.
				return oldItem.getIdLong() == newItem.getIdLong();
			}

			@Override
			public boolean areContentsTheSame(@NonNull User oldItem, @NonNull User newItem)
			{
				return oldItem.equals(newItem);
			}
		};
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
	{
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_inner_list, parent, false);
		return new StoreSuggestedItemViewHolder(v);
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position)
	{
		if (holder instanceof StoreSuggestedItemViewHolder)
		{
			final StoreSuggestedItemViewHolder selectedHolder = (StoreSuggestedItemViewHolder) holder;
			final User item = differ.getItem(position);

			if (item == null)
			{
				selectedHolder.reset();
			}
			else
			{
				setClickFromViewHolder(selectedHolder);
				selectedHolder.setData(item);
			}
		}
	}

	@Override
	public void onLongClickItemViewHolder(int position, View view)
	{

	}
}
