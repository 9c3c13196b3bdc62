/*
 * Lets the user answer one message. The message arrives as a Parcelable extra, and its title and
 * date are shown. The send action saves the typed text as a new Parse Reply object that points at
 * that message, and the activity closes right after starting the save.
 */
package com.lanvaza.apparent;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseObject;

public class Reply extends AppCompatActivity {

    ParseMessage parseMessage;

    TextView textViewTitle;
    TextView textViewWhen;

    EditText replyText;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);

        setContentView(R.layout.reply);

        // Set custom action bar here

        ActionBar ab = getSupportActionBar();

        // A two-colour linear gradient becomes the action bar background, with the same colours
        // SingleItemView uses.
        GradientDrawable grad = new GradientDrawable();
        int[] colors = {Color.parseColor("#ee983e"), Color.parseColor("#e24238")};
        grad.setColors(colors);
        grad.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        grad.setShape(GradientDrawable.RECTANGLE);

        ab.setBackgroundDrawable(grad);

        textViewTitle = (TextView) findViewById(R.id.textTitle);
        textViewWhen = (TextView) findViewById(R.id.textWhen);
        replyText = (EditText) findViewById(R.id.replyText);

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read in onStart, so the title and date are filled again each time the activity comes
        // back into view.
        parseMessage = getIntent().getExtras().getParcelable("com.lanvaza.apparent.parseMessage");

        if (parseMessage != null) {
            textViewTitle.setText(parseMessage.getTitle());
            textViewWhen.setText(parseMessage.getDateOrDateTime());
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.reply, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean ret = false;
        if (item.getItemId() == R.id.action_send) {
            String body = replyText.getText().toString();
            ParseObject reply = new ParseObject("Reply");
            reply.put("body", body);
            reply.put("status", 0);
            // createWithoutData builds a pointer to the existing Message from its objectId without
            // fetching it, so the reply links to the original record.
            reply.put("message", ParseObject.createWithoutData("Message", parseMessage.getObjectId()));

            // The save runs in the background and finish does not wait for it, so no save result
            // is observed here.
            reply.saveInBackground();
            finish();
            ret = true;


        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

}
