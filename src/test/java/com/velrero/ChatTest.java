/*
 * Robolectric tests that drive ChatActivity against the running back end and a Firebase tree that
 * is emptied before each test. Messages are seeded directly under comments/<post>/messages or
 * chats/<a-b>/messages. Then open signs a user in, starts the screen with extras, and waits until
 * the settings answer has arrived. The tests cover the comment and personal-chat screens, the
 * list's layout and fifty-message window, refusals, sending text, emoji and keyboard GIFs, taps on
 * senders and images, and the long-press and toolbar menus.
 */
package com.velrero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.velrero.chat.FriendlyMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * Used both as a seeded image message and as what tapping emoji e5 sends. Taps on it must not
     * open the full-screen viewer.
     */
    private static final String EMOJI = "http://chat-backend.example/v16a/emoji/e5.gif";
    /**
     * The root of the whole tree; setUp clears it, so no test sees another's messages.
     */
    private static final DatabaseReference DB = FirebaseDatabase.getInstance().getReferenceFromUrl("https://YOUR-FIREBASE-PROJECT.firebaseio.com");
    private ChatActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        // Tests that go offline bring the back end back by calling this again.
        Host.startBackend();
        DB.removeValue();
    }

    /**
     * Formats the instant millis before now as UTC with milliseconds and a literal Z. The GMT zone
     * is what makes that Z correct. For example, ago(2 * 3600 * 1000) is two hours back, which the
     * list shows starting with "2h", and ago(0) shows as "Just now".
     */
    static String ago(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(System.currentTimeMillis() - millis));
    }

    /**
     * push() gives each message a fresh child key under the node, so seeded messages keep their
     * order. The id is "-1" and the avatar URL is null.
     */
    static void post(String node, String userId, String name, String text, String imageUrl, long millisAgo) {
        DB.child(node).push().setValue(new FriendlyMessage("-1", text, name, null, imageUrl, ago(millisAgo), userId));
    }

    /**
     * The preference file ChatActivity writes the signed-in user's name, avatar and blocked flag
     * into, named by a string resource.
     */
    static SharedPreferences prefs() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getSharedPreferences(app.getString(R.string.preference_file_name), Context.MODE_PRIVATE);
    }

    /** Opens ChatActivity as the given user (null: signed out) and waits for the back end's answers. */
    ChatActivity open(String user, String... extras) throws Exception {
        // A null user skips sign-in, so the screen opens signed out.
        if (user != null) {
            Host.signIn(user);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
        // Extras come as key, value pairs, so an odd count would throw on extras[i + 1].
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        // setup() takes the activity through create, start and resume, so the back-end requests it
        // starts are already under way.
        activity = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        list = activity.findViewById(R.id.messageRecyclerView);
        String blocked = activity.getString(R.string.preference_file_chat_blockuser);
        // Both values are filled from back-end answers. Waiting for them lets every test start
        // from a settled screen.
        Host.idleUntil(() -> prefs().contains(blocked) && activity.wasabiEndPoint != null);
        return activity;
    }

    /**
     * Reads the adapter's model rather than a row view, so the item need not be on screen.
     */
    FriendlyMessage item(int position) {
        return ((ChatActivity.MyAdapter) list.getAdapter()).getItem(position);
    }

    /**
     * True once the adapter holds exactly count items before the wait ends.
     */
    boolean listed(int count) throws Exception {
        return Host.idleUntil(() -> list.getAdapter().getItemCount() == count);
    }

    /** The row at position as the list shows it. */
    ChatActivity.MessageViewHolder holder(int position) {
        // Creates and binds a fresh holder instead of finding the on-screen one, so it works for
        // rows not laid out. Clicks on it reach the listeners bound here.
        ChatActivity.MyAdapter adapter = (ChatActivity.MyAdapter) list.getAdapter();
        ChatActivity.MessageViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder;
    }

    /** The message box, which ChatActivity adds to newEditText. */
    EditText messageBox() {
        // The message box is the first child of the newEditText container.
        return (EditText) ((LinearLayout) activity.findViewById(R.id.newEditText)).getChildAt(0);
    }

    void send(String text) {
        messageBox().setText(text);
        activity.findViewById(R.id.sendButton).performClick();
    }

    /**
     * Only the latest toast is compared, so an earlier toast with the same text does not count.
     */
    boolean toasted(String text) throws Exception {
        return Host.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void commentsOpenWithTheUsersDetailsAndTheStartHint() throws Exception {
        // On a post's comments the title is fixed and the image upload button stays hidden. The
        // user's name, avatar and blocked flag "0" are stored, and the start hint shows while the
        // list is empty.
        open("1", "post_id", "100");
        assertEquals("Comments", activity.getSupportActionBar().getTitle());
        assertEquals("Asha", prefs().getString(activity.getString(R.string.preference_file_chat_username), null));
        assertEquals("http://s3.example/avatars/1.png", prefs().getString(activity.getString(R.string.preference_file_chat_image), null));
        assertEquals("0", prefs().getString(activity.getString(R.string.preference_file_chat_blockuser), null));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.start_chat_text).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.imageUpload).getVisibility());
    }

    @Test
    public void messagesAreListedWithLayoutTimeAndAvatar() throws Exception {
        // Seeds messages from 2 hours ago and 5 minutes ago and one from now. Only the middle one
        // is the signed-in user's own, which is why view type 1 marks others' rows and type 2 own
        // rows.
        post("comments/100/messages", "2", "Ravi", "Hello", null, 2 * 3600 * 1000);
        post("comments/100/messages", "1", "Asha", "Five", null, 5 * 60 * 1000);
        post("comments/100/messages", "2", "Ravi", null, EMOJI, 0);
        open("1", "post_id", "100");
        assertTrue(listed(3));
        assertEquals(1, holder(0).getItemViewType());
        assertEquals(2, holder(1).getItemViewType());
        assertEquals("Hello", holder(0).messageTextView.getText().toString());
        assertEquals("Ravi", holder(0).messengerTextView.getText().toString());
        assertTrue(holder(0).messegeTimeTextView.getText().toString().startsWith("2h"));
        assertTrue(holder(1).messegeTimeTextView.getText().toString().startsWith("5mins"));
        assertEquals("Just now", holder(2).messegeTimeTextView.getText().toString());
        // An image-only message shows its picture and hides the text view.
        assertEquals(View.VISIBLE, holder(2).messageImageView.getVisibility());
        assertEquals(View.GONE, holder(2).messageTextView.getVisibility());
        assertNotNull(holder(0).messengerImageView.getDrawable());
        // The start hint only turns invisible, not gone, once messages exist.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.start_chat_text).getVisibility());
    }

    @Test
    public void personalChatSharesOneNodeFromBothSidesAndListsTheLastFifty() throws Exception {
        // Fifty messages under the node named with the smaller id first.
        for (int i = 0; i < 50; i++) {
            post("chats/1-2/messages", "1", "Asha", "Old " + i, null, 60000);
        }
        // User 2 opening chat_id 1 reads the same chats/1-2 node, and personal chats offer image
        // upload.
        open("2", "chat_id", "1", "chat_name", "Asha");
        assertEquals("Asha", activity.getSupportActionBar().getTitle());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageUpload).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.noImageUpload).getVisibility());
        assertTrue(listed(50));
        send("Hi Asha");
        assertTrue(Host.idleUntil(() -> "Hi Asha".equals(item(49).getText())));
        // After the 51st message the list still holds 50: the new one is at index 49 and the
        // oldest has dropped, so item 0 is "Old 1".
        assertEquals("Old 1", item(0).getText());
        // Opening from the other side, user 1 with chat_id 2, shows the same fifty including the
        // new message.
        open("1", "chat_id", "2", "chat_name", "Ravi");
        assertTrue(Host.idleUntil(() -> list.getAdapter().getItemCount() == 50 && "Hi Asha".equals(item(49).getText())));
    }

    @Test
    public void aPersonalChatIsRefusedToNoUserAndToTheSameUser() throws Exception {
        // Signed out, a personal chat is refused with a toast and the screen finishes. Chatting
        // with one's own id is refused the same way.
        open(null, "chat_id", "2", "chat_name", "Ravi");
        assertEquals("Please login", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        open("1", "chat_id", "1", "chat_name", "Asha");
        assertEquals("Both Users are same", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offlineTheChatSettingsAreAskedAgainUntilTheScreenEnds() throws Exception {
        // Points HTTP at a port nothing listens on, so every back-end request fails.
        FeedTest.proxyTo(FeedTest.closedPort());
        Host.signIn("1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("post_id", "100");
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        int[] asked = Host.countRequests();
        // A failed settings request is asked again, so at least two attempts arrive while the
        // screen lives.
        assertTrue(Host.idleUntil(() -> asked[0] >= 2));
        controller.pause().stop().destroy();
        int before = asked[0];
        // After destroy at most one more request may still arrive, and the retries must stop.
        assertFalse(Host.idleUntil(() -> asked[0] > before + 1));
    }

    @Test
    public void aTextIsSentAndListedAsOwn() throws Exception {
        open("1", "post_id", "100");
        // Surrounding spaces are trimmed before sending, and the box is cleared afterwards.
        send("  Hello there ");
        assertTrue(listed(1));
        assertEquals("Hello there", item(0).getText());
        assertEquals("1", item(0).getUserId());
        assertEquals("Asha", item(0).getName());
        // The sender's own message takes view type 2.
        assertEquals(2, list.getAdapter().getItemViewType(0));
        assertEquals("", messageBox().getText().toString());
    }

    @Test
    public void eachRefusedSendSaysWhy() throws Exception {
        // Each refusal is told apart by its toast: signed out, then two users whose settings lead
        // to the "UN" and "UI" variants, then a blank message.
        open(null, "post_id", "100");
        send("Hi");
        assertTrue(toasted("Please login"));
        open("9", "post_id", "100");
        send("Hi");
        assertTrue(toasted("Please connect to intenet and try again. UN"));
        open("4", "post_id", "100");
        send("Hi");
        assertTrue(toasted("Please connect to intenet and try again. UI"));
        open("1", "post_id", "100");
        send("   ");
        assertTrue(toasted("Empty Message"));
        // 251 '\0' chars turned into 'a', one over the 250-character limit.
        send(new String(new char[251]).replace('\0', 'a'));
        assertTrue(toasted("Message more than 250 characters are not allowed."));
        // User 3 on post 101 is blocked: the send is refused, the screen finishes and nothing is
        // listed.
        open("3", "post_id", "101");
        send("Hi");
        assertTrue(toasted("You are not allowed to chat/comment with this user/post"));
        assertTrue(activity.isFinishing());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void anEmojiAndAKeyboardGifAreSentAsImages() throws Exception {
        open("1", "post_id", "100");
        // An emoji tap sends an image message whose text is null.
        activity.clickEventEmoji(activity.findViewById(R.id.e5));
        assertTrue(listed(1));
        assertEquals(EMOJI, item(0).getImageUrl());
        assertEquals(null, item(0).getText());
        EditText edit = messageBox();
        EditorInfo editorInfo = new EditorInfo();
        InputConnection connection = edit.onCreateInputConnection(editorInfo);
        // The third argument is the link URI, and that, not the content URI, is what gets stored
        // as the message's image URL.
        InputContentInfoCompat gif = new InputContentInfoCompat(Uri.parse("content://keyboard/1"),
                new ClipDescription("gif", new String[]{"image/gif"}), Uri.parse("http://gifs.example/party.gif"));
        // commitContent returns true only when the editor accepted the GIF.
        assertTrue(InputConnectionCompat.commitContent(connection, editorInfo, gif, 0, null));
        assertTrue(listed(2));
        assertEquals("http://gifs.example/party.gif", item(1).getImageUrl());
    }

    @Test
    public void tappingASenderOpensTheProfile() throws Exception {
        post("comments/100/messages", "2", "Ravi", "Hello", null, 0);
        open("1", "post_id", "100");
        assertTrue(listed(1));
        // Both the avatar and the name open Profile, with the sender's id in "id" and a name the
        // profile screen shows.
        holder(0).messengerImageView.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Profile.class.getName(), started.getComponent().getClassName());
        assertEquals("2", started.getStringExtra("id"));
        Profile profile = Robolectric.buildActivity(Profile.class, started).setup().get();
        assertEquals("Ravi", ((android.widget.TextView) profile.findViewById(R.id.profileName)).getText().toString());
        holder(0).messengerTextView.performClick();
        assertEquals(Profile.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tappingAnImageOpensItFullScreenExceptEmoji() throws Exception {
        post("comments/100/messages", "2", "Ravi", null, EMOJI, 0);
        post("comments/100/messages", "2", "Ravi", null, "http://s3.example/chat-pics/pics/a.png", 0);
        open("1", "post_id", "100");
        assertTrue(listed(2));
        // An emoji image opens nothing, while any other picture opens Main2Activity with its URL
        // in "key".
        holder(0).messageImageView.performClick();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        holder(1).messageImageView.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Main2Activity.class.getName(), started.getComponent().getClassName());
        assertEquals("http://s3.example/chat-pics/pics/a.png", started.getStringExtra("key"));
        assertNotNull(Robolectric.buildActivity(Main2Activity.class, started).setup().get().findViewById(R.id.fullImage));
    }

    ListView longPress(int position) throws Exception {
        // findViewHolderForAdapterPosition returns null until the row is laid out, so the wait
        // comes first. The returned list holds the long-press dialog's options.
        Host.idleUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        ((ChatActivity.MessageViewHolder) list.findViewHolderForAdapterPosition(position)).msg_full.performLongClick();
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    @Test
    public void longPressOffersCopyOnOthersAndDeleteOnOwnMessages() throws Exception {
        post("comments/100/messages", "2", "Ravi", "Theirs", null, 0);
        post("comments/100/messages", "1", "Asha", "Mine", null, 0);
        open("1", "post_id", "100");
        assertTrue(listed(2));
        ListView items = longPress(0);
        // Another user's message offers one option, and picking it copies the text to the
        // clipboard.
        assertEquals(1, items.getCount());
        items.performItemClick(null, 0, 0);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Theirs", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        items = longPress(1);
        // The user's own message lists "Delete Message" second, and picking it removes the message
        // from the list.
        assertEquals("Delete Message", items.getItemAtPosition(1));
        items.performItemClick(null, 1, 1);
        assertTrue(listed(1));
        assertEquals("Theirs", item(0).getText());
    }

    @Test
    public void deleteOnlyRemovesTheSendersOwnMessage() throws Exception {
        post("comments/100/messages", "2", "Ravi", "Theirs", null, 0);
        open("1", "post_id", "100");
        assertTrue(listed(1));
        // Deleting another user's message by its key is ignored. The wait for an empty list is
        // expected to run out, leaving one item.
        activity.deleteComment(((ChatActivity.MyAdapter) list.getAdapter()).getRef(0).getKey());
        Host.idleUntil(() -> list.getAdapter().getItemCount() == 0);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void theMenuReportsDeletesAllForTheOwnerAndGoesUp() throws Exception {
        post("comments/100/messages", "2", "Ravi", "Hello", null, 0);
        // User 2 sees the delete-all item hidden, can report, and the home item finishes the
        // screen.
        open("2", "post_id", "100");
        assertTrue(listed(1));
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Lets all pending work run for the full wait before the menu is checked.
        Host.idleUntil(() -> false);
        assertFalse(toolbar.getMenu().findItem(R.id.delete_comments).isVisible());
        activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.report_comments));
        assertEquals("Our moderator will soon review the comments.", ShadowToast.getTextOfLatestToast());
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());

        // Clears the tree again so user 1 starts on an empty post.
        DB.removeValue();
        open("1", "post_id", "100");
        Toolbar ownerToolbar = activity.findViewById(R.id.toolbar);
        // The menu is there before the first message arrives, as on a device
        assertTrue(Host.idleUntil(() -> ownerToolbar.getMenu().findItem(R.id.delete_comments) != null));
        send("Mine");
        // Delete-all becomes visible for user 1 only after a message of theirs is listed.
        assertTrue(Host.idleUntil(() -> ownerToolbar.getMenu().findItem(R.id.delete_comments).isVisible()));
        activity.onOptionsItemSelected(ownerToolbar.getMenu().findItem(R.id.delete_comments));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertTrue(toasted("Successfully Deleted."));
        assertEquals(0, list.getAdapter().getItemCount());
        // Confirming also asks the back end to clear the post, which its server records, and then
        // the screen finishes.
        assertTrue(Host.server.clearedPosts.contains("100"));
        assertTrue(activity.isFinishing());
    }
}
