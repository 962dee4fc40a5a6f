/*
 * Hosts a nested horizontal list of promotions inside one row of an outer list. The constructor
 * wires a PromotionsRecyclerAdapter to the inner RecyclerView, obtains the activity-scoped
 * PromotionListViewModel, and feeds every new PagedList it emits into the adapter. The observer is
 * registered at once and then added or removed as the row's view attaches to or leaves the window.
 * Item clicks from the inner adapter come back through onClickItem and are forwarded to whatever
 * PromotionCallback was set.
 */
package com.nordabex.velvetor.ui.view;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.model.Promotion;
import com.nordabex.velvetor.model.viewmodel.PromotionListViewModel;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapterCallback;
import com.nordabex.velvetor.ui.explore.PromotionsRecyclerAdapter;

public class PromotionRecyclerViewHolder extends RecyclerView.ViewHolder
        implements BaseRecyclerAdapterCallback<Promotion> {

    /**
     * Taken from the item view's context, which must be a FragmentActivity or the cast in the
     * constructor throws ClassCastException.
     */
    Activity mActivity;

    public interface PromotionCallback {
        void onClickPromotion(int position, Promotion item);
    }
    /**
     * Stays null until setItemClickListener is called; clicks before that are only logged.
     */
    protected PromotionCallback listener;

    private final PromotionListViewModel viewModel;


    public PromotionRecyclerViewHolder(View itemView) {
        super(itemView);

        mActivity = (FragmentActivity) itemView.getContext();

        AppCompatTextView emptyText = (AppCompatTextView) itemView.findViewById(R.id.text_empty_list_promotions);

        RecyclerView recycler = (RecyclerView) itemView.findViewById(R.id.promotions_recycler);

        recycler.setLayoutManager(new LinearLayoutManager(mActivity, RecyclerView.HORIZONTAL, false));

        final PromotionsRecyclerAdapter adapter = new PromotionsRecyclerAdapter();

        adapter.setItemClickListener(this);

        recycler.setAdapter(adapter);


        // Scoped to the activity, so every holder and screen in that activity shares one view
        // model and its item list.
        viewModel =
                ViewModelProviders.of((FragmentActivity) mActivity).get(PromotionListViewModel.class);
        // The observer is tied to the activity lifecycle and is removed while this holder's
        // view is detached from the window.
        final Observer<PagedList<Promotion>> observer = new Observer<PagedList<Promotion>>() {

            @Override
            public void onChanged(@Nullable PagedList<Promotion> items) {

                adapter.addItems(items);

                // The inner list is made clickable only while the current page list has items.
                if (items.isEmpty()) {
                    recycler.setClickable(false);
                }else{
                    recycler.setClickable(true);
                }
            }
        };
        viewModel.getItems().observe((LifecycleOwner) mActivity, observer);
        itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // LiveData accepts the same observer again with the same owner, so reattaching
                // after a detach resumes updates.
                viewModel.getItems().observe((LifecycleOwner) mActivity, observer);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                viewModel.getItems().removeObserver(observer);
            }
        });
    }

    @Override
    public void onClickItem(int position, Promotion item, View view) {
        Log.i("Promotion","onClickItem position:"+position);
        if(listener != null){
            listener.onClickPromotion(position,item);
        }
    }

    public void setItemClickListener(PromotionCallback lstner){
        listener = lstner;
    }

    @Override
    public void onClickInnerViewItem(int position, Promotion data, View view) {

    }
}
