/*
 * Shows one message full screen. The body goes into a TextView, or into the WebView when it is
 * HTML, and in that case the title and date are hidden too. An attachment is handled by its
 * extension. Images are downloaded with Glide into a zoomable view behind a progress dialog.
 * Movies and audio load straight into the WebView, and other known document types load through the
 * Google Docs viewer in the WebView. Anything else gets a button that opens the URL outside the
 * app. The reply menu action hands the same message on to Reply.
 */
package com.lanvaza.apparent;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

public class SingleItemView extends AppCompatActivity {

    ParseMessage parseMessage;

    TextView textViewTitle;
    TextView textViewWhen;
    TextView textViewBody;
    WebView webViewBody;
    ImageView imageView;
    Button fileButton;
    ProgressDialog mProgressDialog;

    final boolean showFilesInWebView = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);

        setContentView(R.layout.singleitemview);

        // Set custom action bar here

        ActionBar ab = getSupportActionBar();

        GradientDrawable grad = new GradientDrawable();
        int[] colors = {Color.parseColor("#ee983e"), Color.parseColor("#e24238")};
        grad.setColors(colors);
        grad.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        grad.setShape(GradientDrawable.RECTANGLE);

        ab.setBackgroundDrawable(grad);

        textViewTitle = (TextView) findViewById(R.id.textTitle);
        textViewWhen = (TextView) findViewById(R.id.textWhen);
        textViewBody = (TextView) findViewById(R.id.textBody);
        webViewBody = (WebView) findViewById(R.id.webBody);
        imageView = (ImageView) findViewById(R.id.imageView);
        fileButton = (Button) findViewById(R.id.fileButton);

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reading the extra and laying out the views happens in onStart, so it runs again each
        // time the activity returns to view.
        parseMessage = getIntent().getExtras().getParcelable("com.lanvaza.apparent.parseMessage");

        if (parseMessage != null) {
            textViewTitle.setText(parseMessage.getTitle());
            textViewWhen.setText(parseMessage.getDateOrDateTime());
            if (DetectHtml.isHtml(parseMessage.getBody())) {
                // Unlike loadData, this takes the body as it is, so a '#' or '%' in it is not read
                // as part of a URL.
                webViewBody.loadDataWithBaseURL(null, parseMessage.getBody(), "text/html", null, null);
                textViewBody.setVisibility(View.GONE);
                // hasHtmlDetail applies the same check to the same body, so in this branch the
                // title and date are always hidden as well.
                if (parseMessage.hasHtmlDetail()) {
                    textViewTitle.setVisibility(View.GONE);
                    textViewWhen.setVisibility(View.GONE);
                }
            }
            else {
                textViewBody.setText(parseMessage.getBody());
                // Hidden here, but the movie and document branches below make it visible again to
                // show the attachment.
                webViewBody.setVisibility(View.GONE);
            }

            if (parseMessage.hasFile()) {
                // The checks run in this order because the document list also contains every image
                // and movie extension.
                boolean isImage = parseMessage.isImage();
                if (isImage) {
                    // Tapping the loaded image opens its URL in an outside viewer.
                    setOnClick(imageView, parseMessage);

                    fileButton.setVisibility(View.GONE);

                    // This is the same view as imageView, cast to TouchImageView, so the layout
                    // must declare that type for it.
                    final TouchImageView imageToZoom = (TouchImageView) findViewById(R.id.imageView);

                    // Show a progress dialog while the image loads.
                    mProgressDialog = new ProgressDialog(this);
                    // Set a progress dialog title
                    mProgressDialog.setTitle("Our Busy Day");
                    // Set progress dialog message
                    mProgressDialog.setMessage("Loading Image...");
                    // The dialog is dismissed in both the success and failure callbacks below.
                    // override caps the decoded bitmap at 1600 by 1600 pixels.
                    mProgressDialog.setIndeterminate(false);
                    // Show progress dialog in the screen
                    mProgressDialog.show();

                    // Use Glide to download the image and add it to the imageview
                    Glide.with(this)
                            // Get image url
                            .load(parseMessage.getFileUrl())
                            .asBitmap()
                            .override(1600, 1600)
                            .into(new BitmapImageViewTarget(imageToZoom) {
                                @Override
                                public void onResourceReady(Bitmap bitmap, GlideAnimation anim) {
                                    // The default handling runs only when Glide supplies an
                                    // animation. After the dialog closes, the bitmap is set
                                    // directly in either case.
                                    if (anim != null) super.onResourceReady(bitmap, anim);
                                    // Close progressdialog
                                    mProgressDialog.dismiss();
                                    // Set the Bitmap to the ImageView
                                    imageToZoom.setImageBitmap(bitmap);
                                }

                                @Override
                                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                    super.onLoadFailed(e, errorDrawable);
                                    mProgressDialog.dismiss();
                                }
                            });
                }
                else {
                    // Movie and audio URLs load straight into the WebView with JavaScript on. From
                    // API 21, mixed HTTP and HTTPS content is allowed in compatibility mode.
                    // loadUrl replaces any HTML body shown earlier.
                    if (parseMessage.isMovie()) {
                        webViewBody.setVisibility(View.VISIBLE);
                        webViewBody.getSettings().setJavaScriptEnabled(true);
                        if (Build.VERSION.SDK_INT >= 21) {
                            webViewBody.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                            webViewBody.getSettings().setPluginState(WebSettings.PluginState.ON);
                        }
                        webViewBody.loadUrl(parseMessage.getFileUrl());
                        fileButton.setVisibility(View.GONE);
                    }
                    else if (parseMessage.isGoogleDriveDoc()){
                        webViewBody.setVisibility(View.VISIBLE);
                        webViewBody.getSettings().setJavaScriptEnabled(true);
                        if (Build.VERSION.SDK_INT >= 21) {
                            webViewBody.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                            webViewBody.getSettings().setPluginState(WebSettings.PluginState.ON);
                        }
                        // The file URL is passed to the Google Docs viewer as its url query
                        // parameter, and the result is shown in the same WebView.
                        webViewBody.loadUrl("https://docs.google.com/viewer?url=" + parseMessage.getFileUrl() + "&embedded=true");
                        fileButton.setVisibility(View.GONE);
                    }
                    else {
                        // Unrecognised types keep the file button visible, and it opens the URL on
                        // tap.
                        setOnClick(fileButton, parseMessage);
                    }
                    // The image view is hidden for every non-image attachment.
                    imageView.setVisibility(View.GONE);

                }

            }
            else {
                // With no attachment, both the image and the file button are hidden.
                imageView.setVisibility(View.GONE);
                fileButton.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.detail, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        if (item.getItemId() == R.id.action_reply) {
            Intent intent = new Intent(getApplicationContext(), Reply.class);
            // Passes the message on under the key Reply reads.
            intent.putExtra("com.lanvaza.apparent.parseMessage", parseMessage);
            startActivity(intent);
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    /**
     * Reads the URL at tap time and starts an ACTION_VIEW intent, letting the system pick an app.
     * Document types open the Google Docs viewer page instead of the raw URL.
     */
    private void setOnClick(View view, final ParseMessage message) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = message.getFileUrl();
                if (message.hasFile()) {
                    boolean isImage = message.isImage();
                    if (isImage) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(browserIntent);
                    }
                    else if (message.isGoogleDriveDoc()) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.google.com/viewer?url=" + url + "&embedded=true"));
                        startActivity(browserIntent);
                    }
                    else {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(browserIntent);
                    }
                }
            }
        });

    }

}
