/*
 * Fills the five view fields of GetDataForEmergencyAlertActivity from its layout when
 * ButterKnife.bind(this) runs, and clears them again in unbind. Each lookup goes through
 * findRequiredView, which fails with the quoted field description when the id is missing from the
 * layout. castView then converts the found View to the type the field declares.
 */
package com.drarovo.ice;

import androidx.appcompat.widget.AppCompatSpinner;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;

import butterknife.ButterKnife;

public class GetDataForEmergencyAlertActivity$$ViewBinder<T extends GetDataForEmergencyAlertActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // mProgressBar is declared as a plain View, so no cast is needed.
    target.mProgressBar = finder.findRequiredView(source, R.id.progress_bar, "field 'mProgressBar'");
    target.mScrollView = finder.castView(finder.<View>findRequiredView(source, R.id.sv, "field 'mScrollView'"), R.id.sv, "field 'mScrollView'");
    target.mCountry = finder.castView(finder.<View>findRequiredView(source, R.id.spinner_country_codes_for_alert, "field 'mCountry'"), R.id.spinner_country_codes_for_alert, "field 'mCountry'");
    target.mNumber = finder.castView(finder.<View>findRequiredView(source, R.id.edit_phone_number_for_alert, "field 'mNumber'"), R.id.edit_phone_number_for_alert, "field 'mNumber'");
    target.mSubmit = finder.castView(finder.<View>findRequiredView(source, R.id.submit_account_data_button_for_alert, "field 'mSubmit'"), R.id.submit_account_data_button_for_alert, "field 'mSubmit'");
  }

  /**
   * Nulling the fields drops the references to the views; after this the activity must not touch
   * them.
   */
  @Override public void unbind(T target) {
    target.mProgressBar = null;
    target.mScrollView = null;
    target.mCountry = null;
    target.mNumber = null;
    target.mSubmit = null;
  }
}
