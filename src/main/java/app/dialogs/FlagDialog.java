package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.melmerel.othello.MainActivity;
import com.melmerel.othello.R;

import logging.AppLog;

import flags.CountryFlag;
import flags.FlagImages;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/*
 * Show the dialog that lets the user select the country flag. 
 */
public abstract class FlagDialog
{
//-----------------------------------------------------------------------------------------------------------
//	Common constants

    public static final String[] COUNTRY_CODES = {"US", "JP", "TW", "ES", "BR", "GB", "CZ", "RU",
            "FR", "HU", "TH", "DE", "PL", "HK", "IT", "NO", "NL", "TR", "KR", "CN", "MX", "SG", "ID",
            "AU", "SE", "PT", "CA", "CH", "VE", "AT", "LT", "RO", "GR", "MY", "IL", "UA", "IE", "DK",
    };

//-----------------------------------------------------------------------------------------------------------
// 	Internals

    public static Dialog flagDialog;
    /**
     * Shared by every flag dialog. It holds the pick until OK saves it; null means nothing is
     * picked.
     */
    public static CountryFlag selectedFlag = null;

//-----------------------------------------------------------------------------------------------------------
    /**
     * Populate the list of fixed-size images of the country flags to be displayed in GUI.
     * 
     * @param showAll true to include full flag set.
     */
    public static void populateFlags(View v, boolean showAll)
    {
        final Context ctx = v.getContext();
        final int flagSize = v.getResources().getDimensionPixelSize(R.dimen.country_flag_size);
        final TableLayout flagLayout = v.findViewById(R.id.table_flag_layout);

        // This runs again each time the show-all box is toggled, so the old rows must go first or
        // every flag would appear twice.
        flagLayout.removeAllViews();
        final List<CountryFlag> flags = loadFlags(showAll);
        final int margin = ctx.getResources().getDimensionPixelSize(R.dimen.general_small_margin);
        final int colCount = (flags.size() + 4) / 5;
        for(int i = 0; i < colCount; i++)	// Rows of five flags each.
        {
            final ViewGroup tr = new TableRow(ctx);
            flagLayout.addView(tr);

            for(int j = 0; j < 5; j++)
            {
                // Flags fill the table row by row, five per row. The break leaves the last row
                // short when the count is not a multiple of five.
                final int index = i * 5 + j;

                if(index >= flags.size())
                    break;

                final CountryFlag cf = flags.get(index);
                final ImageView iv = new ImageView(ctx);

                iv.setBackgroundResource(R.drawable.custom_button_flag);
                iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                iv.setImageDrawable(new BitmapDrawable(ctx.getResources(), FlagImages.getInstance().getBitmap(cf.getCode())));
                // The flag object is the tag, so selectFlag can find this button again with
                // findViewWithTag.
                iv.setTag(cf);
                // This passes the dialog root, not the clicked image, so the lookup for the
                // previously selected button searches the whole table.
                iv.setOnClickListener(ciew -> selectFlag(v, (CountryFlag) ciew.getTag()));
                iv.setPadding(margin, margin, margin, margin);

                // Padding takes one margin on each side, so the cell grows by twice the margin. A
                // 48 px flag with a 4 px margin gets a 56 px square.
                final TableRow.LayoutParams lp = new TableRow.LayoutParams(flagSize + (margin * 2), flagSize + (margin * 2));
                lp.setMargins(margin, margin, margin, margin);
                tr.addView(iv, lp);
            }
        }
    }
//-----------------------------------------------------------------------------------------------------------
    /**
     * Load the list of selectable flags.
     *
     * @param showAll True to load all the flags, false for the common ones with the local country first.
     *
     * @return the list of selectable flags.
     */
    public static List<CountryFlag> loadFlags(boolean showAll)
    {
        if(showAll)
        {
            // This sorts in place the same list that getFlags returns, so the full set is shown in
            // CountryFlag's natural order.
            CountryFlag.loadAll(FlagImages.getInstance());
            Collections.sort(CountryFlag.getFlags());
        }
        else
        {
            // The list is copied into a LinkedList because the fixed-size list from Arrays.asList
            // cannot take remove or add.
            final List<String> countryCodes = new LinkedList<>(Arrays.asList(COUNTRY_CODES));
            final String localCountry = Locale.getDefault().getCountry();

            // Removing before inserting keeps the local country from appearing twice. It goes
            // first even when it is not among the common codes.
            if(countryCodes.contains(localCountry))
                countryCodes.remove(localCountry);
            countryCodes.add(0, localCountry);
            AppLog.debug("added " + localCountry);
            CountryFlag.loadCodes(FlagImages.getInstance(), countryCodes);
        }

        return CountryFlag.getFlags();

    }
//-----------------------------------------------------------------------------------------------------------
    /**
     * Select the flag.
     * 
     * @param countryFlag Flag of the country to select.
     */
    public static void selectFlag(View v, CountryFlag countryFlag)
    {
        // Only one button is disabled at a time, and the disabled one marks the current choice.
        final View prevFlagBtn = v.findViewWithTag(selectedFlag);
        if(prevFlagBtn != null)
            prevFlagBtn.setEnabled(true);		// Enable the previous flag.

        selectedFlag = countryFlag;

        final View selectedFlagBtn = v.findViewWithTag(countryFlag);
        if (selectedFlagBtn != null)
            selectedFlagBtn.setEnabled(false);	// Disable the new flag.

        // When the choice is null, the label keeps its previous text.
        if(selectedFlag != null)
        {
            final TextView tv = v.findViewById(R.id.flag_selected_text);
            tv.setText(selectedFlag.getName());
        }
    }
//-----------------------------------------------------------------------------------------------------------
    /**
     * Show the dialog that lets the user select the country flag.
     * 
     * @param a Calling activity.
     */
    public static void showFlagDialog(MainActivity a, boolean defaultShowAll)
    {
        // Only one flag dialog exists at a time, so an open one is closed and replaced.
        if(flagDialog != null)
        {
            flagDialog.dismiss();
            flagDialog = null;
        }
        final View v = a.getLayoutInflater().inflate(R.layout.flag_dlg, null);	// A view of all componets of the dialog.
        
// Set the 'show all' toggle button.
        final CheckBox cb = v.findViewById(R.id.flag_show_all_checkbox);
        cb.setChecked(defaultShowAll);
        cb.setOnCheckedChangeListener((compoundButton, b) -> 
        {
            populateFlags(v, b);
		    // After a rebuild, the choice resets to the profile's country, which drops any pick
		    // not yet saved with OK.
		    selectFlag(v, CountryFlag.findByCode(a.getUserProfile().getCountry()));
		});

// Populate the flags, and select the default one to be the one used for the user.
		populateFlags(v, defaultShowAll);
		selectFlag(v, CountryFlag.findByCode(a.getUserProfile().getCountry()));

// Set the OK button click handler.
		final Button okBtn = v.findViewById(R.id.flag_ok_button);
		okBtn.setOnClickListener(disregard -> 
        {
            if(selectedFlag != null)	// Save the selected country.
                a.getUserProfile().setCountry(selectedFlag.getCode());
            flagDialog.dismiss();
            flagDialog = null;
            // The name dialog opens next, after the country has been saved.
            NameDialog.showNameDialog(a);

        });

// Build the dialog
        final AlertDialog.Builder builder = new AlertDialog.Builder(a);
        builder.setView(v);
        flagDialog = builder.create();
        flagDialog.setCanceledOnTouchOutside(false);
        // This must come before show, because window features cannot be requested once the content
        // is shown.
        flagDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        flagDialog.show();
    }
}
