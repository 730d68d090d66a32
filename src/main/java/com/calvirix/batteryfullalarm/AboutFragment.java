/*
 * Builds the about screen. onCreateView inflates the layout, then three helpers look up views in
 * that root. One turns the developer line into a tappable HTML link. The other two make the
 * feedback label an underlined "Click here" that opens an email app chooser. The helpers must run
 * after inflation and before the view is returned.
 */
package com.calvirix.batteryfullalarm;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class AboutFragment extends Fragment {
	
	private void setupFeedbackLink(View rootView) {
		TextView reportBugTextView = (TextView) rootView.findViewById(
				R.id.tv_report_bug_suggest_feature_clickable);
		
		reportBugTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_SENDTO with a mailto URI asks for apps that handle that scheme, and the
				// chooser lets the user pick one on each tap.
				Intent feedbackIntent = new Intent(Intent.ACTION_SENDTO);
				Uri uriText = Uri.fromParts("mailto",
						"support@mail.example", null);
				feedbackIntent.setData(uriText);
				startActivity(Intent.createChooser(feedbackIntent,
						"Send email..."));
				
			}
		});
	}
	
	private void setupFeedbackText(View rootView) {
		TextView reportBugTextView = (TextView) rootView.findViewById(
				R.id.tv_report_bug_suggest_feature_clickable);
		
		reportBugTextView.setText("Click here");
		// OR-ing the underline flag into the current paint flags keeps any flags already set.
		reportBugTextView.setPaintFlags(
				reportBugTextView.getPaintFlags() |
				Paint.UNDERLINE_TEXT_FLAG);
	}
	
	private void setupDeveloperLink(View rootView) {
		TextView developedBy = (TextView) rootView
				.findViewById(R.id.tv_developed_by);
		
		developedBy.setClickable(true);
		// LinkMovementMethod passes taps to the anchor in the HTML text; without it the link is
		// drawn but does nothing.
		developedBy.setMovementMethod(LinkMovementMethod.getInstance());
		
		String text = "Developed by: <a href='market://search?q=pub:SampleStudio'>SampleStudio</a>";
		
		developedBy.setText(Html.fromHtml(text));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(
				R.layout.fragment_about, container, false);
		
		setupDeveloperLink(rootView);
		
		setupFeedbackText(rootView);
		setupFeedbackLink(rootView);
		
        return rootView;
	}
}
