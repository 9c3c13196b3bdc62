/*
 * Holds one message with a title, body, optional attachment URL and two dates, and supplies the
 * display strings and icon that a list row or detail screen needs. It travels between screens as a
 * Parcelable: writeToParcel flattens it into six strings with the dates formatted to the minute,
 * and the Parcel constructor reads them back in the same order, so the two must change together.
 * Helpers derive a short title, a date or time label, and an attachment kind from the text after
 * the URL's last dot. A message can also act as a day placeholder, which has no icon. compareTo
 * orders messages newest createdAt first.
 */
package com.lanvaza.apparent;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class ParseMessage implements Parcelable, Comparable<ParseMessage> {
    private String objectId;
    private String title;
    private String body;
    private String fileUrl;
    /**
     * Time the message refers to. An exact 00:00 in UTC is read by the formatters below as a date
     * with no time of day.
     */
    private Date when;
    /**
     * Ordering key for compareTo, carried through the parcel with when.
     */
    private Date createdAt;
    /**
     * Not written to the parcel, so a message rebuilt from one always starts as a non-placeholder.
     */
    private Boolean dayPlaceHolder;
    /**
     * Icon cached by getDrawable after its first lookup. It is not parcelled either, so a rebuilt
     * message looks it up again.
     */
    private Drawable drawable;

    /**
     * Strings start empty rather than null so that hasFile, getSummary and getFileExtension can
     * call methods on them. Both dates stay null.
     */
    public ParseMessage() {
        objectId = "";
        title = "";
        body = "";
        fileUrl = "";
        dayPlaceHolder = false;
        drawable = null;
    }

    public ParseMessage(Parcel parcel) {
        // Deconstructs Parcel into its string parts
        objectId = "";
        title = "";
        body = "";
        fileUrl = "";
        dayPlaceHolder = false;
        drawable = null;

        // Indexes must match the array order in writeToParcel: id, title, body, when, createdAt,
        // fileUrl.
        String[] data = new String[6];
        parcel.readStringArray(data);
        objectId = data[0];
        title = data[1];
        body = data[2];
        String whenString = data[3];
        String createdAtString = data[4];
        fileUrl = data[5];

        // Convert date string to date
        //noinspection SpellCheckingInspection
        String DATE_FORMAT_NOW = "yyyy-MM-dd HH:mm";
        // Same pattern and default time zone as writeToParcel, so a round trip keeps each date to
        // the minute and drops seconds and milliseconds.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
        // Empty strings stand for null dates. A parse failure is swallowed, so that date and any
        // date not yet assigned stay null.
        try {
            when = !"".equals(whenString) ? sdf.parse(whenString) : null;
            createdAt = !"".equals(createdAtString) ? sdf.parse(createdAtString) : null;
        }
        catch (ParseException e) {
        }
        catch (Exception e) {
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        // Null is stored as an empty string, so getSummary's contains call never sees null.
        this.title = title == null ? "" : title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body == null ? "" : body;
    }

    public Date getWhen() {
        return when;
    }

    public void setWhen(Date when) {
        this.when = when;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String url) {
        fileUrl = url;
    }

    /**
     * Midnight in UTC means date only, giving the short weekday, short month and day. Any other
     * time also gets hour, minutes and the AM/PM marker. A missing date gives an empty string.
     */
    public String getDateOrDateTime() {
        String ret;
        if (when == null) {
            ret = "";
        }
        else {
            Calendar cal = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));
            cal.setTime(when);
            int hours = cal.get(Calendar.HOUR_OF_DAY);
            int minutes = cal.get(Calendar.MINUTE);
            if (hours == 0 && minutes == 0) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM d");
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                ret = dateFormat.format(when);
            }
            else {
                SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM d h:mm a");
                ret = dateFormat.format(when);
            }
        }

        return ret;
    }

    /**
     * Returns only the clock part, such as 3:05PM with no space before the marker. A missing or
     * date-only value gives an empty string, which the adapter relies on to leave out the leading
     * time.
     */
    public String getTime() {
        String ret;
        if (when == null) {
            ret = "";
        }
        else {
            ret = "";
            Calendar cal = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));
            cal.setTime(when);
            int hours = cal.get(Calendar.HOUR_OF_DAY);
            int minutes = cal.get(Calendar.MINUTE);
            if (hours != 0 || minutes != 0) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("h:mma");
                ret = dateFormat.format(when);
            }
        }

        return ret;
    }

    /**
     * Gives the full weekday and month names with the day number. Both branches use the same
     * pattern, and only the date-only branch formats in UTC.
     */
    public String getDate() {
        String ret;
        if (when == null) {
            ret = "";
        }
        else {
            Calendar cal = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));
            cal.setTime(when);
            int hours = cal.get(Calendar.HOUR_OF_DAY);
            int minutes = cal.get(Calendar.MINUTE);
            if (hours == 0 && minutes == 0) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, MMMM d");
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                ret = dateFormat.format(when);
            }
            else {
                SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, MMMM d");
                ret = dateFormat.format(when);
            }
        }

        return ret;
    }

    /**
     * Any title containing the phrase is shortened to the single word Schedule. Other titles come
     * back unchanged.
     */
    public String getSummary() {
        String ret = title;
        if (title.contains("Today's Schedule")) {
            ret = "Schedule";
        }
        return ret;
    }

    public boolean hasHtmlDetail() {
        return DetectHtml.isHtml(this.body);
    }

    public boolean hasFile() {
        // A URL needs at least two characters to count, so an empty one means no attachment.
        return fileUrl.length() > 1;
    }


    /**
     * Wrapping the extension in pipes forces a whole-token match: jpg becomes |jpg| and matches,
     * while pg becomes |pg| and does not. With no file the extension is empty, and || appears in
     * none of the three lists, so all three checks return false.
     */
    public boolean isImage() {
        String fileExtension = "|" + getFileExtension() + "|";
        String convertible = "|jpeg|png|gif|tiff|bmp|webp|raw|tif|jpg|";
        return convertible.contains(fileExtension);
    }

    public boolean isMovie() {
        String fileExtension = "|" + getFileExtension() + "|";
        String convertible = "|" +
                // video
                "webm|mpeg4|3gpp|mov|avi|mpeg|mpegps|wmv|flv|" +
                // audio
                "ogg|mp3|m4a|wav|ogg|mp4|";
        return convertible.contains(fileExtension);
    }

    /**
     * This list also holds every image and movie extension, so callers test isImage and isMovie
     * first to tell those kinds apart.
     */
    public boolean isGoogleDriveDoc() {
        String fileExtension = "|" + getFileExtension() + "|";
        String convertible = "|" +
                // image
                "jpeg|png|gif|tiff|bmp|webp|raw|jpg|tif|" +
                // video
                "webm|mpeg4|3gpp|mov|avi|mpeg|mpegps|wmv|flv|" +
                // audio
                "ogg|mp3|m4a|wav|ogg|mp4|" +
                // doc
                "txt|text|css|html|php|c|cpp|h|hpp|js|doc|docx|xls|xlsx|ppt|pptx|pdf|pages|ai|psd|dxf|svg|eps|ps|ttf|xps|zip|rar|tar|gzip|mts|json|rtf|csv|tsv|";
        return convertible.contains(fileExtension);
    }

    /**
     * Takes the text after the last dot and lowercases it, so a.PNG gives png. With no dot,
     * lastIndexOf returns -1 and the whole URL is used.
     */
    private String getFileExtension() {
        String ret = "";
        if (hasFile()) {
            try {
                ret = fileUrl.substring(fileUrl.lastIndexOf(".") + 1).toLowerCase();
            }
            catch (Exception e) {
            }
        }
        return ret;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    /**
     * Placeholders get no icon, and nothing is cached for them. For other messages the first
     * result is cached in drawable, so a later title change does not change the icon.
     */
    public Drawable getDrawable(Context context) {
        if (dayPlaceHolder) {
            return null;
        }
        if (drawable != null) {
            return drawable;
        }
        // The icon list comes from the shared application singleton. A match is a case-sensitive
        // substring of the title.
        List<MessageIcon> messageIcons = ApParent.getInstance().messageIcons;
        // The first icon, in list order, whose name appears in the title wins. Otherwise
        // R.drawable.activity is used.
        if (messageIcons.size() > 0) {
            for (MessageIcon mi : messageIcons) {
                if (title.indexOf(mi.getName()) > -1) {
                    drawable = context.getResources().getDrawable((int) mi.getResourceId());
                    return drawable;
                }
            }
        }
        drawable = context.getResources().getDrawable(R.drawable.activity);
        return drawable;
    }

    @Override
    public int compareTo(ParseMessage another) {
        // Negated so that newer createdAt sorts first. A message without a date sorts after all
        // dated ones, and two without compare as equal.
        int ret = 0;
        Date me = this.getCreatedAt();
        Date you = another.getCreatedAt();
        if (me != null && you != null) {
            ret = me.compareTo(you);
            ret = ret * -1;
        }
        else if (me != you) {
            ret = me == null ? 1 : -1;
        }
        return ret;
    }

    /**
     * Android calls createFromParcel to rebuild a message passed as an Intent extra, as the
     * adapter and SingleItemView do.
     */
    public static final Parcelable.Creator CREATOR = new Creator() {
        public ParseMessage createFromParcel(Parcel source) {
            return new ParseMessage(source);
        }

        public ParseMessage[] newArray(int size) {
            return new ParseMessage[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Construct a string version of the date
        //noinspection SpellCheckingInspection
        String DATE_FORMAT_NOW = "yyyy-MM-dd HH:mm";
        // Missing dates are written as empty strings, which the Parcel constructor turns back into
        // null.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
        String whenString = when != null ? sdf.format(when) : "";
        String createdAtString = createdAt != null ? sdf.format(createdAt) : "";

        dest.writeStringArray(new String[]{objectId, title, body, whenString, createdAtString, fileUrl});
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }


    public Boolean getDayPlaceHolder() {
        return dayPlaceHolder;
    }

    public void setDayPlaceHolder(Boolean dayPlaceHolder) {
        this.dayPlaceHolder = dayPlaceHolder;
    }


}
