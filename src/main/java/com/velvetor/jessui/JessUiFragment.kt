/*
 * Hosts a schema-driven form as a stack of child ContainerFragments: a MainFragment at the root
 * and a SecondaryFragment for each nested level opened from a control. Renderer events reach
 * onChangeInterface, which asks the Builder to rebuild a scope or build a nested level. The
 * Builder answers through onBuildUISchema or onFailBuildingUISchema, which hide the shimmer,
 * display the result on the main thread, hide the loader and run the onChangeApplied listeners.
 * Back presses go through triggerPopBackStack, which refuses to leave a level while its controls
 * show errors, and defers that check until a running rebuild finishes. setSchema may run before or
 * after onCreateView; whichever runs second starts the first root build.
 */
package com.velvetor.jessui

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle

import com.velvetor.jess.json.JSON
import com.velvetor.jess.json.JSONInterface
import com.velvetor.jess.schema.SchemaInterface
import com.velvetor.jessui.builder.Builder
import com.velvetor.jessui.builder.BuilderDelegateInterface
import com.velvetor.jessui.builder.utilities.BuilderError
import com.velvetor.jessui.builder.utilities.UISchema
import com.velvetor.jessui.renderer.ContainerFragment
import com.velvetor.jessui.renderer.DefaultRenderer
import com.velvetor.jessui.renderer.MainFragment
import com.velvetor.jessui.renderer.RendererDelegateInterface
import com.velvetor.jessui.renderer.RendererEventData
import com.velvetor.jessui.renderer.RendererEventType
import com.velvetor.jessui.renderer.RendererInterface
import com.velvetor.jessui.renderer.SecondaryFragment
import com.velvetor.jessui.renderer.controls.ControlContainer
import com.velvetor.jessui.renderer.controls.ControlInterface
import com.velvetor.jessui.renderer.controls.EditTextControl
import com.velvetor.jessui.renderer.controls.PushControl
import com.velvetor.jessui.utils.OnNavigationBarBackPressListener

import java.util.ConcurrentModificationException

import kotlin.reflect.KClass
import kotlin.reflect.full.primaryConstructor

import org.json.JSONObject

class JessUiFragment : Fragment(), RendererDelegateInterface, BuilderDelegateInterface {

    /**
     * Null until setSchema runs while a context is attached. Every build call uses ?., so events
     * that arrive before then start no build.
     */
    private var builder: Builder? = null
    /**
     * Assigned in onCreateView and read by push, so no push may happen before the view is created.
     */
    private lateinit var onNavigationBarBackPressListener: OnNavigationBarBackPressListener
    /**
     * True while a back press waits for a rebuild to finish. While it is set, further back presses
     * return at once. popAtChildFragmentManager clears it, and so does the
     * unchanged-field-in-error refusal.
     */
    private var isOnPopBackStackExec = false

    /**
     * Custom button to be clicked when performing the addition of an item in the form.
     * Default value: null
     * Whether its value is null, the button contained in the layout will be used
     */
    var customAddButton: View? = null

    /**
     * Custom view to be showed while the form is loading its structure
     * The view MUST implement a constructor whose first parameter is of Context type
     */
    var customShimmer: KClass<out ViewGroup>? = null

    /**
     * Background color of the form
     * Default value: white
     */
    var backgroundColor: Int? = null

    /**
     * Renderer used in this fragment
     * Default value: DefaultRenderer
     * May be useful if developer want to use externaly renderers
     */
    var renderer: RendererInterface = DefaultRenderer()

    /**
     * Receives the builder's instance when back is pressed on the root level.
     */
    var dismissListener: ((JSONInterface) -> Unit)? = null

    /**
     * Called before each Update rebuild. Only setUpdateEventListener sets it.
     */
    private var onRequestChangeListener: (() -> Unit)? = null
    /**
     * Run after every display or failed build. It holds caller listeners and the one-shot
     * back-press checks, which remove themselves by identity.
     */
    private val onChangeApplied: MutableList<() -> Unit> = mutableListOf()

    private var instance: JSONInterface = JSON()
        set(value) {
            field = value
        }
    /**
     * The root level, pushed once in onCreateView. setSchema assigns its rootScope.
     */
    private val mainFragment = MainFragment()
    private var rootScope: String? = null

    /**
     * setUpdateEventListener turns this off for good. After that, setLoaderVisibility does
     * nothing.
     */
    private var isDefaultLoaderActive = true

    private var navigationListener: ((String) -> Unit)? = null

    /**
     * On the root level it hands the back press to the activity and reports the instance. On a
     * nested level it pops that level and its control-stack entry, then reports the label of the
     * level that is exposed.
     */
    private fun popAtChildFragmentManager(childFragmentManager: FragmentManager, onBackPressedCallback: OnBackPressedCallback) {
        isOnPopBackStackExec = false
        if (childFragmentManager.fragments.last() is MainFragment) {
            // Disabled first so that activity.onBackPressed dispatches past this callback and does
            // not call it again.
            onBackPressedCallback.isEnabled = false
            activity?.onBackPressed()
            builder?.let { builder ->
                builder.instance?.let {
                    dismissListener?.invoke(it)
                }
            }
        } else {
            // Keeps pushControlStack in step with the fragment stack: the Push branch of
            // onChangeInterface adds one entry per nested level opened.
            renderer.pushControlStack.removeLast()

            val controlContainer = childFragmentManager.fragments.last()
            // The level being left gives its rootScope to the builder before it is popped.
            builder?.let { builder ->
                builder.removeEmptyInstance((controlContainer as ContainerFragment).rootScope)
            }
            childFragmentManager.popBackStack()

            // popBackStack is asynchronous, so the label is read on the next back stack change,
            // when fragments.last() is the level now on top.
            setOnFirstBackStackChangedListener(childFragmentManager) {
                childFragmentManager.fragments.last().let {
                    if (it is ContainerFragment) {
                        val label = it.label
                        navigationListener?.invoke(label)
                    }
                }
            }
        }
    }

    /**
     * Registers the back callback and pushes the root level. When that transaction lands, it shows
     * the shimmer, reports the root label and builds the root scope if a builder already exists.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.jessui_parent_fragment_layout, container, false)

        // Add listeners
        onNavigationBarBackPressListener = OnNavigationBarBackPressListener { backPressedCallback ->
            triggerPopBackStack(backPressedCallback)
        }

        // Tied to viewLifecycleOwner, so the callback is removed when the view is destroyed.
        activity?.onBackPressedDispatcher?.addCallback(viewLifecycleOwner, onNavigationBarBackPressListener)

        // The child stack is still empty here, so push leaves the callback's enabled state as it
        // is.
        push(mainFragment, onBackStackChangedListener = {
            enableShimmer(mainFragment)

            navigationListener?.invoke(mainFragment.label)

            builder?.let {
                // Covers setSchema called before the root level is attached. Once it is attached,
                // setSchema builds by itself.
                it.build(scope = rootScope ?: "")
            }
        })

        return view
    }
    // Public methods
    /**
     * Starts building the form from scratch using the available schema
     * @param schema: The schema associated to the form being built
     * @param i18nFile: The file containing localization data for every string in the form; null means no translations
     * @param instance: The instance data associated to the form
     * @param renderer: A new renderer to manage the way the form is presented, if NULL is passed the current renderer is kept
     */
    fun setSchema(schema: SchemaInterface, i18nFile: String?, instance: JSONInterface = JSON(emptyMap()), renderer: RendererInterface? = DefaultRenderer()) {
        // The file content must be JSON object text; JSONObject throws JSONException otherwise.
        val i18nObject = i18nFile?.let { JSONObject(it) }

        // The default argument installs a fresh DefaultRenderer on each call. Passing null keeps
        // the current renderer without setting its delegate or view again.
        if (renderer != null) {
            this.renderer = renderer
            this.renderer.delegate = this
            this.renderer.setView(this)
        }

        // No context means no builder, so calling this before the fragment is attached builds
        // nothing.
        builder = this.context?.let {
            Builder(schema, instance, it, i18nObject)
        }
        builder?.delegate = this

        this.instance = instance

        // Set rootScope
        rootScope = if (schema.internalPointer.stringValue != null) {
            // A null or empty pointer gives the base URL alone. Otherwise base form.json with
            // pointer /definitions/a gives form.json#/definitions/a.
            if (schema.internalPointer.stringValue!!.isEmpty()) {
                schema.baseUrl.toString()
            } else {
                "${schema.baseUrl}#${schema.internalPointer.stringValue}"
            }
        } else {
            schema.baseUrl.toString()
        }
        mainFragment.rootScope = rootScope ?: ""

        // The child stack is empty until the root push executes; in that case onCreateView's
        // listener does the build.
        if (childFragmentManager.fragments.isNotEmpty()) {
            builder?.build(scope = rootScope ?: "")
        }
    }

    /**
     * The form container of the top level. It throws IllegalStateException if the top fragment is
     * not a ContainerFragment or lacks main_linear_layout. last() throws NoSuchElementException on
     * an empty stack.
     */
    val mainLinearLayout: LinearLayout
        get() {
            if (childFragmentManager.fragments.last() !is ContainerFragment) {
                throw IllegalStateException("Fragment stack error")
            }
            childFragmentManager.fragments.last().let {
                (it as ContainerFragment).rootView?.findViewById<LinearLayout>(R.id.main_linear_layout)?.let {
                    return it
                }
            }
            throw IllegalStateException("Fragment stack error")
        }

    /**
     * The change is run on the UI thread. Without an activity it is posted to the main looper
     * instead.
     */
    fun setFloatingButtonVisibility(visibility: Int) {
        val addButton = customAddButton ?: getPlusImageButton()
        val displayButton = Runnable { addButton.visibility = visibility }

        if (customAddButton != null) {
            activity?.runOnUiThread(displayButton) ?: run {
                Handler(Looper.getMainLooper()).post(displayButton)
            }
            return
        }

        activity?.runOnUiThread(displayButton) ?: run {
            Handler(Looper.getMainLooper()).post(displayButton)
        }
    }

    /**
     * The top level's root view must be a RelativeLayout, or this throws.
     */
    private fun getPlusImageButton(): ImageButton {
        val fragment = childFragmentManager.fragments.last()
        val view = (fragment as? ContainerFragment)?.rootView as? RelativeLayout
            ?: throw IllegalStateException("Fragment stack error")
        return view.findViewById(R.id.floating_button)
    }

    /**
     * Without a custom button, only the top level's layout button gets the listener. Levels pushed
     * later keep their own buttons unset.
     */
    fun setAddItemsClickListener(listener: View.OnClickListener) {
        customAddButton?.let {
            it.setOnClickListener(listener)
        } ?: run {
            getPlusImageButton().setOnClickListener(listener)
        }
    }

    /**
     * The flag is set before buildAndSubmit starts.
     */
    fun triggerSubmit() {
        renderer.submitFlag = true
        builder?.buildAndSubmit { it, instance ->
        }
    }

    /**
     * Leaves a level only when its section has no controls in error. If a focused text field may
     * still commit a value, or the loader shows a build in progress, the check is registered in
     * onChangeApplied and runs after that build.
     */
    @Synchronized private fun triggerPopBackStack(onBackPressedCallback: OnBackPressedCallback) {
        if (isOnPopBackStackExec) {
            return
        }
        val childFragmentManager = this.childFragmentManager

        // With no child fragments there is nothing to pop.
        if (childFragmentManager.fragments.size < 1) {
            return
        }

        val fragment = childFragmentManager.fragments.last()
        (fragment as? ContainerFragment)?.rootScope?.let {
            // The section of the top level is the view tagged with its rootScope. If it is
            // missing, or the lookup throws NullPointerException, the back press has no effect.
            val layout = try {
                mainLinearLayout.findViewWithTag<View>(it) as LinearLayout?
            } catch (exception: NullPointerException) {
                null
            } ?: return

            // lateinit lets the lambda refer to itself, so it can remove itself from
            // onChangeApplied by identity.
            lateinit var onDisplayChanged: () -> Unit
            onDisplayChanged = {
                val viewsWithError: List<View> = getViewsWithErrorFromMainLayout(it)
                onChangeApplied.removeAll { element -> element ===  onDisplayChanged }

                if (viewsWithError.isEmpty()) {
                    popAtChildFragmentManager(childFragmentManager, onBackPressedCallback)
                } else {
                    Toast.makeText(context, R.string.resolve_errors, Toast.LENGTH_LONG).show()
                }
            }

            // Only a focused EditTextControl inside a ControlContainer gets this handling.
            layout.focusedChild?.let { focusedChild ->

                (focusedChild as? ControlContainer)?.control?.let {
                    if (it is EditTextControl) {
                        isOnPopBackStackExec = true
                        // Registered before focus is cleared, so a rebuild started by the focus
                        // change runs the check when invokeChangeApplied fires.
                        onChangeApplied.add(onDisplayChanged)

                        // A field in error whose text still equals its initial value has nothing
                        // new to commit. The press is refused at once and the pending state is
                        // undone.
                        if ((focusedChild as ControlContainer).isInError && it.initialValue == it.text.toString()) {
                            isOnPopBackStackExec = false
                            onChangeApplied.removeAll { element -> element ===  onDisplayChanged }
                            Toast.makeText(context, R.string.resolve_errors, Toast.LENGTH_LONG).show()
                            return
                        }

                        focusedChild.clearFocus()
                    }
                }
            }

            // Requires the view to exist. A visible loader means a build is running, so the check
            // waits for its end.
            val loader = view!!.findViewById<RelativeLayout>(R.id.loader)
            if (loader.visibility == View.VISIBLE) {
                isOnPopBackStackExec = true
                onChangeApplied.add(onDisplayChanged)
                return
            }

            // Nothing is pending, so the check runs now.
            val viewsWithError: List<View> = getViewsWithErrorFromMainLayout(it)

            // Drops a registration made in the EditText branch, so the next build does not run the
            // check again.
            onChangeApplied.removeAll { element -> element ===  onDisplayChanged }
            if (viewsWithError.isEmpty()) {
                popAtChildFragmentManager(childFragmentManager, onBackPressedCallback)
            } else {
                Toast.makeText(context, R.string.resolve_errors, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Checks only the direct children of the section tagged scope; deeper views are not inspected.
     * The section is looked up again for every index.
     */
    private fun getViewsWithErrorFromMainLayout(scope: String): List<View> {
        val filteredList = mutableListOf<View>()

        for (i in 0 until mainLinearLayout.findViewWithTag<ViewGroup>(scope).childCount) {
            val controlContainer = mainLinearLayout.findViewWithTag<ViewGroup>(scope).getChildAt(i)
            (controlContainer as? ControlContainer)?.let {
                if (it.isInError) {
                    filteredList.add(it)
                }
            }
        }

        return filteredList
    }

    /**
     * Adds the fragment into parent_fragment with a back stack entry named after its class. Once
     * the back stack changes, it sets the background, swaps in the custom shimmer if there is one,
     * and only then calls the caller's listener.
     */
    internal fun push(fragment: Fragment, onBackStackChangedListener: FragmentManager.OnBackStackChangedListener?) {
        val childFragmentManager = this.childFragmentManager
        val commit = childFragmentManager.beginTransaction()

        // The back callback is enabled only when a level already sits below the new one, so the
        // root push leaves it alone.
        if (childFragmentManager.fragments.size > 0) {
            onNavigationBarBackPressListener.isEnabled = true
        }

        commit.add(R.id.parent_fragment, fragment)
        commit.addToBackStack(fragment::class.simpleName)

        setOnFirstBackStackChangedListener(childFragmentManager) {
            val fragmentRootView = (fragment as? ContainerFragment)?.rootView
            backgroundColor?.let {
                // backgroundColor wins; otherwise white is used when a context exists.
                fragmentRootView?.setBackgroundColor(it)
            } ?: context?.let { context ->
                fragmentRootView?.setBackgroundColor(ContextCompat.getColor(context, android.R.color.white))
            }

            if (fragment is ContainerFragment) {
                if (customShimmer != null) {
                    replaceShimmerView(fragment)
                }
            }

            onBackStackChangedListener?.onBackStackChanged()
        }
        // commit is asynchronous, so the listener registered above fires when the transaction
        // executes.
        commit.commit()
    }

    /**
     * Built by reflection: the first parameter of the primary constructor receives the context.
     * callBy supplies no other arguments, so any other parameters must have defaults. Classes
     * without a primary constructor are skipped.
     */
    private fun replaceShimmerView(fragment: ContainerFragment) {
        if (context == null) {
            return
        }

        val fragmentRootView = fragment.rootView
        fragmentRootView?.findViewById<LinearLayout>(R.id.shimmer)?.let { shimmer ->
            (fragmentRootView as? ViewGroup)?.let { parentView ->
                customShimmer?.let { customShimmer ->
                    customShimmer.primaryConstructor?.let { constructor ->
                        val valuesMap = mapOf(constructor.parameters[0] to context)
                        val constructedView = constructor.callBy(valuesMap)

                        // Remove the shimmer placeholder and replace it with a custom one
                        val shimmerViewIndex = parentView.indexOfChild(shimmer)
                        // Removing and adding at the same index keeps the placeholder's position
                        // among its siblings.
                        parentView.removeViewAt(shimmerViewIndex)
                        parentView.addView(constructedView, shimmerViewIndex)
                    }
                }
            }
        }
    }

    /**
     * Works only while the default loader is active, and requires the view to exist. When the
     * renderer has an add button, the button is hidden for any loader state other than GONE and
     * shown when the loader becomes GONE.
     */
    private fun setLoaderVisibility(visibility: Int) {
        if (isDefaultLoaderActive && (view!!.findViewById<RelativeLayout>(R.id.loader) != null)){
            view!!.findViewById<RelativeLayout>(R.id.loader)?.let {
                it.visibility = visibility
                if (renderer.hasAddButton) {
                    if (visibility != View.GONE) {
                        setFloatingButtonVisibility(View.GONE)
                    } else {
                        setFloatingButtonVisibility(View.VISIBLE)
                    }
                }
            }
        }
    }

    fun setNavigationListener(listener: (String) -> Unit) {
        this.navigationListener = listener
    }

    /**
     * Each call appends another onChangeApplied listener but replaces onRequestChangeListener.
     */
    fun setUpdateEventListener(onRequestChangeListener: () -> Unit, onChangeApplied: () -> Unit) {
        isDefaultLoaderActive = false
        this.onRequestChangeListener = onRequestChangeListener
        this.onChangeApplied.add(onChangeApplied)
    }

    /**
     * Does nothing when no activity is attached.
     */
    private fun enableShimmer(fragment: ContainerFragment) {
        activity?.runOnUiThread {
            fragment.rootView?.findViewById<LinearLayout>(R.id.shimmer)?.let {
                it.visibility = View.VISIBLE
            }
        }
    }

    private fun disableShimmer(fragment: ContainerFragment) {
        activity?.runOnUiThread {
            fragment.rootView?.findViewById<LinearLayout>(R.id.shimmer)?.let {
                it.visibility = View.GONE
            }
        }
    }

    /**
     * Null when the top fragment is not a ContainerFragment; an empty stack makes last() throw.
     */
    fun getLastFragment(): ContainerFragment? {
        return childFragmentManager.fragments.last() as? ContainerFragment
    }
    // Current fragment methods
    override fun onChangeInterface(renderer: RendererInterface, control: ControlInterface, events: Array<RendererEventData>, type: RendererEventType) {
        // Event types other than the four handled here are ignored.
        when(type) {
            RendererEventType.Push -> {
                println(this.javaClass.simpleName + " EVENT " + type)
                val eventData = events.first()

                // Check if there is another rendering layer to push.
                try {
                    // Added before the build. popAtChildFragmentManager removes it when this level
                    // is left.
                    renderer.pushControlStack.add(control)
                    // Only the first event's scope and instance path open the new level, but every
                    // event's scope is built once it is pushed.
                    builder?.buildNestedLevel(scope = eventData.scope, instancePath = eventData.instancePath, cb = { errors ->
                        val secondaryFragment = SecondaryFragment()
                        getLastFragment()?.push(secondaryFragment, callback = {
                            // Update the label and notify the navigation listener
                            val label = control.uiSchema?.obj?.get(UISchema.Keys.Label.key)?.string ?: ""
                            secondaryFragment.label = label
                            navigationListener?.invoke(label)
                            secondaryFragment.rootScope = eventData.scope

                            enableShimmer(secondaryFragment)
                            if (renderer is DefaultRenderer) {
                                // The cache is cleared only for DefaultRenderer, before the new
                                // level's first build.
                                renderer.clearCache()
                            }
                            events.forEach {
                                builder?.build(scope = it.scope)
                            }
                        })
                    })
                } catch (e: BuilderError) {
                    // A BuilderError thrown by buildNestedLevel is only printed.
                    println(e.localizedMessage)
                }
            }
            RendererEventType.Update -> {
                println(this.javaClass.simpleName + " EVENT " + type)

                // Rebuilds the top level's scope with these events, after notifying the caller and
                // showing the loader.
                getLastFragment()?.let {
                    it.rootScope?.let {
                        onRequestChangeListener?.invoke()
                        setLoaderVisibility(View.VISIBLE)
                        builder?.build(scope = it, events = events)
                    }
                }
            }
            RendererEventType.Add -> {
                println(this.javaClass.simpleName + " EVENT " + type)
                val eventData = events.first()

                // Trace: stack [A], Add on B gives [A, B]. If the build reports true and B is a
                // PushControl, the entry is removed, giving [A]. The Push event then adds it back
                // as [A, B] and opens the new level.
                renderer.pushControlStack.add(control)
                // Check if there is another rendering layer to push.
                try {
                    setLoaderVisibility(View.VISIBLE)
                    builder?.buildNestedLevel(scope = eventData.scope, instancePath = eventData.instancePath, cb = { result ->
                        if (result && control is PushControl) {
                            val pushEventData = RendererEventData(scope = eventData.scope, instancePath = eventData.instancePath)
                            renderer.pushControlStack.removeLast()
                            renderer.triggerEvent(eventType = RendererEventType.Push, eventData = pushEventData, control = control)
                        }
                    })
                } catch (e: BuilderError) {
                    println(e.localizedMessage)
                }
            }
            RendererEventType.Remove -> {
                println(this.javaClass.simpleName + " EVENT " + type)
                // Same as Update, except onRequestChangeListener is not called.
                getLastFragment()?.let {
                    it.rootScope?.let {
                        setLoaderVisibility(View.VISIBLE)
                        builder?.build(scope = it, events = events)
                    }
                }
            }
            else -> {}
        }
    }

    // Builder delegate methods
    override fun onBuildUISchema(builder: Builder, uiSchema: JSONInterface, instance: JSONInterface, instanceScopes: Map<String, String>, validationErrors: Map<String, Array<String>>) {
        // Results that arrive while the fragment is not RESUMED are neither displayed nor followed
        // by loader changes or onChangeApplied.
        println("onBuildingUISchema " + this.lifecycle.currentState)
        println("instance " + instance.stringify())
        if (this.lifecycle.currentState == Lifecycle.State.RESUMED) {
            // The top fragment must be a ContainerFragment, or the cast throws.
            disableShimmer(childFragmentManager.fragments.last() as ContainerFragment)
            Handler(Looper.getMainLooper()).post {
                this.renderer.display(uiSchema, instance = instance, validationErrors = validationErrors) {
                    // The loader is hidden before the listeners run, and only after the renderer
                    // finishes displaying.
                    setLoaderVisibility(View.GONE)

                    // Change callback for renderer events
                    invokeChangeApplied()
                }
            }
        }
    }

    /**
     * A failed build gets the same cleanup without a display, so a pending back-press check still
     * runs.
     */
    override fun onFailBuildingUISchema(builder: Builder, error: BuilderError) {
        println("onFailBuildingUISchema ---  error " + error.type + " at " + error.scope)
        if (this.lifecycle.currentState == Lifecycle.State.RESUMED) {
            disableShimmer(childFragmentManager.fragments.last() as ContainerFragment)
            Handler(Looper.getMainLooper()).post {
                setLoaderVisibility(View.GONE)
                invokeChangeApplied()
            }
        }
    }

    override fun onSubmit(builder: Builder, instance: JSONInterface) {
        TODO("Not yet implemented")
    }

    /**
     * Listeners may remove themselves from onChangeApplied while it is being iterated (see
     * onDisplayChanged). The loop runs over a copy, so every listener registered at the start of
     * the pass is called.
     */
    private fun invokeChangeApplied() {
        try {
            for (listener in onChangeApplied.toList()) {
                listener()
            }
        } catch (e: ConcurrentModificationException) {}
    }

    companion object {
        // Registers a listener that removes itself after the first back stack change
        private fun setOnFirstBackStackChangedListener(fragmentManager: FragmentManager, listener: () -> Unit) {
            val backStackListener = object : FragmentManager.OnBackStackChangedListener {
                override fun onBackStackChanged() {
                    // Removed before the listener runs, so back stack changes the listener causes
                    // do not call it again.
                    fragmentManager.removeOnBackStackChangedListener(this)
                    listener()
                }
            }
            // It fires on the next change of any kind, not only the transaction it was registered
            // for.
            fragmentManager.addOnBackStackChangedListener(backStackListener)
        }
    }
}
