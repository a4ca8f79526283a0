package com.velrero;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadTest {

    private final ChatTest chat = new ChatTest();

    @Before
    public void setUp() throws Exception {
        chat.setUp();
    }

    /** Taps the image button and answers the picker with the given image. */
    private void pick(ChatActivity activity, Uri image) throws Exception {
        activity.findViewById(R.id.imageUpload).performClick();
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity on the next
        // line returns that same picker intent. This expects the permission to be granted already,
        // or the tap would not reach the picker.
        assertTrue(Host.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null));
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        // The result is matched to the picker intent, so onActivityResult gets the picker's
        // request code with the image URI as data.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(image));
    }

    @Test
    public void aPickedImageIsCroppedUploadedAndSent() throws Exception {
        ChatActivity activity = chat.open("1", "chat_id", "2", "chat_name", "Ravi");
        activity.findViewById(R.id.imageUpload).performClick();
        assertTrue(Host.idleUntil(() -> shadowOf(activity).getLastRequestedPermission() != null));
        // Index 1: WRITE_EXTERNAL_STORAGE is the second permission in this request.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[1]);
        // Drops whatever the first tap started, so that pick's wait sees only the activity started
        // by the second tap.
        shadowOf(activity).getNextStartedActivity();
        // Granted only after the request was seen, so the second tap inside pick goes on to the
        // picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        File photo = new File(activity.getCacheDir(), "photo.png");
        Bitmap bitmap = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF1E88E5);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        pick(activity, Uri.fromFile(photo));
        Intent cropIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(photo.getPath(), cropIntent.getStringExtra("path"));
        // The crop screen is built from the captured intent, because Robolectric does not launch
        // it.
        CropActivityUpload crop = Robolectric.buildActivity(CropActivityUpload.class, cropIntent).setup().get();
        crop.findViewById(R.id.done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        Intent cropped = shadowOf(crop).getResultIntent();
        assertEquals("done", cropped.getStringExtra("completion"));

        // Handing the crop result back starts the upload. The progress dialog stays up while it
        // runs and the message is listed at once, before the upload ends.
        shadowOf(activity).receiveResult(cropIntent, Activity.RESULT_OK, cropped);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(chat.listed(1));
        String url = chat.item(0).getImageUrl();
        assertTrue(url, url.matches("http://s3\\.example/chat-pics/pics/[0-9a-f-]{36}\\.png"));
        // The dialog closing marks the end of the upload.
        assertTrue(Host.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing()));
        byte[] uploaded = new URL(url).openStream().readAllBytes();
        assertArrayEquals(Files.readAllBytes(new File(Uri.parse(cropped.getStringExtra("localURI")).getPath()).toPath()), uploaded);
    }

    @Test
    public void withoutTheUploadSettingsACroppedImageIsNotUploaded() throws Exception {
        // The proxy points at FeedTest.closedPort(), so the screen opens without any answer from
        // the back end.
        FeedTest.proxyTo(FeedTest.closedPort());
        Host.signIn("1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("chat_id", "2").putExtra("chat_name", "Ravi");
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        Intent cropped = new Intent().putExtra("completion", "done").putExtra("localURI", Uri.fromFile(new File(activity.getCacheDir(), "photo.png")).toString());
        // 88: ChatActivity's request code for the crop screen
        activity.onActivityResult(88, Activity.RESULT_OK, cropped);
        assertEquals("Something went wrong. Please try again!.", ShadowToast.getTextOfLatestToast());
        // Null here means no progress dialog was ever shown.
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aUserWhoTakesNoImagesFromTheSenderIsExplained() throws Exception {
        ChatActivity activity = chat.open("2", "chat_id", "1", "chat_name", "Asha");
        activity.findViewById(R.id.imageUpload).performClick();
        assertTrue(Host.idleUntil(() -> ShadowDialog.getLatestDialog() != null));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Asha does not accept images from you.", message.getText().toString());
        // No picker is started after the refusal.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aVideoOrAnImageWithoutAFilePathIsRefused() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ChatActivity activity = chat.open("1", "chat_id", "2", "chat_name", "Ravi");
        // clip.mp4 is never written; a file URI ending in .mp4 is refused with a toast.
        pick(activity, Uri.fromFile(new File(activity.getCacheDir(), "clip.mp4")));
        assertEquals("Currently video is not allowed.", ShadowToast.getTextOfLatestToast());
        // Registers the provider under the authority used by the URI below.
        Robolectric.setupContentProvider(NoPathProvider.class, "com.velrero.test");
        pick(activity, Uri.parse("content://com.velrero.test/images/1"));
        assertEquals("Something went wrong. Please try again!.", ShadowToast.getTextOfLatestToast());
        // The app must close the cursor it got from the query even when the path is missing.
        assertTrue(NoPathProvider.cursor.isClosed());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    /** A picker's provider, as on newer systems, with no file path column. */
    public static class NoPathProvider extends ContentProvider {
        /**
         * Static so the test can inspect the last cursor handed out; each query replaces it.
         */
        static MatrixCursor cursor;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Only a display-name column, so a lookup for a file path finds none.
            cursor = new MatrixCursor(new String[] {"_display_name"});
            cursor.addRow(new Object[] {"photo.png"});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // True reports a successful load, as ContentProvider requires.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
