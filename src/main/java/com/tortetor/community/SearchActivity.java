/*
 * Shows the search layout in a FragmentActivity and has no other logic of its own.
 */
package com.tortetor.community;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.resources.ids.LayoutIds;

public class SearchActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.search);
	}
}
