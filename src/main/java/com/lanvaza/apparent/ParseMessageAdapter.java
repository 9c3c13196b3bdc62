/*
 * Feeds a RecyclerView one row per ParseMessage. Each row shows the message summary and icon.
 * Ordinary messages with a non-empty plain-text body also get a detail line of time and body. Day
 * placeholders appear as bold headers with no icon and ignore taps. Tapping any other row opens
 * SingleItemView with the message passed as a Parcelable extra.
 */
package com.lanvaza.apparent;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ParseMessageAdapter extends RecyclerView.Adapter<ParseMessageAdapter.ViewHolder> {

    private final Context mContext;
    private final List<ParseMessage> mMessages = new ArrayList<>();

    public ParseMessageAdapter(Context context) {
        mContext = context;
    }

    /**
     * Copies the given list, so later changes to the caller's list do not reach the adapter until
     * this is called again. Every row is then rebound.
     */
    public void setMessages(List<ParseMessage> newMessages) {
        mMessages.clear();
        mMessages.addAll(newMessages);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final ParseMessage message = mMessages.get(position);
        holder.messageView.setText(message.getSummary());
        // For a placeholder getDrawable returns null, which clears any icon a recycled row still
        // holds before the view is hidden.
        holder.imageView.setImageDrawable(message.getDrawable(mContext));
        // Rows are recycled, so both branches set visibility and typeface to undo whatever an
        // earlier message left on the view.
        if (message.getDayPlaceHolder()) {
            holder.imageView.setVisibility(View.GONE);
            holder.messageView.setTypeface(null, Typeface.BOLD);
        }
        else {
            holder.imageView.setVisibility(View.VISIBLE);
            holder.messageView.setTypeface(null, Typeface.NORMAL);
        }

        // Detail is shown only for a non-placeholder whose body is non-empty and not HTML. A
        // date-only message gets the body alone, such as Bring lunch, while a timed one gets
        // 3:05PM Bring lunch.
        boolean doDetail = message.getDayPlaceHolder() == false;
        if (doDetail) {
            doDetail = message.getBody().length() > 0;
        }
        if (doDetail) {
            doDetail = message.hasHtmlDetail() == false;
        }
        if (doDetail) {
            String textDetail = message.getTime();
            if (textDetail.length() > 0) {
                textDetail += " ";
            }
            textDetail += message.getBody();
            holder.detailView.setText(textDetail);
            holder.detailView.setVisibility(View.VISIBLE);
        }
        else {
            holder.detailView.setVisibility(View.GONE);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the tap happens, the message is looked up again by the position captured at
                // bind time.
                ParseMessage message = mMessages.get(position);
                if (message.getDayPlaceHolder() == false) {
                    Intent i = new Intent(mContext, SingleItemView.class);
                    // Reply and SingleItemView read the message back under this same key.
                    i.putExtra("com.lanvaza.apparent.parseMessage", message);
                    mContext.startActivity(i);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mMessages.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public final ImageView imageView;
        public final TextView detailView;
        public final TextView messageView;

        public ViewHolder(View view) {
            super(view);
            // Finds the three views once per inflated row, so binding does not search the layout
            // again.
            imageView = (ImageView) view.findViewById(R.id.image_list_view);
            messageView = (TextView) view.findViewById(R.id.text_list_view);
            detailView = (TextView) view.findViewById(R.id.text_list_detail);
        }
    }

}
