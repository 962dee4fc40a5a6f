/*
 * A full-screen dialog lists delivery methods from a view model and lets the user tick several of
 * them, then passes the selected ones and the number of loaded items to a callback. Callers get an
 * instance from newInstance and set the callback and any previous selection before the view is
 * created, because createList reads that selection only once, when it builds the adapter.
 * Selection state lives in the adapter, which the reset button, the submit button and the LiveData
 * observer all work on. Pull-to-refresh starts off and is switched on only by the lambda passed to
 * the view model's init, and it is switched off again when a non-empty list arrives.
 */
package com.nordabex.velvetor.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration

import com.nordabex.velvetor.R
import com.nordabex.velvetor.application.VelveTorApplication
import com.nordabex.velvetor.lib.VelvetorLinearLayoutManager
import com.nordabex.velvetor.model.DeliveryMethod
import com.nordabex.velvetor.model.viewmodel.AllDeliveryMethodsViewModel
import com.nordabex.velvetor.network.Client
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapterCallback
import com.nordabex.velvetor.ui.list.AllDeliveryMethodsRecyclerAdapter
import com.nordabex.velvetor.utils.XTAppCompatImageView

class DeliveryMethodsDialogMultipleChoice : DialogFragment(), BaseRecyclerAdapterCallback<DeliveryMethod> {
    private lateinit var recyclerView: VelvetorLoadingRecyclerView
    private lateinit var adapter: AllDeliveryMethodsRecyclerAdapter
    private lateinit var viewModel: AllDeliveryMethodsViewModel
    var dmSubmitCallback: ListDeliveryMethodsSubmitCallback? = null
    private lateinit var submit: AppCompatButton
    private lateinit var unselectAll: AppCompatTextView
    private lateinit var closeButton: XTAppCompatImageView
    /**
     * Empty by default, so nothing is preselected unless the setter runs before onViewCreated.
     */
    private var previouslySelectedDeliveryMethods: List<DeliveryMethod> = listOf()

    fun setDeliveryMethodsCallback(callback: ListDeliveryMethodsSubmitCallback) {
        this.dmSubmitCallback = callback
    }

    companion object {
        /**
         * Kept in the companion, so every instance shares it and the latest newInstance call
         * decides its value.
         */
        private var unselectAllAvailable: Boolean = true
        fun newInstance(isUnselectAllAvailable: Boolean = true): DeliveryMethodsDialogMultipleChoice {
            unselectAllAvailable = isUnselectAllAvailable
            return DeliveryMethodsDialogMultipleChoice()
        }
    }

    override fun onClickInnerViewItem(position: Int, item: DeliveryMethod, view: View) {}

    override fun onClickItem(position: Int, item: DeliveryMethod, view: View) {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.delivery_methods_fragment_multiple_choice, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recyclerView = view.findViewById(R.id.delivery_methods_multiple_choice_recycler)
        submit = view.findViewById(R.id.delivery_methods_multiple_choice_send)
        unselectAll = view.findViewById(R.id.delivery_methods_multiple_choice_button_reset)
        closeButton = view.findViewById(R.id.delivery_methods_multiple_choice_back)
        // The same flag also goes to the adapter in createList, so it affects the rows as well as
        // this button.
        if (!unselectAllAvailable) {
            unselectAll.visibility = View.GONE
        }
        createList(view.context)


        // The dialog closes on submit even when no callback is set, and the selection is then
        // dropped.
        submit.setOnClickListener {
            if (dmSubmitCallback != null) {
                dmSubmitCallback?.onApplyDeliveryMethods(adapter.getSelectedDeliveryMethods(), adapter.itemCount)
            }
            dismiss()
        }

        unselectAll.setOnClickListener {
            // Each loaded row is marked unselected in the adapter's map first, and then a single
            // notifyDataSetChanged redraws all rows at once.
            for (i in 0 until adapter.itemCount)
                adapter.updateMapWithElement(adapter.getItem(i), false)
            adapter.notifyDataSetChanged()
        }

        closeButton.setOnClickListener {
            dismiss()
        }

        // Scoped to this fragment, so the list is kept across configuration changes of the dialog.
        viewModel = ViewModelProviders.of(this).get(AllDeliveryMethodsViewModel::class.java)
        viewModel.init(
                {
                    recyclerView.enableNoResult(VelveTorApplication.getAppContext().resources.getString(R.string.no_result), null)
                    recyclerView.setRefreshLayoutEnabled(true)
                }
        )
        // Each emission is appended through addItems, and a non-empty list turns pull-to-refresh
        // off again.
        viewModel.getItems().observe(this, Observer<List<DeliveryMethod>> { newPosts ->
            adapter.addItems(newPosts)
            if (newPosts.isNotEmpty()) recyclerView.setRefreshLayoutEnabled(false)
        })
    }

    private fun createList(context: Context) {
        // Falls back to Client's lastActivityDisplayed when activity is null.
        val activity = this.activity ?: Client.getInstance().lastActivityDisplayed
        val divider = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        val draw = ResourcesCompat.getDrawable(VelveTorApplication.getAppContext().resources, R.drawable.divider_1dp, VelveTorApplication.getAppContext().theme)
        // The non-null assertion throws if the divider drawable cannot be resolved.
        divider.setDrawable(draw!!)
        adapter = AllDeliveryMethodsRecyclerAdapter(unselectAllAvailable)
        adapter.setItemClickListener(this)

        // The preselection is stored by element before any items are loaded, so rows that arrive
        // later show as already ticked.
        for (element in previouslySelectedDeliveryMethods) {
            adapter.updateMapWithElement(element, true)
        }
        recyclerView.setOnRefreshListener({ refresh() })
        recyclerView.layoutManager = VelvetorLinearLayoutManager(activity)
        recyclerView.addItemDecoration(divider)
        // Refresh stays off until the view model's init lambda enables it.
        recyclerView.setRefreshLayoutEnabled(false)
        recyclerView.adapter = adapter
    }

    fun refresh() {
        // viewModel is lateinit and is assigned only in onViewCreated, so calling this earlier
        // throws.
        viewModel.refresh()
    }

    override fun getTheme(): Int {
        return R.style.FullScreenDialog
    }

    fun setPreviouslySelectedDeliveryMethods(previouslySelectedDeliveryMethods: List<DeliveryMethod>) {
        this.previouslySelectedDeliveryMethods = previouslySelectedDeliveryMethods
    }
}
