/*
 * Shows and sends messages for either a post's comment thread or a one-to-one chat, both kept as
 * child lists in a Firebase Realtime Database. onCreate reads the stored user identity from
 * SharedPreferences, refreshes the name and avatar over Volley, picks the database path and binds
 * a FirebaseRecyclerAdapter limited to the newest entries. Outgoing messages come from the send
 * button, content committed by the keyboard, emoji taps and gallery images. Non-text messages all
 * end in sendGIFEmoji, and images are first cropped and uploaded to S3-compatible storage. The
 * static globalUser_* fields and post_id_static are shared with the static nested adapter.
 * blockUser fills both the block flag that every send checks and the storage settings that
 * uploadImage needs.
 */
package com.velrero;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.inputmethod.EditorInfoCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.velrero.app.AppController;
import com.velrero.app.GlideApp;
import com.velrero.chat.FriendlyMessage;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends AppCompatActivity {

    public static final String ANONYMOUS = "anonymous";
    public static final int DEFAULT_MSG_LENGTH_LIMIT = 10;
    private static final int REQUEST_IMAGE = 2;
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static final int REQUEST_INVITE = 1;
    private static final String TAG = "ChatActivity";
    private static final String MESSAGE_URL = "http://friendlychat.firebase.google.com/message/";
    private static final String MESSAGE_SENT_EVENT = "message_sent";
    private static final String LOADING_IMAGE_URL = "https://www.google.com/images/spin-32.gif";
    /**
     * Request code for the gallery pick started in verifyStoragePermissions and matched first in
     * onActivityResult.
     */
    private static final int SELECT_PICTURE = 1;
    /**
     * Request code for CropActivityUpload. Its result must carry "completion" equal to "done" and
     * a "localURI" string before an upload starts.
     */
    private static final int CROP_ACTIVITY_REQUEST_CODE = 88;
    /**
     * Static copy of the post id, so the static MyAdapter can build its delete-permission URL
     * without an activity reference. It is "-1" when the intent has no post id.
     */
    private static String post_id_static = "-1";
  /**
   * Both storage permissions are requested together whenever write permission is found missing.
   */
  private static String[] PERMISSIONS_STORAGE = {
          Manifest.permission.READ_EXTERNAL_STORAGE,
          Manifest.permission.WRITE_EXTERNAL_STORAGE
  };
    private ImageView imageUpload;
    private ImageView noImageUpload;
    /**
     * Other participant's id from the "chat_id" extra. It is also sent as papa_id when checking
     * whether an image may be uploaded.
     */
    private String chat_to_user_id = "-1";
    /**
     * Static so MyAdapter.getItemViewType can compare each message's sender with the current user.
     * It holds "nope" when no id was ever stored.
     */
    static String globalUser_id;
    static String globalUser_name;
    static String globalUser_image;
    private String post_id;
    private CircleImageView addMessageImageView;
    private LinearLayoutManager mLinearLayoutManager;
    private DatabaseReference mFirebaseDatabaseReference;
    /**
     * Database path chosen once in onCreate. Every push, bulk delete and single delete goes
     * through it.
     */
    String MESSAGES_CHILD_GLOBAL;
    private MyAdapter mFirebaseAdapter;
    private ImageView sendButtonImage;
    private EditText mMessageEditText;
    private RecyclerView mMessageRecyclerView;
    private FloatingActionButton mSendButton;
    private MenuItem deleteComments;
    private InputContentInfoCompat mCurrentInputContentInfo;
    SharedPreferences sharedPref;
    SharedPreferences.Editor editor;
    /**
     * Runs retryBlockUser two seconds after a failed blockUser request, as long as the activity is
     * not destroyed.
     */
    final Handler retryRequest = new Handler();
    /**
     * Stays -1 until the first inserted row triggers the post-owner lookup, then becomes 1 so
     * idToUser runs once per activity.
     */
    int showDeleteIconCount = -1;
    /**
     * Percent already added to the upload dialog. Each progress callback adds only the difference,
     * and uploadImage resets it to 0.
     */
    int progressDialogUploadStatus = 0;
    /**
     * Transfer id of the latest upload, read by the dialog's Cancel button.
     */
    int upload_id = -1;
    /**
     * This field and the other storage settings below stay null until blockUser's response fills
     * them. uploadImage refuses to run while the protocol is still null.
     */
    String wasabiBucket;
    String wasabiRegion;
    String wasabiEndPoint;
    /**
     * True only when there is no post id and the chat id is present and usable, so a post id
     * always selects comment mode.
     */
    Boolean personalChat = false;
    String wasabiPublicURL;
    String wasabiOn;
    String wasabiProtocol;
    String wasabiaccessKey;
    String wasabisecretKey;
    private ProgressBar chat_loading;
    private ImageView start_chat;
    private TextView start_chat_text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setTitle("Comments");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);


        sharedPref = getSharedPreferences(getString(R.string.preference_file_name), Context.MODE_PRIVATE);

        // "nope" is the default for a missing value. Later checks compare against it instead of
        // null.
        globalUser_id = sharedPref.getString("pitara_id", "nope");
        globalUser_name = sharedPref.getString(getString(R.string.preference_file_chat_username), "nope");
        globalUser_image = sharedPref.getString(getString(R.string.preference_file_chat_image), "nope");
        // The profile refresh runs only for a stored id that is also non-empty and not "-1";
        // otherwise the user sees a toast.
        if (!globalUser_id.equals("nope")) {
            if (globalUser_id != null && !globalUser_id.equals("") && !globalUser_id.equals("-1")) {
                String url = "http://chat-backend.example/v3/pitara_comment_user.php?user_id=" + globalUser_id;
                // Expects a JSON array whose first object has user_name and user_image. The reply
                // arrives asynchronously, so a send made before it uses the cached preference
                // values.
                JsonArrayRequest req = new JsonArrayRequest(url,
                        new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray response) {

                                try {
                                    JSONObject obj = response.getJSONObject(0);
                                    String username = obj.getString("user_name");
                                    String userimage = obj.getString("user_image");
                                    editor = sharedPref.edit();
                                    editor.putString(getString(R.string.preference_file_chat_username), username);
                                    editor.putString(getString(R.string.preference_file_chat_image), userimage);
                                    // commit writes synchronously, so the refreshed name and image
                                    // are already on disk before the static fields change.
                                    editor.commit();
                                    globalUser_name = username;
                                    globalUser_image = userimage;
                                    Log.d("ds", "onResponse: ");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(ChatActivity.this, "Authorization failed: Please check your internet", Toast.LENGTH_LONG).show();
                        Log.d("ds", "onResponse: ");
                    }
                });
                AppController.getInstance().addToRequestQueue(req);
            } else {
                Toast.makeText(this, "Authorization failed !", Toast.LENGTH_LONG).show();
            }
        }
        Bundle extras = getIntent().getExtras();
        post_id = extras.getString("post_id");
        // post_id_static mirrors post_id for the static adapter, with "-1" standing in for a
        // missing post.
        if (post_id == null) {
            post_id_static = "-1";
        } else {
            post_id_static = post_id;
        }
        chat_to_user_id = extras.getString("chat_id");
        // Personal chat is tested only after confirming there is no post id; a post id wins even
        // when a chat id is also present.
        if (post_id == null) {
            if (chat_to_user_id != null && !chat_to_user_id.equals("") && !chat_to_user_id.equals("nope")) {
                personalChat = true;
            }
        }
        // blockUser must run after personalChat is settled, because it picks both the id it sends
        // and the check value from that flag.
        blockUser();
        String Reference_Node = "";
        if (personalChat) {
            getSupportActionBar().setTitle(getIntent().getExtras().getString("chat_name"));
            if (globalUser_id.equals("") || globalUser_id.equals("nope")) {
                Toast.makeText(this, "Please login", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            // Both ids are compared as numbers rather than strings, so "9" sorts below "10" when
            // the node name is built.
            int myId = Integer.parseInt(globalUser_id);
            int otherId = Integer.parseInt(chat_to_user_id);
            if (myId == otherId) {
                Toast.makeText(this, "Both Users are same", Toast.LENGTH_LONG).show();
                finish();
            }
            // The lower user id always comes first so both users share one node
            if (myId > otherId) {
                // Example: my id 42 and other id 7 give "7-42", so the path becomes
                // chats/7-42/messages for both users.
                Reference_Node = chat_to_user_id + "-" + globalUser_id;
            } else {
                Reference_Node = globalUser_id + "-" + chat_to_user_id;
            }
        }
        String messagesPath = "";
        // Both candidate paths are built first; with no post id the comment path contains the text
        // "null" but is then discarded for chatPath.
        String commentsPath = "comments/" + post_id + "/messages";
        String chatPath = "chats/" + Reference_Node + "/messages";
        mMessageRecyclerView = findViewById(R.id.messageRecyclerView);
        chat_loading = findViewById(R.id.chat_loading);
        start_chat = findViewById(R.id.start_chat);
        start_chat_text = findViewById(R.id.start_chat_text);
        noImageUpload = findViewById(R.id.noImageUpload);
        imageUpload = findViewById(R.id.imageUpload);
        mLinearLayoutManager = new LinearLayoutManager(this);
        // Stacking from the end keeps the newest messages at the bottom and opens the list there.
        mLinearLayoutManager.setStackFromEnd(true);
        // limitToLast keeps only the newest entries in the adapter: 150 for a post's comments, 50
        // for a personal chat.
        int limit = 150;
        if (personalChat) {
            limit = 50;
            // The image upload button replaces its disabled twin only in personal chat.
            noImageUpload.setVisibility(View.GONE);
            imageUpload.setVisibility(View.VISIBLE);
            messagesPath = chatPath;
        } else {
            messagesPath = commentsPath;
        }
        imageUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker does not open directly; the server must first answer with status "1".
                canUserUploadImage(globalUser_id, chat_to_user_id);
            }
        });

        MESSAGES_CHILD_GLOBAL = messagesPath;
        mFirebaseDatabaseReference = FirebaseDatabase.getInstance().getReferenceFromUrl("https://YOUR-FIREBASE-PROJECT.firebaseio.com");

        // The anonymous subclass fills each row's content in populateViewHolder, which
        // FirebaseRecyclerAdapter calls from MyAdapter's super.onBindViewHolder. MyAdapter then
        // adds the click handlers. The layout passed here is not what gets inflated, because
        // MyAdapter.onCreateViewHolder chooses its own.
        mFirebaseAdapter = new MyAdapter(FriendlyMessage.class, R.layout.chat_item_message, MessageViewHolder.class, mFirebaseDatabaseReference.child(messagesPath).limitToLast(limit), ChatActivity.this) {
            @Override
            protected void populateViewHolder(final MessageViewHolder viewHolder, FriendlyMessage friendlyMessage, int position) {
                // Binding any row means messages exist, so the loading spinner and the empty-chat
                // prompt are hidden.
                chat_loading.setVisibility(View.INVISIBLE);
                start_chat.setVisibility(View.INVISIBLE);
                start_chat_text.setVisibility(View.INVISIBLE);
                // A text message has non-null text; image and GIF messages are written with null
                // text and a URL instead, as sendGIFEmoji does.
                if (friendlyMessage.getText() != null) {
                    viewHolder.messageTextView.setText(friendlyMessage.getText());
                    viewHolder.messageTextView.setVisibility(TextView.VISIBLE);
                    viewHolder.messageImageView.setVisibility(ImageView.GONE);
                } else {
                    String imageUrl = friendlyMessage.getImageUrl();
                    if (imageUrl.startsWith("gs://")) {
                        StorageReference storageReference = FirebaseStorage.getInstance()
                                .getReferenceFromUrl(imageUrl);
                        storageReference.getDownloadUrl().addOnCompleteListener(
                                new OnCompleteListener<Uri>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Uri> task) {
                                        if (task.isSuccessful()) {
                                            String downloadUrl = task.getResult().toString();
                                            GlideApp.with(ChatActivity.this)
                                                    .load(Uri.parse(downloadUrl))
                                                    .into(viewHolder.messageImageView);
                                        } else {
                                            Log.w(TAG, "Getting download url was not successful.",
                                                    task.getException());
                                        }
                                    }
                                });
                    } else {
                        GlideApp.with(ChatActivity.this)
                                .load(Uri.parse(friendlyMessage.getImageUrl()))
                                .into(viewHolder.messageImageView);
                    }
                    viewHolder.messageImageView.setVisibility(ImageView.VISIBLE);
                    viewHolder.messageTextView.setVisibility(TextView.GONE);
                }
                // Parses the same UTC pattern with milliseconds that the send paths use to write
                // dateAndTime.
                SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                input.setTimeZone(TimeZone.getTimeZone("GMT"));
                try {
                    String get = friendlyMessage.getDateAndTime();
                    if (get != null) {
                        // Builds a relative string such as "5 minutes ago", measured against now
                        // with second resolution.
                        CharSequence prettyTimes = DateUtils.getRelativeTimeSpanString(input.parse(get).getTime(), System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS);
                        Log.d("fd", "populateViewHolder: ");
                        String minutes = "";
                        String hours = "";
                        hours = prettyTimes.toString();
                        // English forms are shortened: "30 seconds ago" becomes "Just now", "1
                        // hour ago" becomes "1h ago" and "5 minutes ago" becomes "5mins ago". "1
                        // minute ago" and any other wording pass through unchanged.
                        if (prettyTimes.toString().contains("seconds")) {
                            hours = "Just now";
                        }
                        if (prettyTimes.toString().contains("hour")) {
                            hours = hours.replace(" hour", "h");
                            minutes = hours;
                        } else {
                            minutes = hours;
                        }
                        if (prettyTimes.toString().contains("minutes")) {
                            hours = minutes.replace(" minutes", "mins");
                            minutes = hours;
                        }
                        // A message with no timestamp leaves whatever time text the recycled
                        // holder already showed.
                        viewHolder.messegeTimeTextView.setText(minutes);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                viewHolder.messengerTextView.setText(friendlyMessage.getName());
                // A message without a photo URL shows the default account icon instead.
                if (friendlyMessage.getPhotoUrl() == null) {
                    viewHolder.messengerImageView.setImageDrawable(ContextCompat.getDrawable(ChatActivity.this, R.drawable.ic_account_circle_black_24dp));
                } else {
                    GlideApp.with(ChatActivity.this)
                            .load(Uri.parse(friendlyMessage.getPhotoUrl()))
                            .into(viewHolder.messengerImageView);
                }


                // Captured for both profile click handlers; the profile opens only when the id and
                // the name are both non-null.
                String user_id = friendlyMessage.getUserId();
                String user_name = friendlyMessage.getName();
                viewHolder.messengerImageView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (user_id != null && user_name != null) {
                            OpenProfile(user_id, user_name);
                        }
                    }
                });
                viewHolder.messengerTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (user_id != null && user_name != null) {
                            OpenProfile(user_id, user_name);
                        }
                    }
                });

            }

        };
        // Checked once, because populateViewHolder never runs for an empty list. With no data the
        // spinner gives way to the start-chat prompt. A cancelled read changes nothing, so the
        // spinner stays.
        ValueEventListener checkMessage = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    Log.d("fsdf", "onDataChange: ");
                } else {
                    chat_loading.setVisibility(View.INVISIBLE);
                    start_chat.setVisibility(View.VISIBLE);
                    start_chat_text.setVisibility(View.VISIBLE);
                    Log.d("fsdf", "onDataChange: ");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };

        mFirebaseDatabaseReference.child(messagesPath).addListenerForSingleValueEvent(checkMessage);

        mFirebaseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                int friendlyMessageCount = mFirebaseAdapter.getItemCount();
                // In comment mode, the first insertion with data triggers the post-owner lookup
                // that may reveal the delete menu item.
                if (friendlyMessageCount > 0 && showDeleteIconCount == -1 && post_id != null) {

                    showDeleteIconCount = 1;
                    idToUser(post_id);
                }
                // Auto-scroll happens when nothing is fully visible, or when the insert lands at
                // the end while the user sits on the previous last row. Example: ten rows, a new
                // one at position 10 makes the count 11, and 10 >= 10; it scrolls if the last
                // visible row is 9 or 10, but not if the user has scrolled up to row 5.
                int lastVisiblePosition =
                        mLinearLayoutManager.findLastCompletelyVisibleItemPosition();
                if (lastVisiblePosition == -1 ||
                        (positionStart >= (friendlyMessageCount - 1) &&
                                (lastVisiblePosition == (positionStart - 1) || lastVisiblePosition == positionStart))) {
                    // Any scroll failure is swallowed, so a bad position never stops the insert
                    // from showing.
                    try {
                        mMessageRecyclerView.scrollToPosition(positionStart);
                        Log.d("dsfe", "onItemRangeInserted: ");
                    } catch (Exception ignored) {
                    }

                }
            }
        });
        mMessageRecyclerView.setLayoutManager(mLinearLayoutManager);
        mMessageRecyclerView.setAdapter(mFirebaseAdapter);

        mSendButton = findViewById(R.id.sendButton);
        LinearLayout ll = findViewById(R.id.newEditText);


        // The input box is built in code so it can tell the keyboard it accepts these image types;
        // it is added to the layout container here.
        ll.addView(createEditTextWithContentMimeTypes(new String[]{"image/png", "image/gif", "image/jpeg", "image/webp"}));


        if (globalUser_image.equals("nope") || globalUser_image.equals("")) {
        }
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                String message = mMessageEditText.getText().toString();
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                df.setTimeZone(TimeZone.getTimeZone("GMT"));
                // The timestamp is taken in UTC, in the pattern populateViewHolder parses back.
                String dateAndTime = df.format(new Date());
                // Nothing is sent without a stored user id; an empty or "nope" id only shows a
                // login toast.
                if (globalUser_id != null && !globalUser_id.equals("") && !globalUser_id.equals("nope")) {
                    // matches("") is true only for the empty string, so a whitespace-only message
                    // counts as empty after trim.
                    if (message != null && !message.trim().matches("")) {
                        message = message.trim();
                        // The 250-character limit applies after trimming, so surrounding spaces do
                        // not count.
                        if (message.length() > 250) {
                            Toast.makeText(ChatActivity.this, "Message more than 250 characters are not allowed.", Toast.LENGTH_LONG).show();
                        } else {
                            // A missing name or avatar closes the screen instead of sending a
                            // message without them.
                            if (globalUser_name.equals("nope") || globalUser_name.equals("")) {
                                Toast.makeText(ChatActivity.this, "Please connect to intenet and try again. UN", Toast.LENGTH_LONG).show();
                                finish();
                            } else {
                                if (globalUser_image.equals("nope") || globalUser_image.equals("")) {
                                    Toast.makeText(ChatActivity.this, "Please connect to intenet and try again. UI", Toast.LENGTH_LONG).show();
                                    finish();
                                } else {
                                    // "1" is the blocked value written by blockUser. The "nope"
                                    // default means a block status that was never fetched does not
                                    // stop sending.
                                    String blockStatus = sharedPref.getString(getString(R.string.preference_file_chat_blockuser), "nope");
                                    if (blockStatus.equals("1")) {
                                        Toast.makeText(ChatActivity.this, "You are not allowed to chat/comment with this user/post", Toast.LENGTH_LONG).show();
                                        finish();
                                    } else {
                                        // The text goes in the second argument and null in the
                                        // fifth. sendGIFEmoji swaps these, and populateViewHolder
                                        // uses that to tell text from image rows.
                                        FriendlyMessage chatMessage = new FriendlyMessage("-1", message, globalUser_name, globalUser_image, null, dateAndTime, globalUser_id);
                                        // push() gives each message a new, time-ordered unique
                                        // key, so messages list in send order.
                                        mFirebaseDatabaseReference.child(MESSAGES_CHILD_GLOBAL).push().setValue(chatMessage);
                                        mMessageEditText.setText("");
                                    }
                                }
                            }
                        }
                    } else {
                        Toast.makeText(ChatActivity.this, "Empty Message", Toast.LENGTH_LONG).show();
                    }

                } else {
                    Log.d("ds", "onClick: Login Error");
                    Toast.makeText(ChatActivity.this, "Please login", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.comments_menu, menu);
        // Kept so idToUser can show the item later. It is null until the menu has been created,
        // which is why idToUser checks it.
        deleteComments = menu.findItem(R.id.delete_comments);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each matching branch acts and still falls through to super.onOptionsItemSelected.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        if (item.getItemId() == R.id.report_comments) {
            // Reporting only shows a toast; nothing is sent.
            Toast.makeText(ChatActivity.this, "Our moderator will soon review the comments.", Toast.LENGTH_LONG).show();
        }
        if (item.getItemId() == R.id.delete_comments) {
            deleteCommentsMethod();
        }
        return super.onOptionsItemSelected(item);

    }

    /**
     * Opens the tapped sender's profile, passing the id and name under "id" and "name".
     */
    public void OpenProfile(String id, String name) {
        Intent I = new Intent(this, Profile.class);
        Bundle b = new Bundle();
        b.putString("id", id);
        b.putString("name", name);
        I.putExtras(b);
        startActivity(I);
    }

    /**
     * Asks the server whether chatting is allowed. A personal chat sends the other user's id with
     * check "1", a post sends the post id with check "2". The same reply carries the storage
     * settings that uploadImage needs.
     */
    public void blockUser() {
        String otherId = "";
        String check = "1";
        otherId = post_id;
        if (personalChat) {
            otherId = chat_to_user_id;
            check = "1";
        } else {
            otherId = post_id;
            check = "2";
        }
        String url = "http://chat-backend.example/v16a/pitara_chat_allow.php?user_id=" + globalUser_id + "&other_user_id=" + otherId + "&check=" + check;
        JsonArrayRequest req = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {

                        try {
                            JSONObject obj = response.getJSONObject(0);
                            // chat_allow is stored in preferences rather than a field, so every
                            // send reads the latest value.
                            String chat_allow = obj.getString("chat_allow");
                            // A reply missing any of these keys throws JSONException before the
                            // block status is saved, so nothing is stored from it.
                            wasabiOn = obj.getString("won");
                            wasabiaccessKey = obj.getString("ak");
                            wasabisecretKey = obj.getString("sk");
                            wasabiBucket = obj.getString("bkt");
                            wasabiRegion = obj.getString("reg");
                            wasabiEndPoint = obj.getString("ep");
                            wasabiPublicURL = obj.getString("url");
                            wasabiProtocol = obj.getString("protocol");


                            editor = sharedPref.edit();
                            editor.putString(getString(R.string.preference_file_chat_blockuser), chat_allow);
                            editor.commit();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors are retried every two seconds with no attempt limit until one
                // succeeds or the activity is destroyed; JSON errors are not retried.
                if (!isDestroyed())
                    retryRequest.postDelayed(retryBlockUser, 2000);

            }
        });
        AppController.getInstance().addToRequestQueue(req);

    }

    /**
     * Runnable posted by the error listener. It simply calls blockUser again and swallows any
     * exception.
     */
    final Runnable retryBlockUser = new Runnable() {
        @Override
        public void run() {
            try {
                blockUser();
            } catch (Exception e) {

            }

        }
    };

    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * Builds the message input box. A null or empty type list becomes an empty array, so
     * onCommitContent matches no keyboard content. The types are copied, so later changes to the
     * caller's array do not affect the box.
     */
    private EditText createEditTextWithContentMimeTypes(String[] contentMimeTypes) {
        final String[] mimeTypes;
        if (contentMimeTypes == null || contentMimeTypes.length == 0) {
            mimeTypes = new String[0];
        } else {
            final StringBuilder logString = new StringBuilder();
            logString.append("MIME: ");
            logString.append(Arrays.toString(contentMimeTypes));
            mimeTypes = Arrays.copyOf(contentMimeTypes, contentMimeTypes.length);
        }

        // Overrides the input connection to announce the allowed types to the keyboard and wrap
        // the connection, so committed images reach onCommitContent with this box's type list.
        mMessageEditText = new AppCompatEditText(this) {
            @Override
            public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
                final InputConnection ic = super.onCreateInputConnection(editorInfo);
                EditorInfoCompat.setContentMimeTypes(editorInfo, mimeTypes);
                return InputConnectionCompat.createWrapper(ic, editorInfo, new InputConnectionCompat.OnCommitContentListener() {
                    @Override
                    public boolean onCommitContent(InputContentInfoCompat inputContentInfo, int flags, Bundle opts) {
                        return ChatActivity.this.onCommitContent(inputContentInfo, flags, opts, mimeTypes);
                    }
                });
            }
        };

        mMessageEditText.setHint("Type a message");
        mMessageEditText.setTextColor(getResources().getColor(R.color.chat_text_color));
        mMessageEditText.setBackgroundColor(getResources().getColor(R.color.colorTransparent));
        mMessageEditText.setPadding(2, 2, 2, 2);
        mMessageEditText.setTextSize(16);
        // The box grows up to six lines and then scrolls.
        mMessageEditText.setMaxLines(6);
        mMessageEditText.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));


        return mMessageEditText;
    }

    /**
     * Releases the read permission held for the previous committed item first. The finally block
     * clears the reference even if that release throws. Returning false tells the keyboard that
     * content of an unlisted type was not accepted.
     */
    private boolean onCommitContent(@NonNull InputContentInfoCompat inputContentInfo,
                                    int flags, Bundle opts, String[] supportedMimeTypes) {

        try {
            if (mCurrentInputContentInfo != null) {
                mCurrentInputContentInfo.releasePermission();
            }
        } catch (Exception e) {
            Log.e(TAG, "InputContentInfoCompat#releasePermission() failed.", e);
        } finally {
            mCurrentInputContentInfo = null;
        }

        boolean supported = false;
        for (final String mimeType : supportedMimeTypes) {
            if (inputContentInfo.getDescription().hasMimeType(mimeType)) {
                supported = true;
                break;
            }
        }
        if (!supported) {
            return false;
        }

        return onCommitContentInternal(inputContentInfo, flags);
    }

    private boolean onCommitContentInternal(@NonNull InputContentInfoCompat inputContentInfo,
                                            int flags) {
        // Read permission is requested only when the keyboard sets the grant flag; if the request
        // fails, the content is refused.
        if ((flags & InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
            try {
                inputContentInfo.requestPermission();
            } catch (Exception e) {
                Log.e(TAG, "InputContentInfoCompat#requestPermission() failed.", e);
                return false;
            }
        }
        // Content with no link URI is consumed (true) but not sent, because only a link URL can be
        // stored in a message.
        if (inputContentInfo.getLinkUri() == null) {
            Toast.makeText(this, "Not Supported.", Toast.LENGTH_LONG).show();
            return true;
        }
        sendGIFEmoji(inputContentInfo.getLinkUri().toString());
        // The item is kept so its permission is released when the next content is committed.
        mCurrentInputContentInfo = inputContentInfo;
        return true;
    }


    /**
     * Sends the given URL as an image message. The 250-character check looks at the text typed in
     * the box, not at the URL, so 300 typed characters block a GIF. The typed text is then
     * discarded.
     */
    private void sendGIFEmoji(String message) {
        String getMessage = mMessageEditText.getText().toString();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        String dateAndTime = df.format(new Date());
        if (globalUser_id != null && !globalUser_id.equals("") && !globalUser_id.equals("nope")) {
            if (getMessage.length() > 250) {
                Toast.makeText(ChatActivity.this, "Message more than 250 characters are not allowed.", Toast.LENGTH_LONG).show();
            } else {
                if (globalUser_name.equals("nope") || globalUser_name.equals("")) {
                    Toast.makeText(ChatActivity.this, "Please connect to intenet and try again. UN", Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    if (globalUser_image.equals("nope") || globalUser_image.equals("")) {
                        Toast.makeText(ChatActivity.this, "Please connect to intenet and try again. UI", Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        String blockStatus = sharedPref.getString(getString(R.string.preference_file_chat_blockuser), "nope");
                        if (blockStatus.equals("1")) {
                            // Same "1" block rule as the send button, with a different toast
                            // message.
                            Toast.makeText(ChatActivity.this, "Service Paused, Please contact Pitara Support", Toast.LENGTH_LONG).show();
                            finish();
                        } else {
                            // Text is forced to null so populateViewHolder treats this message as
                            // an image.
                            getMessage = null;
                            FriendlyMessage chatMessage = new FriendlyMessage("-1", getMessage, globalUser_name, globalUser_image, message, dateAndTime, globalUser_id);
                            mFirebaseDatabaseReference.child(MESSAGES_CHILD_GLOBAL).push().setValue(chatMessage);
                            mMessageEditText.setText("");
                        }
                    }
                }

            }
        } else {
            Log.d("ds", "onClick: Login Error");
            Toast.makeText(ChatActivity.this, "Please login", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the owner of the post. When it matches the current user, the delete-all menu item
     * is revealed. Errors are ignored, which leaves the item hidden.
     */
    public void idToUser(String id) {
        String url = "http://chat-backend.example/v16a/idtouser.php?pitara_id=" + id;
        JsonArrayRequest req = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {

                        try {
                            JSONObject obj = response.getJSONObject(0);
                            String savedUserId = obj.getString("user_id");
                            if (globalUser_id.equals(savedUserId)) {
                                if (deleteComments != null) {
                                    deleteComments.setVisible(true);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        AppController.getInstance().addToRequestQueue(req);
    }

    /**
     * Asks before wiping the whole thread. Only the positive button is set, so declining means
     * dismissing the dialog.
     */
    public void deleteCommentsMethod() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Do you want to delete all comments?");
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (mFirebaseDatabaseReference != null) {
                    // removeValue is asynchronous; the server is told about the clear without
                    // waiting for the database delete to finish.
                    mFirebaseDatabaseReference.child(MESSAGES_CHILD_GLOBAL).removeValue();
                    updateCommentsDeleted();

                }
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Reports the cleared post to the server. Any successful reply shows a toast and closes the
     * screen; errors are ignored.
     */
    public void updateCommentsDeleted() {
        String url = "http://chat-backend.example/v16a/comment_clear.php?pitara_id=" + post_id;
        JsonArrayRequest req = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Toast.makeText(ChatActivity.this, "Successfully Deleted.", Toast.LENGTH_LONG).show();
                        finish();

                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        AppController.getInstance().addToRequestQueue(req);
    }

    /**
     * Takes the tapped view, so it fits an android:onClick attribute in a layout. Each listed id
     * maps to its own GIF URL, and any id not listed, e1 included, sends the e1 default.
     */
    public void clickEventEmoji(View v) {
        String emojiUrl = "http://chat-backend.example/v16a/emoji/e1.gif";
        switch (v.getId()) {
            case R.id.e10:
                emojiUrl = "http://chat-backend.example/v16a/emoji/e10.gif";
                break;
            case R.id.e11:
                emojiUrl = "http://chat-backend.example/v16a/emoji/e11.gif";
                break;
            case R.id.e12:
                emojiUrl = "http://chat-backend.example/v16a/emoji/e12.gif";
                break;
            case R.id.e13:
                emojiUrl = "http://chat-backend.example/v16a/emoji/e13.gif";
                break;
            case R.id.e14:
                emojiUrl = "http://chat-backend.example/v16a/emoji/e14.gif";
                break;
            case R.id.e16:
                emojiUrl = "http://chat-backend.example/v16a/emoji/e16.gif";
                break;
            case R.id.e17:
                emojiUrl = "http://chat-backend.example/v16a/emoji/e17.gif";
                break;
            case R.id.e18:
                emojiUrl = "http://chat-backend.example/v16a/emoji/e18.gif";
                break;
            case R.id.e19:
                emojiUrl = "http://chat-backend.example/v16a/emoji/e19.gif";
                break;
            case R.id.e2:
                emojiUrl = "http://chat-backend.example/v16a/emoji/e2.gif";
                break;
            case R.id.e20:
                emojiUrl = "http://chat-backend.example/v16a/emoji/e20.gif";
                break;
            case R.id.e3:
                emojiUrl = "http://chat-backend.example/v16a/emoji/e3.gif";
                break;
            case R.id.e5:
                emojiUrl = "http://chat-backend.example/v16a/emoji/e5.gif";
                break;
            case R.id.e7:
                emojiUrl = "http://chat-backend.example/v16a/emoji/e7.gif";
                break;
            case R.id.e8:
                emojiUrl = "http://chat-backend.example/v16a/emoji/e8.gif";
                break;
            case R.id.e9:
                emojiUrl = "http://chat-backend.example/v16a/emoji/e9.gif";
                break;
        }
        sendGIFEmoji(emojiUrl);


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are handled; a cancelled pick or crop does nothing.
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_PICTURE) {
                Uri selectedImageUri = data.getData();
              File file = null;
                try {
                    // A null path from getRealPathFromURI makes new File throw, which the catch
                    // turns into a retry toast.
                    file = new File(getRealPathFromURI(selectedImageUri));
                } catch (Exception e) {
                    Toast.makeText(ChatActivity.this, "Something went wrong. Please try again!.", Toast.LENGTH_LONG).show();
                    return;
                }
                String checkValue = file.toString();
                // These are substring tests on the whole path, so a path such as /a/b.gif.png is
                // also rejected as a GIF.
                if (checkValue.contains(".gif")) {
                    Toast.makeText(ChatActivity.this, "Currently GIF is not allowed.", Toast.LENGTH_LONG).show();
                    return;
                } else if (checkValue.contains(".3gp")) {
                    Toast.makeText(ChatActivity.this, "Currently 3gp video is not allowed.", Toast.LENGTH_LONG).show();
                    return;
                } else if (checkValue.contains(".mkv")) {
                    Toast.makeText(ChatActivity.this, "Currently mkv video is not allowed.", Toast.LENGTH_LONG).show();
                    return;
                } else if (checkValue.contains(".flv")) {
                    Toast.makeText(ChatActivity.this, "Currently flv video is not allowed.", Toast.LENGTH_LONG).show();
                    return;
                } else if (checkValue.contains(".mp4") || checkValue.contains(".MP4")) {
                    Toast.makeText(ChatActivity.this, "Currently video is not allowed.", Toast.LENGTH_LONG).show();
                    return;
                } else if (checkValue.contains(".mp3")) {
                    Toast.makeText(ChatActivity.this, "Currently mp3 is not allowed.", Toast.LENGTH_LONG).show();
                    return;
                }
                sendImageForCropping(file.toString());
            }
            if (requestCode == CROP_ACTIVITY_REQUEST_CODE) {
                String valuePass = data.getStringExtra("completion");

                String pathvalue = data.getStringExtra("localURI");
                // Only a crop result whose "completion" equals "done" leads to an upload of the
                // file at "localURI".
                if (valuePass.equals("done")) {
                    Uri selectedImageUri = Uri.parse(pathvalue);
                    File file = new File(selectedImageUri.getPath());
                    uploadImage(file.toString());
                    return;
                }
            }

        }
    }

    /**
     * Hands the chosen file path to the crop screen under "path"; its result returns under
     * CROP_ACTIVITY_REQUEST_CODE.
     */
    private void sendImageForCropping(String url) {
        Intent cropIntent = new Intent(getApplicationContext(), CropActivityUpload.class);
        Bundle ab = new Bundle();
        ab.putString("path", url);
        cropIntent.putExtras(ab);
        startActivityForResult(cropIntent, CROP_ACTIVITY_REQUEST_CODE);
    }

    private void selectImage() {
        verifyStoragePermissions(this);
    }

    public void verifyStoragePermissions(Activity activity) {
        // Check if we have write permission
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // The picker opens only when write permission is already granted; otherwise this call just
        // requests both storage permissions and returns.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,REQUEST_EXTERNAL_STORAGE
            );
        }
        else {
            Intent intentUpload = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intentUpload, SELECT_PICTURE);
        }
    }

    /**
     * Turns a content URI into a file path. A null cursor falls back to the URI's own path;
     * otherwise the DATA column of the first row is used. The cursor is closed in all cases.
     */
    private String getRealPathFromURI(Uri contentUri) {
        String result;
        Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
        if (cursor == null) {
            result = contentUri.getPath();
        } else {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            try {
                result = cursor.getString(idx);
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    private void uploadImage(String selectedImage) {

        // The upload settings come with the chat_allow answer; without them nothing can be uploaded
        if (wasabiProtocol == null) {
            Toast.makeText(ChatActivity.this, "Something went wrong. Please try again!.", Toast.LENGTH_LONG).show();
            return;
        }
        // A random UUID makes the object key, for example pics/<uuid>.png, so uploads do not
        // overwrite each other.
        UUID uuid = UUID.randomUUID();
        ProgressDialog progressBar = new ProgressDialog(ChatActivity.this);
        progressBar.setTitle("Uploading");
        progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The dialog runs from 0 to 100 in percent, matching the values computed in
        // onProgressChanged.
        progressBar.setMax(100);
        progressBar.incrementProgressBy(0);
        progressBar.setCancelable(false);
        progressDialogUploadStatus = 0;
        AWSCredentials awsCredentials = new BasicAWSCredentials(wasabiaccessKey, wasabisecretKey);
        ClientConfiguration clientConfig = new ClientConfiguration();
        // Up to 10 retries, with connection and socket timeouts of 200000 ms, which is 200 seconds
        // each.
        clientConfig.setMaxErrorRetry(10);
        clientConfig.setConnectionTimeout(200000);
        clientConfig.setSocketTimeout(200000);

        // Only the exact string "https" selects HTTPS; any other value falls back to HTTP.
        if (wasabiProtocol.equals("https")) {
            clientConfig.setProtocol(Protocol.HTTPS);
        } else {
            clientConfig.setProtocol(Protocol.HTTP);
        }


        AmazonS3 s3Client = new AmazonS3Client(awsCredentials, clientConfig);
        s3Client.setRegion(Region.getRegion(wasabiRegion));
        s3Client.setEndpoint(wasabiEndPoint);

        ObjectMetadata meta = new ObjectMetadata();
        meta.setContentType("image/png");
        // max-age 31556940 seconds is about 365.24 days, so clients cache the uploaded image for
        // roughly a year.
        meta.setCacheControl("max-age=31556940");
        TransferUtility transferUtility = TransferUtility.builder().context(getApplicationContext()).defaultBucket(wasabiBucket).s3Client(s3Client).build();
        // Uploaded with public-read access so the URL sent in the message can be loaded by any
        // viewer.
        TransferObserver observer = transferUtility.upload("pics/" + uuid + ".png", new File(selectedImage), meta, CannedAccessControlList.PublicRead);

        upload_id = observer.getId();
        observer.setTransferListener(new TransferListener() {

            @Override
            public void onStateChanged(int id, TransferState state) {
                // When the upload completes, the public base URL plus the same key is sent as an
                // image message, then the dialog closes.
                if (TransferState.COMPLETED == state) {
                    // Handle a completed upload.
                    sendGIFEmoji(wasabiPublicURL + "pics/" + uuid + ".png");
                    progressBar.dismiss();

                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                // Converts bytes to a whole percent and adds only the change. Example: with status
                // 0, 37% adds 37 and sets status to 37; a later 80% adds 43.
                float percentDonef = ((float) bytesCurrent / (float) bytesTotal) * 100;
                int percentDone = (int) percentDonef;
                int value = percentDone - progressDialogUploadStatus;
                progressDialogUploadStatus = progressDialogUploadStatus + value;

                progressBar.incrementProgressBy(value);
                Log.d("YourActivity", "ID:" + id + " bytesCurrent: " + bytesCurrent
                        + " bytesTotal: " + bytesTotal + " " + percentDone + "%");
            }

            @Override
            public void onError(int id, Exception ex) {
                // A failure closes the dialog with a toast; nothing is sent.
                Log.d("sds", "onError: " + ex.getCause());
                Toast.makeText(ChatActivity.this, "Something went wrong.", Toast.LENGTH_LONG).show();
                progressBar.dismiss();
            }
        });

        // The dialog is not cancelable, so this button is the only way to stop the upload; it
        // cancels by the saved transfer id.
        progressBar.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                transferUtility.cancel(upload_id);
                progressBar.dismiss();
            }
        });

        progressBar.show();
        if (TransferState.COMPLETED == observer.getState()) {
        }

        Log.d("YourActivity", "Bytes Transferrred: " + observer.getBytesTransferred());
        Log.d("YourActivity", "Bytes Total: " + observer.getBytesTotal());
    }


    /**
     * Asks the server whether the current user may send images to the other user, sent as papa_id
     * with the current user as child_id. Status "1" opens the picker; any other status shows the
     * server's text in an alert.
     */
    public void canUserUploadImage(final String userId, final String otherUserId) {
        String url = "http://chat-backend.example/v16a/check_image_in_chat.php?papa_id=" + otherUserId + "&child_id=" + userId;
        JsonArrayRequest req = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {

                        try {
                            JSONObject obj = response.getJSONObject(0);
                            String text = obj.getString("text");
                            String status = obj.getString("status");
                            if (status.equals("1")) {
                                selectImage();
                            } else {
                                commonAlert(text);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(ChatActivity.this, "Something went wrong", Toast.LENGTH_LONG).show();
            }
        });
        AppController.getInstance().addToRequestQueue(req);


    }

    /**
     * Shows a message with an OK button that only closes the dialog.
     */
    public void commonAlert(String s) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(s);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }


    /**
     * Chooses a row layout by sender and wires the click, long-press and delete actions. mpContext
     * must be a ChatActivity, because canUserdeleteChat casts it to call deleteComment.
     */
    public static class MyAdapter extends FirebaseRecyclerAdapter<FriendlyMessage, MessageViewHolder> {

        /**
         * View types: LAYOUT_ONE for other senders' rows, LAYOUT_TWO for the current user's rows.
         */
        private static final int LAYOUT_ONE = 1;
        private static final int LAYOUT_TWO = 2;
        Context mpContext;

        public MyAdapter(Class<FriendlyMessage> modelClass, int modelLayout, Class<MessageViewHolder> viewHolderClass, Query ref, Context context) {
            super(modelClass, modelLayout, viewHolderClass, ref);
            mpContext = context;
        }


        /**
         * Left empty here; the anonymous subclass in onCreate supplies the real row binding.
         */
        @Override
        protected void populateViewHolder(MessageViewHolder viewHolder, FriendlyMessage model, int position) {

        }

        @Override
        public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Each view type inflates its own layout, and any unknown type falls back to the
            // other-sender layout.
            if (viewType == LAYOUT_ONE) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.chat_item_message, parent, false);
                return new MessageViewHolder(view);
            } else if (viewType == LAYOUT_TWO) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.chat_item_message_me, parent, false);
                return new MessageViewHolder(view);
            }
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chat_item_message, parent, false);
            return new MessageViewHolder(view);

        }

        @Override
        public int getItemViewType(int position) {
            FriendlyMessage post = getItem(position);
            // A row counts as the user's own only when its userId equals the static globalUser_id;
            // a null userId gives LAYOUT_ONE.
            if (post.getUserId() != null && post.getUserId().equals(globalUser_id)) {
                return LAYOUT_TWO;
            }
            return LAYOUT_ONE;
        }

        @Override
        public void onBindViewHolder(MessageViewHolder holder, int position) {
            // super fills the row content through populateViewHolder; then the row's database key
            // is read so delete actions target that exact child.
            super.onBindViewHolder(holder, position);
            String current_firebase_node = getRef(position).getKey();
            int viewType = holder.getItemViewType();
            switch (viewType) {
                case LAYOUT_ONE:
                    configureViewHolderOther(holder, position, current_firebase_node);
                    break;
                case LAYOUT_TWO:
                    configureViewHolderMe(holder, position, current_firebase_node);
                    break;
            }
        }

        /**
         * On the user's own rows, tapping an image opens it full screen, and long-pressing offers
         * copy and delete for this node.
         */
        private void configureViewHolderMe(final MessageViewHolder viewHolder, final int position, final String node) {

            viewHolder.messageImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // No viewer opens for an empty URL or for URLs containing either of the two
                    // host markers, such as the backend's own emoji GIFs.
                    if (getItem(position).getImageUrl().equals("") ||
                            getItem(position).getImageUrl().contains("chat-backend") || getItem(position).getImageUrl().contains("cloudinary")) {
                        return;
                    }
                    OpenImage(getItem(position).getImageUrl());
                }
            });
            viewHolder.messageImageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    String getTextValue = viewHolder.messageTextView.getText().toString();
                    openMyCommentDialogMe(node, getTextValue);
                    return false;
                }
            });
            viewHolder.msg_full.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    String getTextValue = viewHolder.messageTextView.getText().toString();
                    openMyCommentDialogMe(node, getTextValue);
                    return false;
                }
            });


        }

        /**
         * On other senders' rows the image tap works the same, but long-press offers only copying,
         * so no node key is needed and "" is passed.
         */
        private void configureViewHolderOther(final MessageViewHolder viewHolder, final int position, final String node) {

            viewHolder.messageImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getItem(position).getImageUrl().equals("") ||
                            getItem(position).getImageUrl().contains("chat-backend") || getItem(position).getImageUrl().contains("cloudinary")) {
                        return;
                    }
                    OpenImage(getItem(position).getImageUrl());
                }
            });
            viewHolder.messageImageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    String getTextValue = viewHolder.messageTextView.getText().toString();
                    openOtherCommentDialogOther("", getTextValue);

                    return false;
                }
            });
            viewHolder.msg_full.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    String getTextValue = viewHolder.messageTextView.getText().toString();
                    openOtherCommentDialogOther("", getTextValue);

                    return false;
                }
            });

        }

        /**
         * Option 0 copies the message text to the clipboard; option 1 asks the server whether this
         * delete is allowed.
         */
        public void openMyCommentDialogMe(String node, String message) {
            String[] menuItems = {"Copy Message", "Delete Message"};
            AlertDialog.Builder builder = new AlertDialog.Builder(mpContext);

            builder.setItems(menuItems, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        ClipboardManager clipboard = (ClipboardManager) mpContext.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("label", message);
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(mpContext, "Copied to clipboard.", Toast.LENGTH_LONG).show();
                    }
                    if (which == 1) {
                        canUserdeleteChat(node);
                    }
                }
            });
            builder.show();

        }

        public void canUserdeleteChat(String node) {
            // Uses the static post id and user id because this static class has no activity
            // fields; in personal chat the post id is "-1".
            String url = "http://chat-backend.example/v16a/check_comment_delete.php?pitara_id=" + post_id_static + "&user_id=" + globalUser_id;
            JsonArrayRequest req = new JsonArrayRequest(url,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {

                            try {
                                JSONObject obj = response.getJSONObject(0);
                                String status = obj.getString("status");
                                // Status "1" hands the node to the activity. Any other status, a
                                // network error or a JSON error removes nothing.
                                if (status.equals("1")) {
                                    ((ChatActivity) mpContext).deleteComment(node);
                                } else {
                                    Toast.makeText(mpContext, "Something went wrong", Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Toast.makeText(mpContext, "Something went wrong", Toast.LENGTH_LONG).show();
                }
            });
            AppController.getInstance().addToRequestQueue(req);
        }


        public void openOtherCommentDialogOther(String node, String message) {
            String[] menuItems = {"Copy Message"};
            AlertDialog.Builder builder = new AlertDialog.Builder(mpContext);

            builder.setItems(menuItems, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ClipboardManager clipboard = (ClipboardManager) mpContext.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("label", message);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(mpContext, "Copied to clipboard.", Toast.LENGTH_LONG).show();
                }
            });
            builder.show();

        }

        /**
         * Opens the image viewer with the URL under "key".
         */
        public void OpenImage(String imageLink) {
            Intent I = new Intent(mpContext, Main2Activity.class);
            Bundle b = new Bundle();
            b.putString("key", imageLink);
            I.putExtras(b);
            mpContext.startActivity(I);
        }
    }

    /**
     * Both row layouts must contain all six of these ids, because each holder looks them up
     * without checking the layout type.
     */
    public static class MessageViewHolder extends RecyclerView.ViewHolder {
        TextView messageTextView;
        ImageView messageImageView;
        TextView messengerTextView;
        TextView messegeTimeTextView;
        CircleImageView messengerImageView;
        LinearLayout msg_full;

        public MessageViewHolder(View itemView) {
            super(itemView);
            messageTextView = itemView.findViewById(R.id.messageTextView);
            messageImageView = itemView.findViewById(R.id.messageImageView);
            messengerTextView = itemView.findViewById(R.id.messengerTextView);
            messegeTimeTextView = itemView.findViewById(R.id.messegeTimeTextView);
            messengerImageView = itemView.findViewById(R.id.messengerImageView);
            msg_full = itemView.findViewById(R.id.msg_full);
        }
    }

    /**
     * Reads the message once and removes it only when its stored sender equals the current user,
     * so a server approval alone cannot remove someone else's message. A missing message or a
     * cancelled read leaves everything unchanged.
     */
    public void deleteComment(String key) {
        if (mFirebaseDatabaseReference != null) {
            final DatabaseReference specificRef = mFirebaseDatabaseReference.child(MESSAGES_CHILD_GLOBAL).child(key);
            specificRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {

                    FriendlyMessage message = snapshot.getValue(FriendlyMessage.class);
                    if (message != null) {
                        String senderId = message.getUserId();
                        if (globalUser_id.equals(senderId)) {
                            Log.d("sds", "onDataChange: ");
                            specificRef.removeValue();
                        }

                    }

                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    Log.d("sds", "onDataChange: ");
                    Log.d("sds", "onDataChange: ");
                }
            });


        }
    }
}
