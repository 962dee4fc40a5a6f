/*
 * Shows the user's saved addresses in a full-screen dialog, fed by MyAddressesViewModel, whose
 * LiveData fills the adapter and hides the shimmer placeholder. Tapping a row passes the address
 * to the registered OnAddressSelectedListener and closes the dialog. A long press switches to an
 * actions toolbar whose edit and delete buttons work on the held itemSelected. Edits and new
 * addresses open a child FormAddressFragment with this dialog as its upload callback, and deletes
 * go through Client; both paths end by rebuilding the adapter and refreshing the view model. While
 * the actions toolbar shows, back presses and other clicks only restore the standard toolbar and
 * clear the adapter's selection.
 */
package com.nordabex.velvetor.ui.ad

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView

import com.nordabex.velvetor.R
import com.nordabex.velvetor.application.VelveTorApplication
import com.nordabex.velvetor.lib.LinearLayoutManagerFix
import com.nordabex.velvetor.model.MyAddressesViewModel
import com.nordabex.velvetor.model.User
import com.nordabex.velvetor.model.XTAddress
import com.nordabex.velvetor.network.Client
import com.nordabex.velvetor.network.NetworkCallback
import com.nordabex.velvetor.network.NetworkError
import com.nordabex.velvetor.ui.BaseActivity
import com.nordabex.velvetor.ui.FormAddressFragment
import com.nordabex.velvetor.ui.InfoFragment
import com.nordabex.velvetor.ui.MainActivity
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapterCallback
import com.nordabex.velvetor.utils.Utils
import com.nordabex.velvetor.utils.addRippleForeground
import com.nordabex.velvetor.utils.XTAppCompatImageView

class MyAddressesFragment : DialogFragment(), BaseRecyclerAdapterCallback<XTAddress>, FormAddressFragment.AddressUploadedCallback, View.OnClickListener {
    interface OnAddressSelectedListener {
        fun onAddressSelected(address: XTAddress)
    }

    companion object Instance {
        /**
         * The user lives on the companion object, so all instances share one value and each
         * newInstance call replaces it.
         */
        private var user: User? = null

        fun newInstance(user: User?): MyAddressesFragment {
            this.user = user
            return MyAddressesFragment()
        }
    }

    private lateinit var viewModel: MyAddressesViewModel
    private lateinit var addAddressView: RelativeLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var toolbarStandard: RelativeLayout
    private lateinit var toolbarActions: RelativeLayout
    private lateinit var actionDeleteView: XTAppCompatImageView
    private lateinit var actionEditView: XTAppCompatImageView
    private lateinit var shimmer: ViewGroup
    /**
     * A fresh adapter is made on every setupRecyclerView call, so this reference changes after
     * each upload or delete.
     */
    internal var adapter: MyAddressesAdapter? = null
    /**
     * Set by handleLongClick and cleared by the edit and delete actions, which are the only
     * readers.
     */
    private var itemSelected: XTAddress? = null
    /**
     * When no listener is set, onClickItem ignores row taps and the dialog stays open.
     */
    private var onAddressSelected: OnAddressSelectedListener? = null

    fun setOnAddressSelectedListener(listener: OnAddressSelectedListener) {
        onAddressSelected = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The dialog is built with getTheme(), so it takes the full-screen style defined below.
        return object : Dialog(requireActivity(), theme) {
            override fun onBackPressed() {
                // While the actions toolbar is showing, back only leaves selection mode; the
                // dialog closes on a second press.
                if (isActionToolbarVisible()) {
                    showStandardToolbar()
                    adapter?.nullifyItemSelected()
                }
                else {
                    super.onBackPressed()
                }
            }
        }
    }

    /**
     * This runs after onViewCreated, so shimmer and the adapter already exist when the observer
     * first fires.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(MyAddressesViewModel::class.java)
        viewModel.init()
        // The observer is bound to this fragment's lifecycle, so it stops receiving lists once the
        // fragment is destroyed.
        viewModel.getItems().observe(this, {
            adapter?.addItems(it)
            shimmer.visibility = View.GONE
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.my_addresses_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        addAddressView = view.findViewById(R.id.my_addresses_container)
        recyclerView = view.findViewById(R.id.my_addresses_recyclerview)
        toolbarStandard = view.findViewById(R.id.my_addresses_standard_toolbar)
        toolbarActions = view.findViewById(R.id.my_addresses_toolbar_actions)
        actionDeleteView = view.findViewById(R.id.my_addresses_toolbar_delete)
        actionEditView = view.findViewById(R.id.my_addresses_toolbar_edit)
        shimmer = view.findViewById(R.id.shimmer)

        actionEditView.setOnClickListener(this)
        addAddressView.addRippleForeground()
        actionDeleteView.setOnClickListener(this)
        setupRecyclerView()
        addAddressView.setOnClickListener(this)

        view.findViewById<AppCompatTextView>(R.id.close_button).setOnClickListener(this)
        view.findViewById<XTAppCompatImageView>(R.id.my_addresses_standard_toolbar_info_button).setOnClickListener(this)
        view.findViewById<AppCompatImageView>(R.id.my_addresses_toolbar_button).setOnClickListener(this)
    }

    /**
     * Each call replaces the adapter, so the refreshed list that follows is added to an empty
     * adapter rather than appended to the old rows.
     */
    private fun setupRecyclerView() {
        adapter = MyAddressesAdapter(this)
        adapter?.setItemClickListener(this)

        @Suppress("DEPRECATION")
        recyclerView.layoutManager = LinearLayoutManagerFix(context)
        val divider = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        val drawable = ContextCompat.getDrawable(VelveTorApplication.getAppContext(), R.drawable.divider_1dp)
        // If the drawable can't be resolved, the divider keeps its default drawable.
        if (drawable != null) {
            divider.setDrawable(drawable)
        }
        // Repeated calls reuse the same RecyclerView, so this check stops a second divider from
        // stacking on the first.
        if (recyclerView.itemDecorationCount == 0) {
            recyclerView.addItemDecoration(divider)
        }
        recyclerView.adapter = adapter
    }

    override fun onClickItem(position: Int, item: XTAddress, view: View?) {
        // The listener is notified before dismiss(), so it receives the address while the dialog
        // is still attached.
        onAddressSelected?.let {
            it.onAddressSelected(item)
            dismiss()
        }
    }

    override fun onClickInnerViewItem(position: Int, item: XTAddress, view: View?) {
        TODO("Not yet implemented")
    }

    /**
     * Rebuilds the adapter before refreshing so the reloaded list replaces the current rows
     * instead of adding to them.
     */
    override fun onAddressUploaded() {
        setupRecyclerView()
        viewModel.refresh()
    }

    override fun onClick(v: View) {
        // For example, tapping close while the actions toolbar shows only cancels selection mode
        // and leaves the dialog open; only edit and delete get through.
        if (isActionToolbarVisible() && v.id != actionEditView.id && v.id != actionDeleteView.id) {
            showStandardToolbar()
            adapter?.nullifyItemSelected()
            return
        }

        when (v.id) {
            // The form opens with the long-pressed address, and the selection is cleared at once
            // because the form keeps its own reference.
            actionEditView.id -> {
                showFormAddressFragment(itemSelected)
                itemSelected = null
            }
            actionDeleteView.id -> {
                (Client.getInstance().lastActivityDisplayed as MainActivity).startLoading(lifecycle, BaseActivity.LoadingCaller.MY_ADDRESSES_DELETE)
                itemSelected?.let { address ->
                    Client.getInstance().deleteUserAddress(address.id, object : NetworkCallback<Boolean> {
                        override fun onSuccess(result: Boolean) {
                            (Client.getInstance().lastActivityDisplayed as MainActivity).stopLoading(lifecycle, BaseActivity.LoadingCaller.MY_ADDRESSES_DELETE)
                            // Same reload order as onAddressUploaded: new empty adapter first,
                            // then refresh.
                            setupRecyclerView()
                            viewModel.refresh()
                        }

                        override fun onFailure(err: NetworkError) {
                            (Client.getInstance().lastActivityDisplayed as MainActivity).stopLoading(lifecycle, BaseActivity.LoadingCaller.MY_ADDRESSES_DELETE)
                        }
                    })
                }
                // Safe to clear right away because the callback works on the captured address, not
                // on itemSelected.
                itemSelected = null
            }
            addAddressView.id -> {
                showFormAddressFragment()
            }
            R.id.close_button -> {
                dismiss()
            }
            R.id.my_addresses_standard_toolbar_info_button -> {
                val fragment = InfoFragment.newInstance(getString(R.string.your_addresses), getText(R.string.your_addresses_info_description), null, null)
                Utils().showInfo(fragment, this)
            }
        }
        // Every click that gets past the guard, including edit and delete, ends by leaving
        // selection mode.
        showStandardToolbar()
        adapter?.nullifyItemSelected()
    }

    /**
     * Returns early if a FormAddressFragment is already among the child fragments, so rapid taps
     * can't stack two forms.
     */
    private fun showFormAddressFragment(address: XTAddress? = null) {
        for (fragment in childFragmentManager.fragments) {
            if (fragment is FormAddressFragment)
                return
        }
        val fragment = FormAddressFragment.newInstance(address)
        fragment.setOnAddressUploadedCallback(this)
        fragment.show(childFragmentManager, "FormAddressFragment")
    }

    /**
     * Only the item is kept; the toolbar switch happens first, and the edit and delete buttons
     * later read itemSelected.
     */
    fun handleLongClick(position: Int, v: View?, item: XTAddress) {
        showActionsToolbar()
        itemSelected = item
    }

    private fun showActionsToolbar() {
        // The switch is posted to the UI thread, and nothing changes when the fragment has no
        // activity.
        activity?.runOnUiThread {
            toolbarStandard.visibility = View.GONE
            toolbarActions.visibility = View.VISIBLE
        }
    }

    fun showStandardToolbar() {
        // Returns early when the standard toolbar is already visible, so the frequent calls from
        // onClick post nothing.
        if (toolbarStandard.visibility == View.VISIBLE) return
        activity?.runOnUiThread {
            toolbarActions.visibility = View.GONE
            toolbarStandard.visibility = View.VISIBLE
        }
    }

    /**
     * This visibility is the single source of selection mode for both the back handler and
     * onClick.
     */
    fun isActionToolbarVisible(): Boolean = toolbarActions.visibility == View.VISIBLE

    override fun getTheme(): Int {
        return R.style.FullScreenDialog
    }
}
