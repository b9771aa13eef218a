/*
 * Shows a list of sounds read from an XML resource, plays the tapped one from the raw resources,
 * and lets the user share it or set it as the phone ringtone. onCreate builds the sound list, the
 * row adapter, one MediaPlayer and the two-item share adapter, and each row's listeners then use
 * those fields. Sharing copies the raw resource to a file named app name, dash, title, .mp3, in
 * either the external cache directory or the public ringtones directory. The create, has and
 * delete helpers all derive that same path, so an existing copy is reused rather than written
 * again. onStop releases the player, and the next play tap creates a new one.
 */
package net.zenretor.afistro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SoundBoardActivity extends Activity {
    /**
     * Share dialog adapter, built in onCreate and shown by every row's share button; its positions
     * match the order of items.
     */
    ListAdapter adapter;
    /**
     * Dialog choices in the order the share handler's switch expects: position 0 sends the file to
     * the app found by findWhatsAppClient, and position 1 sets it as the ringtone.
     */
    final ShareItem[] items = new ShareItem[] {new ShareItem("Compartir por WhatsApp", R.drawable.btn_whatsapp),
            new ShareItem("Establecer como tono", R.drawable.btn_ringtone)};

    private SoundAdapter m_adapter;
    private ArrayList<Sound> sounds;
    /**
     * Single player shared by every row; it is null after onStop until the next play tap recreates
     * it.
     */
    private MediaPlayer mp;

    /**
     * Used by onKeyDown to route the volume keys to the music stream.
     */
    private AudioManager audio;
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sound_board);

        AdView ad = findViewById(R.id.adView);

        ad.loadAd(new AdRequest());

        audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Parsed once here; the adapter keeps this same ArrayList, so rows follow the XML order.
        sounds = prepareListFromXml();
        ListView list = findViewById(R.id.soundsList);
        m_adapter = new SoundAdapter(this, R.layout.soundlist_row, sounds);
        list.setAdapter(m_adapter);

        // Created empty so the first play tap finds a non-null player; that tap releases it and
        // replaces it with one built for the chosen sound.
        mp = new MediaPlayer();

        adapter = new ArrayAdapter<ShareItem>(this,
                android.R.layout.select_dialog_item, android.R.id.text1,
                items) {
            // Adds each choice's icon to the left of its text in the dialog row.
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView tv = v.findViewById(android.R.id.text1);
                tv.setCompoundDrawablesWithIntrinsicBounds(items[position].icon, 0, 0, 0);

                // Converts 5 dp to pixels with rounding: at density 2.0, 5 * 2.0 + 0.5 = 10.5 is
                // cast to 10 px; at 1.5, 8.0 gives 8 px.
                int dp5 = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
                tv.setCompoundDrawablePadding(dp5);

                return v;
            }
        };
    }  
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_afistro, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The two handled items and any other id all return true, so the menu selection is
        // reported as consumed in every case.
        switch(item.getItemId()){
        case R.id.menu_about:
            AboutDialog about = new AboutDialog(this);
            about.setTitle(R.string.menu_about);
            about.show();
            break;
        case R.id.menu_rate:
            // Opening the market URI throws when no activity can handle it, and the catch turns
            // that into a toast.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=net.zenretor.afistro")));
            }catch(Exception e){
                Toast.makeText(getApplicationContext(), R.string.error_play_store, Toast.LENGTH_LONG).show();
            }
            break;
        }

        return true;
    }
    /**
     * Returns a send intent of type audio/mp3 bound to the first default-matching activity whose
     * package name contains "whatsapp", or null when none matches; the caller attaches the file
     * and starts it.
     */
    private Intent findWhatsAppClient() 
    { 
        Intent waIntent = new Intent(Intent.ACTION_SEND); 
        waIntent.setType("audio/mp3"); 

        PackageManager pm = getPackageManager(); 
        List<ResolveInfo> infos = pm.queryIntentActivities(waIntent, PackageManager.MATCH_DEFAULT_ONLY); 
        String packageName; 

        for ( ResolveInfo ri : infos ) {
            // Lowercased with a fixed locale so the contains check does not depend on the device
            // language.
            packageName = ri.activityInfo.packageName.toLowerCase(new Locale("es","ES")); 
            if ( packageName != null && packageName.contains("whatsapp") ) { 
                waIntent.setPackage(packageName); 
                return waIntent; 
            } 
        } 

        return null; 
    } 

    /**
     * Copies the sound's raw resource to the shared path and returns its absolute path, or null
     * after an IOException. The resource is looked up by the sound's name; a name with no resource
     * gives id 0, and openRawResource then throws a runtime exception that is not caught here and
     * reaches the caller's catch.
     */
    private String createExternalStoragePublicFile(Sound sound, boolean ringtone) {
        // Pick the public ringtones directory or the external cache directory.
        File path = null; 
        if(ringtone)
            path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);
        else
            path = getExternalCacheDir();

        // Built the same way in the delete and has helpers; changing the name here alone would
        // stop existing copies from being found.
        File file = new File(path, getString(R.string.app_name) + "-" +sound.getTitle() + ".mp3");

        try {
            // Make sure the target directory exists.
            path.mkdirs();
            int sonido = getResources().getIdentifier(sound.getSound(),
                    "raw", getPackageName()); 

            InputStream in = getResources().openRawResource(sonido);
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    // Transfer bytes from in to out
                    byte[] buf = new byte[8192];
                    int len;
                    // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                    while ((len = in.read(buf)) > 0)
                        out.write(buf, 0, len);
                } finally {
                    // The nested finally blocks close the output and then the input, even when a
                    // read or write fails.
                    out.close();
                }
            } finally {
                in.close();
            }
            
            return file.getAbsolutePath();
        } catch (IOException e) {
            // A partial copy would be reused by the next share, which checks only that it exists.
            file.delete();
        }

        return null;
    }

    /**
     * Removes the copy at the same derived path; the result of delete is ignored, so a missing
     * file is not an error.
     */
    void deleteExternalStoragePublicFile(Sound sound, boolean ringtone) {
        // Pick the public ringtones directory or the external cache directory.
        File path = null; 
        if(ringtone)
            path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);
        else
            path = getExternalCacheDir();

        File file = new File(path, getString(R.string.app_name) + "-" +sound.getTitle() + ".mp3");

        file.delete();
    }

    /**
     * Returns the absolute path of an earlier copy, or null if there is none; only existence is
     * checked, not size or content.
     */
    private String hasExternalStoragePublicFile(Sound sound, boolean ringtone) {
        // Pick the public ringtones directory or the external cache directory.
        File path = null; 
        if(ringtone)
            path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);
        else
            path = getExternalCacheDir();

        File file = new File(path, getString(R.string.app_name) + "-" +sound.getTitle() + ".mp3");

        return file.exists() ? file.getAbsolutePath() : null;
    }


    /**
     * True only in MEDIA_MOUNTED; a read-only mount or any other state returns false, since both
     * share choices must write the copy.
     */
    private boolean checkExternalStorageAvailable() {
        boolean mExternalStorageAvailable = false;  boolean mExternalStorageWriteable = false;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            mExternalStorageAvailable = true;mExternalStorageWriteable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }

        return mExternalStorageAvailable && mExternalStorageWriteable;
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Stops and releases the player when the activity stops; setting it to null tells the play
        // handler to make a new one.
        if(mp != null){
            if(mp.isPlaying())
                mp.stop();
            mp.release();
            mp = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the volume keys return true; every other key returns false, so the default handling
        // still runs.
        boolean handled = true;

        switch(keyCode){
        case KeyEvent.KEYCODE_VOLUME_UP:
            audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, 
                    AudioManager.ADJUST_RAISE, 
                    AudioManager.FLAG_SHOW_UI);
            break;
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, 
                    AudioManager.ADJUST_LOWER, 
                    AudioManager.FLAG_SHOW_UI);
            break;
        case KeyEvent.KEYCODE_BACK:
            // After finish() this case falls through into default, so back is also reported as
            // unhandled.
            finish();
        default:
            handled = false;
        }

        return handled;
    }
    /**
     * Walks the sounds XML resource with a pull parser and makes one Sound per item element from
     * its title and sound attributes; a missing attribute gives a null field.
     */
    public ArrayList<Sound> prepareListFromXml() {
        ArrayList<Sound> sounds = new ArrayList<Sound>();
        XmlResourceParser soundslistXml = getResources().getXml(R.xml.sounds);

        // Starts at -1 so the first pass skips the tag check and only calls next(), which moves to
        // the first real event.
        int event = -1;
        String node = null;
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                node = soundslistXml.getName();
                if(node.equals("item")) {
                    String title = soundslistXml.getAttributeValue(null, "title");
                    String sound = soundslistXml.getAttributeValue(null, "sound");

                    sounds.add(new Sound(title, sound));
                } 
            }
            try{ 
                // Exceptions from next() are ignored, leaving event unchanged for the following
                // pass.
                event = soundslistXml.next(); 
            }catch(Exception e){}
        }
        soundslistXml.close();

        return sounds;
    }

    /**
     * Binds each row to a Sound: a title text, a play button and a share button. The listeners are
     * set again on every bind, so a recycled row acts on the sound at its current position.
     */
    private class SoundAdapter extends ArrayAdapter<Sound> {

        /**
         * The same list passed to the superclass, read directly by getView.
         */
        private ArrayList<Sound> items;
        public SoundAdapter(Context context, int textViewResourceId, ArrayList<Sound> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Inflates a row only when the list has none to recycle.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.soundlist_row, null);
            }
            final Sound sound = items.get(position);
            if (sound != null) {
                TextView tt = v.findViewById(R.id.txtSound);
                if (tt != null) {
                    tt.setText(sound.getTitle());                            
                }

                ImageView btn = v.findViewById(R.id.btnPlay);

                if(btn != null){
                    btn.setOnClickListener(new OnClickListener(){
                        @Override
                        public void onClick(View view) {
                            // The raw resource id is looked up by the sound's name at tap time; it
                            // is 0 if there is no such resource.
                            int sonido = getResources().getIdentifier(sound.getSound(),
                                    "raw", getPackageName());
                            if(mp == null)
                                mp = new MediaPlayer();

                            // A tap while a sound is playing is ignored; otherwise the old player
                            // is released and replaced by one created for this sound.
                            if(!mp.isPlaying()){
                                try {
                                    mp.release();
                                    // create returns null when the resource cannot be prepared;
                                    // start then throws, the catch swallows it, and mp stays null
                                    // until the next tap makes a new player.
                                    mp = MediaPlayer.create(view.getContext(), sonido);
                                    mp.start();

                                } catch (Exception e) {		
                                }		
                            }
                        }
                    });
                }

                ImageView btnShare = v.findViewById(R.id.btnShare);
                if(btnShare != null){
                    btnShare.setOnClickListener(new OnClickListener(){
                        @Override
                        public void onClick(View view) {

                            // Shows the two-choice dialog; the item index passed back is the
                            // position in items.
                            new AlertDialog.Builder(getContext())
                            .setTitle(R.string.share_dialog)
                            .setAdapter(adapter, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int item) {
                                    // Checked before either choice, because both write the copy to
                                    // external storage.
                                    if(checkExternalStorageAvailable()){
                                        switch(item) {
                                        case 0:
                                            try{
                                                // Reuses a cached copy if one exists, or else writes
                                                // one. If a client is found, a null path from a
                                                // failed copy makes new File below throw, and the
                                                // catch shows the storage error.
                                                String filePath = hasExternalStoragePublicFile(sound, false);
                                                if (filePath == null)
                                                    filePath = createExternalStoragePublicFile(sound, false);

                                                Intent whatsAppIntent = findWhatsAppClient();

                                                if( whatsAppIntent != null ){ 
                                                    File f = new File(filePath);
                                                    Uri soundUri = Uri.fromFile(f); 
                                                    whatsAppIntent.putExtra(Intent.EXTRA_STREAM, soundUri); 
                                                    startActivity(whatsAppIntent);
                                                }else{
                                                    Toast.makeText(getApplicationContext(), R.string.error_whatsapp, Toast.LENGTH_LONG).show();
                                                }
                                            }catch(Exception e){
                                                Toast.makeText(getApplicationContext(), R.string.error_sd, Toast.LENGTH_LONG).show();
                                            }
                                            break;
                                        case 1:
                                            try{
                                                // Uses the public ringtones directory rather than
                                                // the cache, so the copy is kept outside the app's
                                                // cache.
                                                String filePath = hasExternalStoragePublicFile(sound, true);
                                                if (filePath == null)
                                                    filePath = createExternalStoragePublicFile(sound, true);

                                                File f = new File(filePath);

                                                // Registers the file in the media store, flagged
                                                // only as a ringtone, then makes its row's URI the
                                                // default phone ringtone.
                                                ContentValues values = new ContentValues();
                                                values.put(MediaStore.MediaColumns.DATA, f.getAbsolutePath());
                                                values.put(MediaStore.MediaColumns.TITLE, "aFistro" + "-" + sound.getTitle());
                                                values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
                                                values.put(MediaStore.Audio.Media.ARTIST, "aFistro");
                                                values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                                                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                                                values.put(MediaStore.Audio.Media.IS_ALARM, false);
                                                values.put(MediaStore.Audio.Media.IS_MUSIC, false);

                                                // Picks the internal or external audio table from
                                                // the file's path.
                                                Uri uri = MediaStore.Audio.Media.getContentUriForPath(f.getAbsolutePath());
                                                Uri newUri = getContentResolver().insert(uri, values);
                                                if (newUri == null) {
                                                    // The store refuses a second row for a file it
                                                    // holds, so the earlier row is used. If there is
                                                    // none, getLong throws and the catch reports it.
                                                    Cursor c = getContentResolver().query(uri, new String[] {MediaStore.MediaColumns._ID},
                                                            MediaStore.MediaColumns.DATA + "=?", new String[] {f.getAbsolutePath()}, null);
                                                    try {
                                                        c.moveToFirst();
                                                        newUri = ContentUris.withAppendedId(uri, c.getLong(0));
                                                    } finally {
                                                        c.close();
                                                    }
                                                }

                                                // Any exception in this case, whether from the copy,
                                                // the insert, the query or this call, ends in the
                                                // ringtone error toast.
                                                RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_RINGTONE, newUri);
                                                Toast.makeText(getApplicationContext(), R.string.ringtone_confirm, Toast.LENGTH_LONG).show();
                                            }catch(Exception e){
                                                Toast.makeText(getApplicationContext(), R.string.error_ringtone, Toast.LENGTH_LONG).show();
                                            }
                                            break;
                                        }
                                    }else{
                                        Toast.makeText(getApplicationContext(), R.string.error_sd, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }).show();
                        }
                    });
                }
            }
            return v;
        }
    }
}
