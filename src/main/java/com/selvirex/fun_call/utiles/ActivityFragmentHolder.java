/*
 * Hosts one fragment chosen at runtime. onCreate inflates the layout, binds the title view, reads
 * the "fragment_title" and "fragment" extras, sets the title and creates the fragment from its
 * class name by reflection. showFragment adds a new fragment, using the activity's extras as its
 * arguments; if the fragment is already added, it hides every attached fragment and shows this
 * one. Activity results are passed on to every attached fragment.
 */
package com.selvirex.fun_call.utiles;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.selvirex.fun_call.R;

public class ActivityFragmentHolder extends AppCompatActivity{

	private TextView titleView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_holder_fragment);
		// bindViews must run before setupFragment, because setupFragment writes to titleView.
		bindViews();
		setupFragment();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	protected void showFragment(Fragment fragment) {
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		if (fragment.isAdded()) {
			// already added: hide the others and show this one
			for (Fragment added : getSupportFragmentManager().getFragments()) {
				fragmentTransaction.hide(added);
			}
			fragmentTransaction.show(fragment);
		} else {
			// The extras that named the fragment also become its arguments.
			fragment.setArguments(getIntent().getExtras());
			// The fragment's class name is used as its tag.
			fragmentTransaction.add(R.id.fl_event_container, fragment,fragment.getClass().getName());
		}
		fragmentTransaction.commit();
	}

	private void setupFragment() {
		String fragmentTitle = getIntent().getStringExtra("fragment_title");
		titleView.setText(fragmentTitle);
		try {
			// The class needs an accessible no-argument constructor; if the class is not found or
			// cannot be created, the stack trace is printed and no fragment is shown.
			showFragment((Fragment) Class.forName(getIntent().getStringExtra("fragment")).newInstance());
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	private void bindViews() {
		titleView = (TextView) findViewById(R.id.tv_title);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		for (Fragment fragment : getSupportFragmentManager().getFragments()) {
			// Null entries in the fragment list are skipped.
			if (fragment != null) { fragment.onActivityResult(requestCode, resultCode, data); }
		}
	}
}
