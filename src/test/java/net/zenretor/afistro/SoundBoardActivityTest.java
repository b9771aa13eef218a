/*
 * Drives the real app through Robolectric: each test starts the launcher activity with
 * StartApp.launch, acts through views, menus or keys as a user would, and checks the visible
 * result. Shadow state is set before the action, such as storage state, resolvable intents, media
 * info or a replacement media provider. Expected values come from the project's own resource files
 * rather than constants, so the tests follow changes to the sound list and texts. Results are read
 * back from shadows: toasts, started intents, media store inserts and player states.
 */
package net.zenretor.afistro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.AdRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/** Each job of the sound board, started from the launcher activity as a phone starts it. */
@RunWith(RobolectricTestRunner.class)
public class SoundBoardActivityTest {
    /**
     * File name the app gives its copy of the first sound. The ringtone test shows it is the
     * inserted title "aFistro-Agua 1" plus ".mp3". It is checked both in the external cache and in
     * the public Ringtones folder.
     */
    private static final String FIRST_COPY = "aFistro-Agua 1.mp3";

    private static View firstRow(Activity activity) {
        // getChildAt counts only rows currently attached to the list, so this is the first sound
        // only while the list is scrolled to the top.
        return ((ListView) activity.findViewById(R.id.soundsList)).getChildAt(0);
    }

    private static byte[] source(String name) throws Exception {
        // The path is relative to the working directory, so the tests must run from the module
        // root for the expected bytes to be found.
        return Files.readAllBytes(Paths.get("src/main/res/raw", name));
    }

    /** Taps the first row's share button and picks an item, shown with its label and icon, of the share dialog. */
    private static void share(Activity activity, int item) {
        firstRow(activity).findViewById(R.id.btnShare).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.share_dialog), shadowOf(dialog).getTitle().toString());
        // Renders the adapter's row for this position as the dialog would, so the label and icon
        // checks see what the user sees. Index 0 must be the WhatsApp entry and index 1 the
        // ringtone entry.
        TextView shown = (TextView) dialog.getListView().getAdapter().getView(item, null, dialog.getListView());
        assertEquals(item == 0 ? "Compartir por WhatsApp" : "Establecer como tono", shown.getText().toString());
        // Index 0 of getCompoundDrawables is the left drawable, so the icon must sit to the left
        // of the label.
        assertNotNull(shown.getCompoundDrawables()[0]);
        // Fires the dialog's item listener as a tap on that row would.
        shadowOf(dialog).clickOnItem(item);
    }

    private static void assertToast(int text) {
        // Only the most recent toast is compared, so a test expecting two toasts must reset
        // between them to prove the second one was shown.
        assertEquals(RuntimeEnvironment.getApplication().getString(text), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void boardListsEverySoundOfTheXmlInOrderAndLoadsTheAd() throws Exception {
        Activity activity = StartApp.launch().get();
        // The expected titles and their order are parsed straight from the XML file, not from the
        // app.
        NodeList items = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/res/xml/sounds.xml")).getElementsByTagName("item");
        ListView list = activity.findViewById(R.id.soundsList);

        assertEquals(items.getLength(), list.getAdapter().getCount());
        for (int i = 0; i < items.getLength(); i++) {
            // Passing a null convertView builds a fresh row for every position, including
            // positions that are not on screen.
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(((Element) items.item(i)).getAttribute("title"),
                    ((TextView) row.findViewById(R.id.txtSound)).getText().toString());
            assertTrue(row.findViewById(R.id.btnPlay).hasOnClickListeners());
            assertTrue(row.findViewById(R.id.btnShare).hasOnClickListeners());
        }
        // The AdView stub keeps the loaded request as its tag, so an AdRequest tag proves loadAd
        // was called.
        assertTrue(activity.findViewById(R.id.adView).getTag() instanceof AdRequest);
    }

    @Test
    public void playStartsTheRowSoundIgnoresTapsWhilePlayingAndPlaysAgainAfterStop() throws Exception {
        DataSource agua1 = DataSource.toDataSource("android.resource://net.zenretor.afistro/" + R.raw.agua1);
        // Registers a 1000 ms duration with no preparation delay for this source, so the shadow
        // player can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(agua1, new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Records every MediaPlayer the app creates, so the test can count creations and take the
        // newest one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ActivityController<? extends Activity> controller = StartApp.launch();
        View play = firstRow(controller.get()).findViewById(R.id.btnPlay);

        play.performClick();
        MediaPlayer playing = players.get(players.size() - 1);
        assertEquals(agua1, shadowOf(playing).getDataSource());
        assertTrue(playing.isPlaying());

        // A tap while the sound is still playing must create no new player.
        int created = players.size();
        play.performClick();
        assertEquals(created, players.size());

        // Stopping the activity must release the player, which the shadow reports as the END
        // state. After that, a tap must create and start a fresh player.
        controller.stop();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());
        play.performClick();
        assertTrue(players.get(players.size() - 1).isPlaying());
    }

    @Test
    public void whatsAppShareSendsTheCachedCopyOrSaysWhatsAppIsMissing() throws Exception {
        // Storage must be mounted, or sharing stops with the storage error; see the read-only and
        // unmounted test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity activity = StartApp.launch().get();
        File copy = new File(activity.getExternalCacheDir(), FIRST_COPY);

        // No app resolves the send intent yet, so this share ends in the WhatsApp error. The copy
        // in the cache must still match the raw resource byte for byte, so it is written before
        // the WhatsApp check.
        share(activity, 0);
        assertToast(R.string.error_whatsapp);
        assertArrayEquals(source("agua1.mp3"), Files.readAllBytes(copy.toPath()));

        // Makes the package manager answer an ACTION_SEND intent of type audio/mp3 with the
        // com.whatsapp package.
        ResolveInfo whatsApp = new ResolveInfo();
        whatsApp.activityInfo = new ActivityInfo();
        whatsApp.activityInfo.packageName = "com.whatsapp";
        shadowOf(activity.getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("audio/mp3"), whatsApp);
        // Overwrites the copy with a single byte. If the second share rewrote the file, the check
        // at the end would see the full sound again.
        Files.write(copy.toPath(), new byte[] {1});
        share(activity, 0);

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.whatsapp", sent.getPackage());
        // The stream extra must be the file URI of the cached copy, not a resource URI.
        assertEquals(Uri.fromFile(copy), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertArrayEquals("an existing copy is reused", new byte[] {1}, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void ringtoneIsCopiedRegisteredAndMadeTheDefault() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity activity = StartApp.launch().get();

        share(activity, 1);

        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), FIRST_COPY);
        assertArrayEquals(source("agua1.mp3"), Files.readAllBytes(copy.toPath()));
        // The first insert the app made through the content resolver is the media store row for
        // the copy.
        ShadowContentResolver.InsertStatement insert = shadowOf(activity.getContentResolver()).getInsertStatements().get(0);
        assertEquals("aFistro-Agua 1", insert.getContentValues().getAsString(MediaStore.MediaColumns.TITLE));
        assertEquals(copy.getAbsolutePath(), insert.getContentValues().getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(insert.getContentValues().getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE);
        // Removing the last path segment, the row id, from the default ringtone URI must give the
        // URI the insert went to. For example, .../media/1 becomes .../media, so the new row
        // became the default.
        assertEquals(insert.getUri(), Uri.parse(ringtone.toString().substring(0, ringtone.toString().lastIndexOf('/'))));
        assertToast(R.string.ringtone_confirm);
    }

    /** A media store that, as a phone's, keeps one row per file and refuses a second insert of it. */
    public static class OneRowPerFileMediaStore extends ContentProvider {
        /**
         * Maps a file path to its row id. Ids are 1, 2, … in insert order.
         */
        private final Map<String, Long> rows = new HashMap<>();

        @Override public boolean onCreate() { return true; }

        @Override public Uri insert(Uri uri, ContentValues values) {
            String path = values.getAsString(MediaStore.MediaColumns.DATA);
            // A second insert for the same path is refused with null, as the test's media store is
            // meant to do.
            if (rows.containsKey(path)) return null;
            // The id is taken as size + 1 before the put, so the first row gets 1.
            rows.put(path, rows.size() + 1L);
            return ContentUris.withAppendedId(uri, rows.get(path));
        }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns._ID});
            // Only an exact DATA = ? selection for a known path returns its id. Any other
            // selection gets an empty cursor.
            if (selection.equals(MediaStore.MediaColumns.DATA + "=?") && rows.containsKey(args[0])) cursor.addRow(new Object[] {rows.get(args[0])});
            return cursor;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void ringtoneSetASecondTimeKeepsTheRowOfTheCopy() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers the provider under the authority media, so the app's MediaStore calls reach it
        // instead of the shadow resolver's default handling.
        Robolectric.buildContentProvider(OneRowPerFileMediaStore.class).create("media");
        Activity activity = StartApp.launch().get();

        share(activity, 1);
        Uri first = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE);
        // This second insert for the same copy is refused. The test passes only if the app still
        // ends with the first row as the default and still confirms, rather than failing.
        share(activity, 1);

        assertEquals(first, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
        assertToast(R.string.ringtone_confirm);
    }

    @Test
    public void ringtoneThatCannotBeCopiedShowsTheRingtoneError() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity activity = StartApp.launch().get();
        File ringtones = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);
        // Replacing the Ringtones directory with a plain file makes the copy impossible. The
        // assertion guards that both steps really happened.
        assertTrue(ringtones.delete() && ringtones.createNewFile());

        share(activity, 1);

        assertToast(R.string.error_ringtone);
        // A failed copy must stop before any media store row is inserted.
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
    }

    @Test
    public void sharingWithoutWritableStorageSaysSoAndWritesNothing() throws Exception {
        Activity activity = StartApp.launch().get();

        // Read-only and unmounted storage must both count as not writable, one tried with each
        // share item.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        share(activity, 0);
        assertToast(R.string.error_sd);
        ShadowToast.reset();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        share(activity, 1);
        assertToast(R.string.error_sd);

        // Neither share may leave a file in the cache or in the Ringtones folder.
        assertFalse(new File(activity.getExternalCacheDir(), FIRST_COPY).exists());
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), FIRST_COPY).exists());
    }

    @Test
    public void aboutShowsTheInfoAndLegalTexts() throws Exception {
        Activity activity = StartApp.launch().get();

        // Selects the about item of the options menu as a user would. True means the activity
        // handled it.
        assertTrue(activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.menu_about, 0));

        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals(activity.getString(R.string.menu_about), shadowOf(about).getTitle().toString());
        // The raw files are decoded as UTF-8, the same charset readRawText uses, so the texts must
        // match exactly.
        assertEquals(new String(source("info.txt"), StandardCharsets.UTF_8),
                ((TextView) about.findViewById(R.id.info_text)).getText().toString());
        assertEquals(new String(source("legal.txt"), StandardCharsets.UTF_8),
                ((TextView) about.findViewById(R.id.legal_text)).getText().toString());
    }

    @Test
    public void rateOpensTheStorePageOrSaysThereIsNoStore() throws Exception {
        Activity activity = StartApp.launch().get();
        Window window = activity.getWindow();

        // By default Robolectric records startActivity whether or not anything can handle the
        // intent, so this first tap succeeds.
        window.performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.menu_rate, 0);
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(Uri.parse("market://details?id=net.zenretor.afistro"), rate.getData());

        // From here on, an intent nothing resolves makes startActivity throw
        // ActivityNotFoundException. The app must then start nothing and show the no-store toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        window.performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.menu_rate, 0);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertToast(R.string.error_play_store);
    }

    @Test
    public void volumeKeysAdjustMusicAndBackFinishes() throws Exception {
        Activity activity = StartApp.launch().get();
        AudioManager audio = activity.getSystemService(AudioManager.class);
        // Starts from 5 so that one step in each direction can be seen. This relies on the music
        // stream's maximum being above 5.
        int volume = 5;
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);

        // True means the activity consumed the key. The music volume must change by exactly one
        // step each way.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // The back key's return value is not checked; only that the activity is finishing.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
