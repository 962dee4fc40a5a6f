/*
 * Groups helpers that other code calls on an instance, with no state kept between calls. One part
 * enables one of three deep-link filter components to match the activity in front. Another picks
 * the fragment manager, if any, that should host an info dialog. Another reports whether system
 * animations are off. The last folds text to lowercase without accents, first by Unicode
 * decomposition and then by a fixed table for letters that decomposition leaves whole.
 */
package com.nordabex.velvetor.utils

import android.app.Activity
import android.content.ComponentName
import android.content.pm.PackageManager
import android.provider.Settings
import android.util.Log
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.nordabex.velvetor.application.VelveTorApplication
import com.nordabex.velvetor.big_player.ui.GdoActivity
import com.nordabex.velvetor.ui.InfoFragment
import com.nordabex.velvetor.ui.MainActivity
import com.nordabex.velvetor.ui.ViewPagerFragment
import com.nordabex.velvetor.ui.sell.SellActivity
import java.text.Normalizer
import java.util.ArrayList
import java.util.Locale

class Utils {


    /**
     * Exactly one of the three filter components ends up enabled, the one paired with the
     * activity's type, and the other two are disabled, so only the current screen's filter stays
     * active.
     */
    fun handleIntentFilters(activity: Activity) {
        val pm = activity.packageManager
        val main = ComponentName(activity, activity.packageName + ".filter_dlink_main")
        val sell = ComponentName(activity, activity.packageName + ".filter_dlink_sell")
        val gdo = ComponentName(activity, activity.packageName + ".filter_dlink_gdo")
        val otherComponents = ArrayList<ComponentName>()
        // Any other activity type throws IllegalStateException before any component setting is
        // changed.
        when (activity) {
            is MainActivity -> {
                enableComponent(main, pm)
                otherComponents.add(sell)
                otherComponents.add(gdo)
                disableComponents(otherComponents, pm)
            }
            is SellActivity -> {
                enableComponent(sell, pm)
                otherComponents.add(main)
                otherComponents.add(gdo)
                disableComponents(otherComponents, pm)
            }
            is GdoActivity -> {
                enableComponent(gdo, pm)
                otherComponents.add(main)
                otherComponents.add(sell)
                disableComponents(otherComponents, pm)
            }
            else -> throw IllegalStateException()
        }
    }

    private fun disableComponents(components: ArrayList<ComponentName>, pm: PackageManager) {
        for (name in components) {
            pm.setComponentEnabledSetting(
                name,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP
            )
        }
    }

    private fun enableComponent(component: ComponentName, pm: PackageManager) {
        pm.setComponentEnabledSetting(
            component,
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP
        )
    }

    /**
     * A DialogFragment caller always hosts the dialog itself. Otherwise the dialog is shown only
     * if a fragment manager is resolved below. When the caller is not the visible child of its
     * parent, nothing is shown and no error is raised.
     */
    fun showInfo(dialog: InfoFragment, caller: Fragment) {
        if (caller is DialogFragment) {
            dialog.show(caller.childFragmentManager, dialog::class.java.simpleName)
        } else {
            val parent = caller.parentFragment
            // Without a parent the caller hosts the dialog; with a parent, only when the caller is its visible child
            val manager = if (parent == null) {
                caller.childFragmentManager
            } else {
                // The candidate visible fragment is the parent's most recently added child, except
                // under a ViewPagerFragment, where the candidate comes from the pager's own
                // fragment manager.
                parent.childFragmentManager.fragments.last().let {
                    if (parent is ViewPagerFragment) {
                        // When the pager's manager holds more than one fragment, its last one is
                        // the candidate; with exactly one, the pager's currentlySelectedTab is
                        // used.
                        if (parent.parentFragmentManager.fragments.size != 1) {
                            parent.parentFragmentManager.fragments.last()
                        } else {
                            parent.currentlySelectedTab()
                        }
                    } else {
                        it
                    }
                }?.takeIf {
                    it == caller
                }?.let {
                    parent.childFragmentManager
                }
            }
            // A null manager means the caller was not the chosen fragment, so the dialog is
            // skipped.
            manager?.let {
                dialog.show(it, dialog::class.java.simpleName)
            }
        }
    }

    /**
     * Reads the global animator duration scale, and a value of 0, as when animations are turned
     * off, gives true. If the setting is missing, the error is logged and true is returned, so
     * callers treat an unknown state as animations disabled.
     */
    fun hasDisabledAnimations(): Boolean {
        return try {
            Settings.Global.getFloat(
                VelveTorApplication.getAppContext().contentResolver,
                     Settings.Global.ANIMATOR_DURATION_SCALE
                ) <= 0.0f
        } catch (e: Settings.SettingNotFoundException) {
            Log.e("ERROR!", "Settings.Global.ANIMATOR_DURATION_SCALE not found!")
            e.printStackTrace()
            true
        }

    }

    //USING UNICODE CHARACTERS
    fun normalizeString(inputString: String) : String{

        val diacriticsPattern = "\\p{InCombiningDiacriticalMarks}+".toPattern()
        // Below three statement remove all diacritics marks and puts it in lowercase:
        val normalizedString = Normalizer.normalize(inputString, Normalizer.Form.NFKD)
                .lowercase(Locale.getDefault()).run {

            diacriticsPattern.matcher(this).replaceAll("")

        }

        // Use Map to normalize the other special characters that are not captured in the first step:

        val normalizeMap: MutableMap<Char, Char> = getNormMap()
        val unicodeSb = StringBuilder(normalizedString)
        var unicodeIndex = 0
        // Each replacement swaps one character for one, so builder indexes stay aligned with the
        // source, and the index advances on both branches. For example, "łodz" has only 'ł'
        // replaced, giving "lodz".
        for (char in normalizedString) {
            normalizeMap[char]?.let {
                unicodeSb.setCharAt(unicodeIndex++, it)
            } ?: unicodeIndex++
            //if mapping is found then replace else (null means not found)
        }
        return unicodeSb.toString()
    }

    /**
     * Builds a fresh map on each call, so every normalizeString call rebuilds it. It covers
     * letters such as 'ł' and 'ø' that NFKD leaves whole.
     */
    private fun getNormMap(): MutableMap<Char, Char> {
        val normalizeMap: MutableMap<Char, Char> = mutableMapOf()
        normalizeMap['À'] = 'A'
        normalizeMap['Á'] = 'A'
        normalizeMap['Â'] = 'A'
        normalizeMap['Ã'] = 'A'
        normalizeMap['Ä'] = 'A'
        normalizeMap['È'] = 'E'
        normalizeMap['É'] = 'E'
        normalizeMap['Ê'] = 'E'
        normalizeMap['Ë'] = 'E'
        normalizeMap['Í'] = 'I'
        normalizeMap['Ì'] = 'I'
        normalizeMap['Î'] = 'I'
        normalizeMap['Ï'] = 'I'
        normalizeMap['Ù'] = 'U'
        normalizeMap['Ú'] = 'U'
        normalizeMap['Û'] = 'U'
        normalizeMap['Ü'] = 'U'
        normalizeMap['Ò'] = 'O'
        normalizeMap['Ó'] = 'O'
        normalizeMap['Ô'] = 'O'
        normalizeMap['Õ'] = 'O'
        normalizeMap['Ö'] = 'O'
        normalizeMap['Ñ'] = 'N'
        normalizeMap['Ç'] = 'C'
        normalizeMap['ª'] = 'A'
        normalizeMap['º'] = 'O'
        normalizeMap['§'] = 'S'
        normalizeMap['³'] = '3'
        normalizeMap['²'] = '2'
        normalizeMap['¹'] = '1'
        normalizeMap['à'] = 'a'
        normalizeMap['á'] = 'a'
        normalizeMap['â'] = 'a'
        normalizeMap['ã'] = 'a'
        normalizeMap['ä'] = 'a'
        normalizeMap['è'] = 'e'
        normalizeMap['é'] = 'e'
        normalizeMap['ê'] = 'e'
        normalizeMap['ë'] = 'e'
        normalizeMap['í'] = 'i'
        normalizeMap['ì'] = 'i'
        normalizeMap['î'] = 'i'
        normalizeMap['ï'] = 'i'
        normalizeMap['ù'] = 'u'
        normalizeMap['ú'] = 'u'
        normalizeMap['û'] = 'u'
        normalizeMap['ü'] = 'u'
        normalizeMap['ò'] = 'o'
        normalizeMap['ó'] = 'o'
        normalizeMap['ô'] = 'o'
        normalizeMap['õ'] = 'o'
        normalizeMap['ö'] = 'o'
        normalizeMap['ñ'] = 'n'
        normalizeMap['ç'] = 'c'
        normalizeMap['Ł'] = 'l'
        normalizeMap['ł'] = 'l'
        normalizeMap['Ø'] = 'o'
        normalizeMap['ø'] = 'o'
        return normalizeMap
    }
}
