/*
 * Runs one-time guided tours. showTutorials lays a dimmed spotlight over the activity, highlights
 * each given view in turn with its HTML text placed above or below it, and marks the tutorial as
 * seen in private shared preferences so it is skipped next time. The status field blocks a second
 * tour while one is loading or visible. Tapping the overlay advances the tour. resetTutorials
 * clears the whole preference file, so every tutorial shows again.
 */
package com.nordabex.velvetor.tutorial

import android.app.Activity
import android.content.Context
import android.os.Build
import android.text.Html
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.TextView

import com.takusemba.spotlight.OnSpotlightListener
import com.takusemba.spotlight.OnTargetListener
import com.takusemba.spotlight.Spotlight
import com.takusemba.spotlight.Target
import com.takusemba.spotlight.shape.RoundedRectangle
import com.nordabex.velvetor.R
import com.nordabex.velvetor.application.VelveTorApplication

@Suppress("unused")
object Coach {
    private val coachingLayout = R.layout.layout_target
    /**
     * Evaluated when the object is first accessed.
     */
    private val sharedPref = VelveTorApplication.getAppContext().getSharedPreferences(COACH_SHARED_PREFERENCE_KEY, Context.MODE_PRIVATE)
    private val interpolation = DecelerateInterpolator(1.0F)
    /**
     * Changed only in showTutorials: LOADING while targets are built, SHOW once the spotlight
     * starts, and HIDE again when the spotlight ends.
     */
    var status: TutorialStatus = TutorialStatus.HIDE
        private set

    enum class TutorialStatus {
        SHOW,
        HIDE,
        LOADING
    }

    enum class TextPosition {
        ABOVE, BELOW
    }

    fun isTutorialAlreadyShown(tutorial: Tutorial): Boolean {
        // An unseen tutorial has no entry, so the default false is returned.
        return sharedPref.getBoolean(tutorial.key, false)
    }

    private fun setTutorialAlreadyShown(tutorialKey: String) {
        val sharedEditor = sharedPref.edit()
        sharedEditor.putBoolean(tutorialKey, true)
        // apply writes to disk in the background but updates the in-memory value at once, so the
        // next isTutorialAlreadyShown call already sees true.
        sharedEditor.apply()
    }

    fun resetTutorials() {
        sharedPref.edit().clear().apply()
    }

    fun showTutorials(activity: Activity,
                      tutorial: Tutorial,
                      steps: List<Triple<View, TextPosition, String>>,
                      onNext: (() -> Unit)? = null,
                      onClose: (() -> Unit)? = null) {
        if (isTutorialAlreadyShown(tutorial)) return
        if (status == TutorialStatus.SHOW) return
        if (status == TutorialStatus.LOADING) return
        // Set before any building starts, so another call arriving before the UI-thread block runs
        // is rejected.
        status = TutorialStatus.LOADING
        val root = FrameLayout(activity)
        val targets = mutableListOf<Target>()
        // Inflating with a non-null root attaches the layout and returns root itself, so view and
        // root are the same overlay, shared by every target.
        val view = activity.layoutInflater.inflate(coachingLayout, root)
        val customText = view.findViewById<TextView>(R.id.custom_text)
        // Hidden until the first target starts, then faded in after a 200 ms delay.
        view.alpha = 0F
        steps.forEach { triple ->
            val target = triple.first
            targets += Target.Builder()
                    .setAnchor(target)
                    .setShape(RoundedRectangle(target.height.toFloat(), target.width.toFloat(), 30F))
                    .setOverlay(view)
                    .setOnTargetListener(object : OnTargetListener {
                        override fun onStarted() {
                            showTextStep(customText, triple)
                            view.postDelayed({
                                view.animate().alpha(1F).setInterpolator(interpolation).start()
                            }, 200L)
                        }

                        override fun onEnded() {
                            // Fires each time a target ends, the last one included.
                            onNext?.let { it() }
                        }
                    })
                    .build()
        }
        activity.runOnUiThread {
            val spotlight = Spotlight.Builder(activity)
                    .setTargets(targets)
                    .setBackgroundColorRes(R.color.CoachingBackground)
                    .setDuration(200L)
                    .setAnimation(interpolation)
                    .setOnSpotlightListener(object : OnSpotlightListener {
                        override fun onStarted() {

                        }

                        override fun onEnded() {
                            status = TutorialStatus.HIDE
                            onClose?.let { it() }
                        }
                    })
                    .build()
            spotlight.start()
            // The tutorial is marked seen as soon as it starts, so closing it early still counts
            // as shown.
            setTutorialAlreadyShown(tutorial.key)
            status = TutorialStatus.SHOW
            // Places the first step's text right away, in addition to the update from its own
            // target's onStarted.
            showTextStep(customText, steps.first())
            root.setOnClickListener {
                spotlight.next()
            }
        }
    }

    /**
     * Posts to the text view so it runs after pending layout, renders the HTML, and sets y from
     * the target's on-screen top. For a target at top 400 and height 100, BELOW gives y 500; ABOVE
     * with a text height of 60 gives 340.
     */
    private fun showTextStep(textView: TextView, step: Triple<View, TextPosition, String>) {
        textView.post {
            textView.text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Html.fromHtml(step.third, Html.FROM_HTML_MODE_COMPACT)
            } else {
                @Suppress("DEPRECATION")
                Html.fromHtml(step.third)
            }
            val targetView = step.first
            val position = step.second
            val location = IntArray(2)
            targetView.getLocationOnScreen(location)
            when (position) {
                TextPosition.ABOVE -> {
                    // The text height is only known after the new text has been laid out
                    textView.post {
                        textView.y = location[1].toFloat() - textView.height
                    }
                }
                TextPosition.BELOW -> {
                    textView.y = location[1] + targetView.height.toFloat()
                }
            }
        }
    }
}
