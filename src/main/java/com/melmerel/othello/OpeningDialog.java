package com.melmerel.othello;

import android.app.AlertDialog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import game.reversi.KeyValue;
import logging.AppLog;

/**
 * Lists the openings shipped in assets/openings.txt ("name, moves" per line) and hands the one
 * picked to the listener; "none" hands on an empty opening.
 */
public class OpeningDialog {

	public interface Listener {
		void onOpeningSelected(KeyValue keyValue);
	}

	public static final String OPENINGS_FILE = "openings.txt";

	public final MainActivity activity;
	public final Listener listener;

	public OpeningDialog(MainActivity activity, Listener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	public void show() {
		final List<KeyValue> openings = new ArrayList<KeyValue>();
		openings.add(new KeyValue(activity.getString(R.string.opening_none), ""));
		try (InputStream in = activity.getAssets().open(OPENINGS_FILE)) {
			KeyValue.loadEntries(in);
			openings.addAll(KeyValue.getEntries());
		} catch (IOException e) {
			AppLog.error(e, "Unable to read " + OPENINGS_FILE);
		}
		CharSequence[] names = new CharSequence[openings.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = openings.get(i).getKey() + "  " + openings.get(i).getValue();
		}
		new AlertDialog.Builder(activity)
			.setTitle(R.string.custom_opening)
			.setItems(names, (dialogInterface, which) -> listener.onOpeningSelected(openings.get(which)))
			.setOnCancelListener(dialogInterface -> listener.onOpeningSelected(openings.get(0)))
			.show();
	}
}
