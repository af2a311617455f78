/*
 * Shows a fixed list of five subscription features as table rows, plus a back button that returns
 * through the host activity. onCreateView clears the table, then inflates one row per feature from
 * a shared row layout, labels it from a localization key and appends it, so rows appear in the
 * order written.
 */
package app.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TableLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.resources.ids.LayoutIds
import app.resources.ids.ViewIds
import com.tortetor.ui.BottomNavigationActivity
import com.tortetor.utils.LocalizedText

class SubscriptionFeaturesFragment : Fragment() {

  private var rootView: View? = null
  private var featureTable: TableLayout? = null

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    // Inflate the layout for this fragment
    rootView = inflater.inflate(LayoutIds.fragmentSubscriptionFeatures, container, false)
    featureTable = rootView?.findViewById(ViewIds.featureTable)
    val back = rootView?.findViewById<View>(ViewIds.backButton)
    back?.setOnClickListener({ view -> onNavigateBackClick(this,view) })
    // Removes any rows declared in the layout, so only the five added below remain.
    featureTable?.removeAllViews()

    // Rows are inflated without a parent and are not attached. The table's addView then attaches
    // each one.
    val feature1Row = layoutInflater.inflate(LayoutIds.featureRow, null, false)
    (feature1Row.findViewById<View>(ViewIds.featureLabel) as TextView).setText(LocalizedText.localize("ShareYourEvidenceOnline"))
    featureTable?.addView(feature1Row)
    val feature2Row = layoutInflater.inflate(LayoutIds.featureRow, null, false)
    (feature2Row.findViewById<View>(ViewIds.featureLabel) as TextView).setText(LocalizedText.localize("MeetOtherInvestigators"))
    featureTable?.addView(feature2Row)
    val feature3Row = layoutInflater.inflate(LayoutIds.featureRow, null, false)
    (feature3Row.findViewById<View>(ViewIds.featureLabel) as TextView).setText(LocalizedText.localize("FindHauntedLocations"))
    featureTable?.addView(feature3Row)
    val feature4Row = layoutInflater.inflate(LayoutIds.featureRow, null, false)
    (feature4Row.findViewById<View>(ViewIds.featureLabel) as TextView).setText(LocalizedText.localize("BundledSubscriptions"))
    featureTable?.addView(feature4Row)
    val feature5Row = layoutInflater.inflate(LayoutIds.featureRow, null, false)
    (feature5Row.findViewById<View>(ViewIds.featureLabel) as TextView).setText(LocalizedText.localize("SpecialEventsAndPromotions"))
    featureTable?.addView(feature5Row)
    return rootView
  }

  /**
   * Goes back through the host's navigateBack. The host must be a BottomNavigationActivity, and
   * the fragment must be attached.
   */
  private fun onNavigateBackClick(f: SubscriptionFeaturesFragment, view: View?) {
    (f.requireActivity() as BottomNavigationActivity).navigateBack()
  }
}
