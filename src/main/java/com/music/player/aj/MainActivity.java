/*
 * Lists the device's music tracks and opens the player screen for a tapped one. Storage read
 * permission gates the list: if it is already granted the list fills at once; otherwise the
 * activity either asks for it (request code 3) or sends the user to the app's settings page
 * (request code 4). Each result callback fills the list on success or closes the activity on
 * refusal. Fill_Array builds two parallel lists, titles for display and file paths for playback,
 * so a tapped row index picks the matching path to hand to ToPlay.
 */
package com.music.player.aj;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import java.io.File;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {

    SeekBar seekBar;
    Runnable runnable;
    MediaPlayer player;
    Handler handler = new Handler();
    ListView listView ;
    Cursor cursor = null;
    /**
     * Display titles, kept parallel to dataArray: entry k in each list belongs to the same track.
     */
    final ArrayList<String> listArray = new ArrayList<>();
    /**
     * File paths of the listed tracks; the whole list goes to ToPlay so it can step to the next
     * and previous tracks.
     */
    final ArrayList<String> dataArray = new ArrayList<>();

    /**
     * Extras key for the path list; ToPlay reads it through the same constant.
     */
    public static final String ARRAY_DATA = "array_data";

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        seekBar = findViewById(R.id.seekBar);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Only user drags seek; b is false when setProgress is called from animSeekBar, so
                // those updates don't feed back into seekTo.
                if(b && player != null)
                {
                    player.seekTo(i);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        listView = findViewById(R.id.listView);

        if(ContextCompat.checkSelfPermission(this,android.Manifest.permission.READ_EXTERNAL_STORAGE)==(PackageManager.PERMISSION_GRANTED))
        {
            Fill_Array();
        }
        else {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,android.Manifest.permission.READ_EXTERNAL_STORAGE))
            {
                // Request code 3 is matched in onRequestPermissionsResult.
                requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},3);

            }else {
                // Send the user to the app settings to grant storage access
                Intent p = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                p.setData(Uri.parse("package:"+getPackageName()));
                // Request code 4 is matched in onActivityResult, which decides by checking the
                // permission again rather than by resultCode.
                startActivityForResult(p,4);
            }
        }



        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {



                // The row index maps straight into dataArray because Fill_Array adds to both lists
                // together; for example, the third row plays dataArray.get(2).
                Uri uri = Uri.fromFile(new File(dataArray.get(i)));

                Intent in = new Intent(MainActivity.this,ToPlay.class);
                in.setData(uri);

                Bundle bundle = new Bundle();
                bundle.putStringArrayList(ARRAY_DATA,dataArray);
                // POS becomes ToPlay's loaded_position, the index its next and previous buttons
                // step from.
                bundle.putInt("POS",i);

                in.putExtras(bundle);

                startActivity(in);
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == 4)
        {
            // Returning from settings without the permission leaves nothing to list, so the
            // activity closes.
            if(ActivityCompat.checkSelfPermission(this,android.Manifest.permission.READ_EXTERNAL_STORAGE)!=(PackageManager.PERMISSION_GRANTED))
            {
                finish();
            }else {
                Fill_Array();
            }
        }

    }

    /**
     * Moves the bar to the player's position in milliseconds and, while the player is playing,
     * schedules itself again one second later; once playback stops, no new call is posted and the
     * chain ends.
     */
    public void animSeekBar(){
        if(player != null){
            seekBar.setProgress(player.getCurrentPosition());

            if(player.isPlaying()){
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        animSeekBar();
                    }
                };
                handler.postDelayed(runnable, 1000);
            }
        }
    }

    /**
     * Queries all external audio, keeps the rows flagged as music and shows their titles. The
     * lists are appended to, not cleared, so each call adds rows to whatever is already listed.
     */
    public void Fill_Array()
    {


        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        cursor = getContentResolver().query(uri, null, null, null, null);

        if(cursor != null && cursor.moveToFirst())
        {

            do {
                String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                String data = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));

                // A track goes into both lists or into neither, which keeps the two lists' indices
                // aligned.
                if(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.IS_MUSIC)).equals("1")){
                    listArray.add(title);
                    dataArray.add(data);
                }

            }while (cursor.moveToNext());

        }
        // The cursor is closed whether or not it had any rows.
        if(cursor != null)
            cursor.close();

        // The adapter reads listArray directly, so row positions match listArray and dataArray
        // indices.
        listView.setAdapter(new ArrayAdapter<String>(this,R.layout.custom_text_view,listArray));

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {


        if(requestCode == 3)
        {
            // An empty result array counts as a refusal, like a denial, and closes the activity.
            if(grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                Fill_Array();
            }
            else {
                finish();
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
