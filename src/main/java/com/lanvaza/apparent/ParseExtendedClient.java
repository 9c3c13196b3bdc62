/*
 * Builds the signed-in parent's message list from Parse, with a day heading before each date.
 * getMessages finds the user's Parent row: first in the local datastore, then on the server if
 * none is cached and a network is up. It ORs a Message query on the row's planner id with one
 * query per child id, reads the cached matches, and when online fetches and pins newer server
 * rows. The merged list is sorted and each object id is kept once. A placeholder entry goes in
 * wherever the date changes. The three list fields are reset on each call, so each call overwrites
 * what the previous one left.
 */
package com.lanvaza.apparent;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ParseExtendedClient {

    /**
     * Used for the connectivity service and for toasts; MainActivity passes the application
     * context.
     */
    private Context mContext;

    /**
     * localMessages holds rows read from the local datastore, messages the merged and sorted list,
     * and messagesWithDayHolders the list that is returned, with day placeholders.
     */
    List<ParseMessage> localMessages = new ArrayList<>();
    List<ParseMessage> messages = new ArrayList<>();
    List<ParseMessage> messagesWithDayHolders = new ArrayList<>();

    public ParseExtendedClient(Context context) {
        mContext = context;
    }

    /**
     * Reused for both the local and the server query results.
     */
    private List<ParseObject> messageObjects;

    /** getMessages runs where no toast can be made, so its toasts are posted to the main thread. */
    private void toast(final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Every query here is a blocking find(), so the caller runs this off the main thread. It never
     * throws: the return in finally hands back messagesWithDayHolders even after an exception, so
     * a failure yields whatever was built before it, often an empty list.
     */
    public List<ParseMessage> getMessages() {

        List<ParseObject> objects = new ArrayList<ParseObject>();

        localMessages = new ArrayList<>();
        messages = new ArrayList<>();
        messagesWithDayHolders = new ArrayList<>();

        ConnectivityManager conManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conManager.getActiveNetworkInfo();
        boolean isConnected;
        if (netInfo != null && netInfo.isConnected()) {
            isConnected = true;
        }
        else {
            isConnected = false;
        }

        try {
            ParseQuery<ParseObject> parents = new ParseQuery<ParseObject>("Parent");
            parents.whereEqualTo("user", ParseUser.getCurrentUser());

            // The cached Parent row is tried first; the server is asked only when nothing is
            // pinned and a network is up.
            parents.fromLocalDatastore();

            objects = parents.find();
            if(objects.size() < 1 && isConnected) {
                parents = new ParseQuery<ParseObject>("Parent");
                parents.whereEqualTo("user", ParseUser.getCurrentUser());

                objects = parents.find();

                // Pinning lets the next call find the Parent row locally, without the network.
                ParseObject.pinAllInBackground(objects);
            }
            if(objects.size() < 1){
                toast("Not able to connect to the classroom.");
                return messagesWithDayHolders;
            }
            // Only the first Parent row is used.
            ParseObject object = objects.get(0);

            // Appending child Ids to be linked to Messages
            List<Integer> childIdList = new ArrayList<>();
            if(object != null){
                // Find Children
                List<Integer> children = object.<Integer>getList("childIds");
                if(children != null){
                    childIdList = children;
                }
                // Find Parent Message
                Integer plannerId = object.getInt("plannerUserId");

                ParseQuery<ParseObject> parentMessages = new ParseQuery<ParseObject>("Message");
                parentMessages.whereEqualTo("plannerUserId", plannerId);

                List<ParseQuery<ParseObject>> queries = new ArrayList<ParseQuery<ParseObject>>();
                queries.add(parentMessages);

                // Adds one Message query per child, e.g. child ids [4, 9] give three OR-ed
                // queries: the planner id, childId 4 and childId 9.
                for(int i = 0; i < childIdList.size(); i++){
                    Integer childId = childIdList.get(i);
                    ParseQuery<ParseObject> childMessages = new ParseQuery<ParseObject>("Message");
                    childMessages.whereEqualTo("childId", childId);

                    queries.add(childMessages);
                }
                // Ends up holding the creation time of the first local row, which under the
                // descending order is the newest cached message.
                Date created_at = null;
                ParseQuery<ParseObject> messageLocalQuery = ParseQuery.or(queries);
                messageLocalQuery.orderByDescending("created_at");
                messageLocalQuery.fromLocalDatastore();
                messageObjects = messageLocalQuery.find();
                if(messageObjects != null) {
                    for (ParseObject messageObject : messageObjects) {
                        ParseMessage parseMessage = new ParseMessage();
                        parseMessage.setObjectId(messageObject.getObjectId());
                        parseMessage.setTitle(messageObject.getString("title"));
                        parseMessage.setBody(messageObject.getString("body"));
                        parseMessage.setWhen(messageObject.getDate("when"));
                        parseMessage.setCreatedAt(messageObject.getCreatedAt());
                        ParseFile parseFile = messageObject.getParseFile("attachment");
                        parseMessage.setFileUrl(parseFile != null ? parseFile.getUrl() : "");
                        if (created_at == null) {
                            created_at = messageObject.getCreatedAt();
                        }
                        localMessages.add(parseMessage);
                    }
                }
                // Offline, only the cached rows are used.
                if(isConnected) {
                    ParseQuery<ParseObject> messageQuery = ParseQuery.or(queries);
                    messageQuery.orderByDescending("_created_at");
                    // With a cache, only rows created after the newest cached one are fetched;
                    // with an empty cache, the whole matching set is fetched.
                    if (created_at != null) {
                        messageQuery.whereGreaterThan("createdAt", created_at);
                    }
                    messageObjects = messageQuery.find();
                    // Pinned so that the next call's local query finds these rows.
                    ParseObject.pinAllInBackground(messageObjects);

                    if (messageObjects != null) {
                        for (ParseObject messageObject : messageObjects) {
                            ParseMessage parseMessage = new ParseMessage();
                            parseMessage.setObjectId(messageObject.getObjectId());
                            parseMessage.setTitle(messageObject.getString("title"));
                            parseMessage.setBody(messageObject.getString("body"));
                            parseMessage.setWhen(messageObject.getDate("when"));
                            parseMessage.setCreatedAt(messageObject.getCreatedAt());
                            ParseFile parseFile = messageObject.getParseFile("attachment");
                            parseMessage.setFileUrl(parseFile != null ? parseFile.getUrl() : "");

                            messages.add(parseMessage);
                        }
                    }
                }

                // Local rows follow the server rows before sorting; a message present in both
                // appears twice here and is dropped later by the id check.
                messages.addAll(localMessages);
            }
            // Orders by ParseMessage's own natural ordering.
            Collections.sort(messages);


            // Holds the date of the previous kept message; a placeholder titled with the new date
            // goes in whenever it changes. E.g. messages dated A, A, B give placeholder A, m1, m2,
            // placeholder B, m3.
            String last = "";

            // Keeps the first message seen for each object id; later duplicates are skipped before
            // the date check, so they never add a placeholder.
            HashMap<String, Integer> hashIds = new HashMap<String, Integer>();
            // Make group messages
            for (ParseMessage pm : messages) {
                if(hashIds.containsKey(pm.getObjectId())){
                    continue;
                }
                else{
                    hashIds.put(pm.getObjectId(), 1);
                }
                if (!last.equals(pm.getDate())) {
                    last = pm.getDate();
                    // Adding PlaceHolder Message
                    ParseMessage ph = new ParseMessage();
                    ph.setTitle(last);
                    ph.setDayPlaceHolder(true);
                    messagesWithDayHolders.add(ph);
                }
                messagesWithDayHolders.add(pm);
            }
        } catch (ParseException pe){
            // Errors reach the user only as toasts posted to the main thread; the subscriber's
            // onError is not reached, because the finally block returns normally.
            toast(pe.getMessage());
        } catch (Exception e){
            toast(e.getMessage());

        } finally {
            // Whatever went wrong, hand back what was collected
            return messagesWithDayHolders;
        }
    }

}
