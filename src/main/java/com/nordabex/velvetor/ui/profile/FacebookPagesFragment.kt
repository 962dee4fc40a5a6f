/*
 * Shows a full-screen dialog listing the user's Facebook pages below their profile name and
 * picture. onViewCreated binds the views and builds the list with its adapter, swipe refresh and
 * divider. It then observes two view models: each paged list of pages ends any refresh and goes to
 * the adapter, and the profile data fills the name and picture. Tapping a page reports it through
 * the listener from setPageSelectListener and then closes the dialog. If the first load produces
 * no rows, the list switches to its empty view.
 */
package com.nordabex.velvetor.ui.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.paging.PagedList
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.elyeproj.loaderviewlibrary.LoaderImageView
import com.elyeproj.loaderviewlibrary.LoaderTextView
import com.nordabex.velvetor.R
import com.nordabex.velvetor.application.VelveTorApplication
import com.nordabex.velvetor.lib.LinearLayoutManagerFix
import com.nordabex.velvetor.model.FacebookMe
import com.nordabex.velvetor.model.FacebookPage
import com.nordabex.velvetor.model.viewmodel.FacebookMeViewModel
import com.nordabex.velvetor.model.viewmodel.FacebookPagesViewModel
import com.nordabex.velvetor.network.Client
import com.nordabex.velvetor.ui.VelvetorLoadingRecyclerView
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapterCallback
import com.nordabex.velvetor.ui.base.FinishedLoadingCallback

class FacebookPagesFragment: DialogFragment(), BaseRecyclerAdapterCallback<FacebookPage>, FinishedLoadingCallback {
    private lateinit var recyclerView: VelvetorLoadingRecyclerView
    /**
     * The adapter is created in setupRecyclerView, and the observer reaches it through a safe
     * call.
     */
    private var adapter: FacebookPagesAdapter? = null
    private lateinit var viewModel: FacebookPagesViewModel
    private lateinit var meViewModel: FacebookMeViewModel

    private lateinit var profileName: LoaderTextView
    private lateinit var profileImage: LoaderImageView

    companion object Instance {
        fun newInstance(): FacebookPagesFragment = FacebookPagesFragment()
    }

    /**
     * This listener is optional, and when it is unset a tap only closes the dialog.
     */
    private var pageSelectedListener: PageSelectedListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.facebook_pages_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        profileName = view.findViewById(R.id.facebook_pages_profile_name)
        profileImage = view.findViewById(R.id.facebook_pages_profile_image)
        // Both loaders show their placeholder animation until the profile observer fills them.
        profileName.resetLoader()
        profileImage.resetLoader()

        view.findViewById<View>(R.id.close_button).setOnClickListener {
            dismiss()
        }

        recyclerView = view.findViewById(R.id.facebook_pages_profile_recyclerview)
        setupRecyclerView()

        viewModel = ViewModelProviders.of(this).get(FacebookPagesViewModel::class.java)
        viewModel.init(this)
        // Each new paged list stops the refresh spinner, restores full list opacity and is handed
        // to the adapter.
        viewModel.getItems().observe(this, Observer<PagedList<FacebookPage>> { result ->
            if (recyclerView.isRefreshing) {
                recyclerView.setRefreshing(false)
            }
            recyclerView.listView.alpha = 1f

            adapter?.addItems(result)
        })

        meViewModel = ViewModelProviders.of(this).get(FacebookMeViewModel::class.java)
        // The refresh is started before observing, and the LiveData still delivers its latest
        // value once the observer is active.
        meViewModel.refresh()

        meViewModel.getFacebookMe().observe(this, Observer<FacebookMe> { me ->
            profileName.text = me.name
            val client = Client.getInstance()
            client.getImage(me.picture, profileImage, 2)
        })
    }

    private fun setupRecyclerView() {
        adapter = FacebookPagesAdapter(this)
        adapter!!.setItemClickListener(this)
        // A swipe first switches back from any empty view to the result list and then reloads the
        // pages.
        recyclerView.setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener { //Call swipe refresh
            recyclerView.showResultList()
            viewModel.refresh()
        })

        recyclerView.setLayoutManager(LinearLayoutManagerFix(context))
        val divider = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        // The divider drawable comes from the application context, and the default divider stays
        // in place if the resource cannot be resolved.
        val drawable = ContextCompat.getDrawable(VelveTorApplication.getAppContext(), R.drawable.divider_1dp)
        if (drawable != null) {
            divider.setDrawable(drawable)
        }
        recyclerView.addItemDecoration(divider)
        recyclerView.setAdapter(adapter)
    }

    /**
     * The page is reported before the dialog is dismissed, so the listener receives it while the
     * fragment is still attached.
     */
    override fun onClickItem(position: Int, item: FacebookPage, view: View?) {
        pageSelectedListener?.onPageSelected(item)
        dismiss()
    }

    /**
     * Clicks on views inside a row are ignored.
     */
    override fun onClickInnerViewItem(position: Int, item: FacebookPage?, view: View?) {
    }

    override fun onFinishedLoading() {
    }

    /**
     * The empty view is shown only when the adapter has no rows, so pages already loaded stay
     * visible.
     */
    override fun onFinishedLoadingWithoutResult() {
        if (recyclerView.adapter.itemCount == 0) {
            recyclerView.showEmptyView()
            recyclerView.enableNoResult(null, null)
        }
    }

    override fun onFinishLoadingWithError() {
    }

    fun setPageSelectListener(pageSelectedListener: PageSelectedListener) {
        this.pageSelectedListener = pageSelectedListener
    }

    /**
     * The dialog uses the full-screen style instead of the default dialog theme.
     */
    override fun getTheme(): Int = R.style.FullScreenDialog

    interface PageSelectedListener {
        fun onPageSelected(page: FacebookPage);
    }
}
