/*
 * Activity that shows static help text on setting up an account, and on what to expect of
 * teachers, in a WebView. The action bar is painted with an orange-to-red linear gradient, and a
 * back menu is inflated from menu_back. onCreate finds the WebView, and onStart loads the HTML
 * into it. As a result, the page is reloaded each time the activity comes back to the foreground,
 * not only when it is first created.
 */
package com.lanvaza.apparent;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.Window;
import android.webkit.WebView;

public class Help extends AppCompatActivity {


    WebView webHelp;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView adds content, so this call
        // comes first.
        this.requestWindowFeature(Window.FEATURE_ACTION_BAR);
        setContentView(R.layout.activity_help);
        // The theme must supply an action bar here, because ab is used directly to set the
        // background below.
        ActionBar ab = getSupportActionBar() ;
        // Set the colors of background
        GradientDrawable gradient = new GradientDrawable();
        // With GradientDrawable's default top-to-bottom orientation, the first color is at the top
        // and the second at the bottom.
        gradient.setColors(new int[] {
                Color.parseColor("#ee983e"),
                Color.parseColor("#e24238")
        });
        gradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        gradient.setShape(GradientDrawable.RECTANGLE);

        // Set the gradient as background
        ab.setBackgroundDrawable(gradient);
        // Kept in a field because onStart, not onCreate, loads the page into it.
        webHelp = (WebView) findViewById(R.id.web_help);


    }

    @Override
    protected void onStart() {
        super.onStart();
        String html = "<html><body>" +
                "<h3>How to setup your account</h3>" +
                "<ul>" +
                "<li>This app will only allow you to login if a teacher has connected you with their " +
                "classroom. Please provide" +
                " your email address to your child's teacher. " +
                "</li>" +
                "<li>You will then receive an email asking you to setup your account on the ProFile Planner. " +
                " ProFile Planner is the tool that your teacher uses to plan their day, document" +
                " your child's progress, and communicate with you." +
                "</li>" +
                "<li>Once you have setup an account with the ProFile Planner that same email address and password are " +
                        "what you will use to login. " +
                "</li>" +
                "</ul>" +
                "<h3>Expectations</h3>" +
                "Please remember that your teacher's primary responsibility is the care of the children in the classroom. " +
                "Teacher responses often can't happen " +
                "until there is a planning period or during hours when the center is closed.</body></html>";
        // The markup contains no '#' or '%' characters, which loadData would otherwise need
        // percent-encoded. A null encoding leaves the choice to WebView's default.
        webHelp.loadData(html, "text/html", null);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true makes the inflated menu visible.
        getMenuInflater().inflate(R.menu.menu_back, menu);
        return true;
    }

}
