package com.nordabex.velvetor.jess

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.velvetor.jess.json.JSON
import com.velvetor.jess.json.JSONInterface
import com.velvetor.jess.jsonPointer.AbsoluteJSONPointer
import com.velvetor.jess.schema.SchemaInterface
import com.velvetor.jessui.JessUiFragment
import com.velvetor.jessui.builder.utilities.UISchema
import com.velvetor.jessui.renderer.DefaultRenderer
import com.nordabex.velvetor.R
import com.nordabex.velvetor.application.VelveTorApplication
import com.nordabex.velvetor.network.Client
import com.nordabex.velvetor.ui.MainActivity
import com.nordabex.velvetor.ui.sell.SellActivity

/**
 * Fragment, used to efficiently display a [SchemaInterface] through a [JessUiFragment].
 *
 * Instances of this class *must only* be created through a call to [newInstance], see method for parameter details.
 */
class JessFragmentKotlin : Fragment() {

    /**
     * Arguments live in the companion, not in a Bundle, so every instance shares them and the
     * latest newInstance call applies to all. newInstance must run before onViewCreated: schema is
     * lateinit and throws if read first.
     */
    companion object Instance {
        var instance: JSONInterface? = null
        private lateinit var schema: SchemaInterface
        private var i18n: String? = null
        private var currentAdType: Int = 0
        private var category: Long = 0

        /**
         * Creates a new instance of [JessFragmentKotlin]
         * @param schema The schema to display
         * @param i18n The locale for the schema
         * @param currentAdType The type of the classified
         * @param category The category id of the classified
         * @param instance All initial fields values
         */
        fun newInstance(
            schema: SchemaInterface,
            i18n: String?,
            currentAdType: Int,
            category: Long,
            instance: JSONInterface?
        ): JessFragmentKotlin {
            this.schema = schema
            this.i18n = i18n
            this.currentAdType = currentAdType
            this.category = category
            // A null instance is turned into an empty JSON object in initJess, so every field
            // starts unfilled.
            this.instance = instance
            return JessFragmentKotlin()
        }
    }

    /**
     * dismissListener is read when the callback fires, so it may be set after initJess. If
     * navigation returns null, the dismiss is dropped and no listener is called.
     */
    private var jessDismissListener: (instance: JSONInterface) -> Unit = {
        val jsoni = it.navigate(AbsoluteJSONPointer())
        if (jsoni != null) {
            dismissListener?.fetchInstanceOnDismiss(jsoni)
        }
    }

    /**
     * Listener that is called whenever the users taps the dismiss button
     * @see JessUiFragment.setDismissListener
     */
    var dismissListener: OnDismissListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed so onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Clearing the menu hides the host activity's items while this fragment is shown.
        menu.clear()
    }

    /**
     * lifecycleActivity can be null here, so the last displayed activity is used as the context
     * for loading. The direction depends only on enter; transit and nextAnim are ignored.
     */
    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation {
        return AnimationUtils.loadAnimation(
            this.activity ?: Client.getInstance().lastActivityDisplayed,
            if (enter) {
                R.anim.slide_up
            } else {
                R.anim.slide_down
            }
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.jess_fragment_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // jess_fragment_layout must declare a JessUiFragment with id jess_ui; otherwise the view
        // cannot be set up.
        val jessUiFragment = childFragmentManager.findFragmentById(R.id.jess_ui) as? JessUiFragment
            ?: throw Exception("jess ui fragment not found")
        val defaultRenderer = DefaultRenderer()
        val addButton = view.findViewById<MovableFloatingActionButton>(R.id.jess_add_button)

        // The host must be MainActivity or SellActivity; any other host, or none, fails the cast.
        when (val activity = activity) {
            is MainActivity -> activity.toolbarHandler.setTitle(getString(R.string.attributes))
            else -> (activity as SellActivity).setCustomToolbarTitle(getString(R.string.attributes))
        }
        // All renderer settings must be in place before initJess passes the renderer to setSchema.
        defaultRenderer.controlContainer = CustomControlContainer::class
        defaultRenderer.groupsContainer = CustomGroupsContainer::class
        // Only these three control kinds are replaced here.
        defaultRenderer.controlsMap = mapOf(
            UISchema.Controls.Selector to CustomSelector::class,
            UISchema.Controls.Text to CustomText::class,
            UISchema.Controls.Checkbox to CustomCheckbox::class
        )
        defaultRenderer.dialogAdapterRes = DefaultRenderer.CustomDialogAdapterRes(
            R.layout.drop_down_text_selector_jess_layout,
            R.layout.drop_down_text_selector_jess_layout
        )

        initJess(schema, jessUiFragment, defaultRenderer, addButton)
    }

    private fun initJess(
        schema: SchemaInterface,
        jessUiFragment: JessUiFragment,
        defaultRenderer: DefaultRenderer,
        addButton: MovableFloatingActionButton
    ) {
        jessUiFragment.customAddButton = addButton
        jessUiFragment.setNavigationListener {
            // An empty navigation title falls back to the generic attributes title.
            val title = if (it.isNotEmpty()) it else VelveTorApplication.getAppContext().resources.getString(R.string.attributes)
            when (val activity = activity) {
                is SellActivity -> activity.setCustomToolbarTitle(title)
                else -> (activity as MainActivity).toolbarHandler.setTitle(title)
            }
        }

        jessUiFragment.backgroundColor = ContextCompat.getColor(requireContext(), R.color.velvetorDividerColor)
        jessUiFragment.customShimmer = CustomShimmer::class
        jessUiFragment.setSchema(schema, i18n, instance ?: JSON(mapOf()), defaultRenderer)
        // The dismiss callback is registered after the schema and initial instance are set.
        jessUiFragment.dismissListener = jessDismissListener
    }


    /**
     * Interface definition of a callback to be invoked whenever the user want to dismiss the [JessFragmentKotlin]
     */
    interface OnDismissListener {
        /** Invoked when user wants to dismiss the fragment. When it happens this callback will provide the current
         * value of the jess instance if user wants to post an ad.
         * It is worth noting that the jess instance covers all fields. Filled and unfilled.
         * @param instance The jess instance to dismiss.
         */
        fun fetchInstanceOnDismiss(instance: JSONInterface)
    }
}
