/*
 * Finds the views of a settings row once and exposes each under several field names, all referring
 * to the same view object. The aliases are copied from the first field after its lookup, so
 * reassigning one field later does not change its aliases.
 */
package app.settings;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.moddroid.Crunchyroll.R;

/** Settings row (cell_setting); each view under every name the settings adapters use. */
public class SettingsViewHolder extends RecyclerView.ViewHolder {

    public ImageView icon;
    /**
     * Same ImageView as icon.
     */
    public ImageView iconView;
    // Child of the row's RelativeLayout.
    public TextView title;
    public TextView titleView;
    // Right-hand value of the row.
    public TextView summary;
    /**
     * subtitle, value and valueView all refer to summary's TextView.
     */
    public TextView subtitle;
    public TextView value;
    public TextView valueView;
    // Second line (storage usage).
    public TextView detail;
    /**
     * detailView and valueText both refer to detail, not to summary.
     */
    public TextView detailView;
    public TextView valueText;
    // Storage/info button.
    public View infoButton;
    public View storageButton;
    /**
     * storageButton, pathButton and actionView all refer to infoButton.
     */
    public View pathButton;
    public View actionView;
    public View donateButton;
    public Spinner spinner;
    public CompoundButton switchButton;
    /**
     * switchView and toggle refer to the same view as switchButton.
     */
    public CompoundButton switchView;
    public CompoundButton toggle;
    // Orientation choice: btnLandscape, btnPortrait, btnBoth.
    public RadioGroup segmentControl;
    /**
     * Same RadioGroup as segmentControl.
     */
    public RadioGroup orientationGroup;

    public SettingsViewHolder(Activity a, View v) {
        super(v);
        // findViewById returns null for any id missing from the inflated layout, and the aliases
        // then hold null too.
        icon = v.findViewById(R.id.iconView);
        iconView = icon;
        title = v.findViewById(R.id.titleView);
        titleView = title;
        summary = v.findViewById(R.id.summary);
        subtitle = summary;
        value = summary;
        valueView = summary;
        detail = v.findViewById(R.id.detail);
        detailView = detail;
        valueText = detail;
        infoButton = v.findViewById(R.id.infoButton);
        storageButton = infoButton;
        pathButton = infoButton;
        actionView = infoButton;
        donateButton = v.findViewById(R.id.donateButton);
        spinner = v.findViewById(R.id.spinner);
        switchButton = v.findViewById(R.id.switchButton);
        switchView = switchButton;
        toggle = switchButton;
        segmentControl = v.findViewById(R.id.segmentControl);
        orientationGroup = segmentControl;
    }
}
