/*
 * Lets the user post a tweet about the show passed in the "show" intent extra. onCreate builds a
 * "watching" phrase from the show's type and pre-fills the edit box with the default message and
 * link. Post sends the text through TwitterUtils2.sendTweet and closes the screen on success.
 * onDestroy clears the show held by TwitterUtils2.
 */
package com.symerex.client.tv;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.symerex.client.tv.twitter.TwitterUtils2;
import com.symerex.client.tv.ui.views.ButtonCustom;
import com.symerex.common.backend.DataServerCommunication;
import com.symerex.common.bo.BoChannel;
import com.symerex.common.bo.BoProgram;
import com.symerex.common.bo.BoShowBase;
import com.symerex.common.bo.BoVODShow;
import com.symerex.common.utils.Statics;
import com.symerex.common.utils.StrUtil;

import java.util.Calendar;

public class TwitterActivity extends Activity {
    
    private BoShowBase show;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	
	setContentView(R.layout.twitter);
	
	show = (BoShowBase) getIntent().getSerializableExtra("show");
	
	String watching = show.name;

	// The phrase falls back to the plain show name when the show is neither a movie, a series
	// episode nor a channel with a program currently on.
	if (show instanceof BoVODShow) {
	    if (((BoVODShow) show).isMovie()) {
		watching = String.format("the movie %s", show.name); 
	    } else if (!StrUtil.isNullOrEmpty(((BoVODShow) show).series_id)) {
		BoVODShow[] dataVOD = DataServerCommunication.getInstance().getVODShows(this, 
			MainActivity.getInstance().profileHandler,
			new String[]{((BoVODShow) show).series_id});
			if (dataVOD!=null && dataVOD.length>0) {
				watching = String.format("%s", dataVOD[0].name);
			}
	    }
	} else if (show instanceof BoChannel) {
	    if (((BoChannel) show).xRelatedprograms != null && ((BoChannel) show).xRelatedprograms.length > 0) {
		// Current time in seconds, to match the program start_time and end_time. With a program
		// from 1000 to 2000 and now at 1500, the text becomes "<program> on <channel>". The bounds
		// are strict, so a program starting exactly now does not match. The first matching program
		// wins.
		long now_time = Calendar.getInstance().getTimeInMillis() / 1000;
		for (BoProgram program : ((BoChannel) show).xRelatedprograms) {
		    if (program.end_time > now_time && program.start_time < now_time) {
			watching = String.format("%s on %s", program.name, show.name);
			break;
		    }
		}
	    }
	}
	
	EditText postEdit = (EditText) findViewById(R.id.eb_twitter_post);
	// The watching phrase fills the message template. The link template is formatted with no
	// arguments, and a space joins the two.
	postEdit.setText(
		String.format(
			Statics.getText(TwitterActivity.this, 0, "default_twitter_message"),
			watching)
		+ " "
			+ String.format(
					Statics.getText(TwitterActivity.this, 0, "default_twitter_link")));
	
	ButtonCustom btnBack = (ButtonCustom) findViewById(R.id.button_back);
    btnBack.setText(Statics.getText(this, R.raw.dictionary, "button_back"));
    btnBack.setVisibility(View.VISIBLE);
    btnBack.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			TwitterActivity.this.onBackPressed();
		}
	});
	
	ButtonCustom btnPost = (ButtonCustom) findViewById(R.id.button_accept);
	btnPost.setText(Statics.getText(this, R.raw.dictionary, "button_post"));
	btnPost.setVisibility(View.VISIBLE);
	btnPost.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			EditText postEdit = (EditText) findViewById(R.id.eb_twitter_post);
			String tweetText = postEdit.getText().toString(); 
			// Empty text is ignored silently: no send and no toast.
			if (tweetText.length() > 0) { 
				if (TwitterUtils2.sendTweet(tweetText)) {
					finish();
				} else {
					Toast.makeText(TwitterActivity.this, "Sending faild.", Toast.LENGTH_SHORT).show();
				}
			}
		}
	});

    }
	
	@Override
	protected void onDestroy() {
		TwitterUtils2.setShow(null);
		super.onDestroy();
	}

}
