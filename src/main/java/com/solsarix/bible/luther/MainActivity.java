/*
 * Shows the start screen: a list with one row per class name in R.array.activity_000_classes,
 * labelled with that activity's manifest label, and a tap on a row starts that activity.
 */
package com.solsarix.bible.luther;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The start: lists the app's screens (R.array.activity_000_classes) by title and opens one. */
public class MainActivity extends AppCompatActivity {
	/**
	 * A row's position in the list equals its index in this array, which the click handler relies
	 * on to pick the class.
	 */
	private String[] classes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.classes = getResources().getStringArray(R.array.activity_000_classes);
		String[] titles = new String[this.classes.length];
		for (int i = 0; i < this.classes.length; i++) {
			try {
				titles[i] = getPackageManager().getActivityInfo(new ComponentName(this, this.classes[i]), 0).loadLabel(getPackageManager()).toString();
			} catch (PackageManager.NameNotFoundException e) {
				// An activity that the package manager does not know shows its class name as its
				// title instead of a label.
				titles[i] = this.classes[i];
			}
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startActivity(new Intent().setClassName(MainActivity.this, MainActivity.this.classes[position]));
			}
		});
		setContentView(list);
	}
}
