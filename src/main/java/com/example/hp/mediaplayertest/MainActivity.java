/*
 * Lists the device's music tracks and opens a player screen for the one the user taps. Storage
 * read permission comes first: if it is already granted the list is filled at once, if a rationale
 * should be shown it is requested at runtime, and otherwise the app's settings page is opened and
 * the permission is checked again on return. Fill_Array builds two parallel lists, one of titles
 * for display and one of file paths. A tap passes the tapped track's path, the whole path list and
 * the tapped index to ToPlay, which does the playing.
 */
package com.example.hp.mediaplayertest;

import android.Manifest;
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
import android.provider.Settings;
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

    MediaPlayer player;
    SeekBar seekBar;
    Handler handler = new Handler();
    Runnable runnable ;

    ListView listView;
    Cursor cursor = null;

    /**
     * listArray holds the titles shown in the list and dataArray the file paths at the same
     * indexes, so the row tapped at index i plays dataArray.get(i); the two lists must only ever
     * grow together.
     */
    final ArrayList<String> listArray = new ArrayList<>();
    final ArrayList<String> dataArray = new ArrayList<>();

    public static final String ARRAY_DATA = "array_data";
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

         seekBar = findViewById(R.id.seekBar);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Only user drags move playback, because setProgress calls made in code arrive
                // here with fromUser false.
                if(fromUser && player != null){
                    player.seekTo(progress);
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        listView =findViewById(R.id.listView);

       // Request code 3 is answered in onRequestPermissionsResult, and request code 4, the
       // settings screen, in onActivityResult; both paths end in Fill_Array or finish.
       if(ContextCompat.checkSelfPermission(MainActivity.this,Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
           Fill_Array();
       }else if(ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this,Manifest.permission.READ_EXTERNAL_STORAGE)){
           requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},3);
       }else{
           Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
           intent.setData(Uri.parse("package:" + getPackageName()));
           startActivityForResult(intent,4);
       }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // The tapped row's path becomes a file URI, which ToPlay reads from getData and
                // starts playing straight away.
                Uri uri = Uri.fromFile(new File(dataArray.get(i)));
                Intent intent = new Intent(MainActivity.this,ToPlay.class);
                intent.setData(uri);
                Bundle bundle = new Bundle();
                // The full path list and the index under "POS" let ToPlay step to the next or
                // previous track without querying again.
                bundle.putStringArrayList(ARRAY_DATA,dataArray);
                bundle.putInt("POS",i);
                intent.putExtras(bundle);
                startActivity(intent);

            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from the settings screen does not itself grant anything, so the permission is
        // checked again and the activity closes if it is still missing.
        if(requestCode == 4){
            if(ActivityCompat.checkSelfPermission(MainActivity.this,
                    Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){finish();}
            else Fill_Array();
        }
    }


    /**
     * Copies the player's position in milliseconds into the seek bar, then schedules itself again
     * 1000 ms later, but only while the player is playing, so the refresh ends once playback
     * stops.
     */
    public void animSeekBar(){
            if(player!=null){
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
     * Queries every audio row in external media storage and appends the kept rows to both lists,
     * then attaches an adapter over the titles; each call adds the rows again to what the lists
     * already hold.
     */
    public void Fill_Array(){

        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        cursor = getContentResolver().query(uri,null,null,null,null);

        // moveToFirst is false for an empty result, and the adapter is still set below, so the
        // list simply shows no rows.
        if(cursor!= null && cursor.moveToFirst()){
            int titles = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int datas = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
            int music = cursor.getColumnIndex(MediaStore.Audio.Media.IS_MUSIC);
            do{

                String title = cursor.getString(titles);
                String data = cursor.getString(datas);
                String value = cursor.getString(music);

                // IS_MUSIC is read as a string and only rows equal to "1" are kept, so ringtones
                // and other non-music audio are skipped. Title and path are added in the same step
                // to keep the indexes aligned.
                if(value.equals("1")){
                    listArray.add(title);
                    dataArray.add(data);
                }

            }while (cursor.moveToNext());
        }
        if(cursor!=null) cursor.close();

        listView.setAdapter(new ArrayAdapter<>(MainActivity.this, R.layout.custom_text_view, listArray));



    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if(requestCode==3){
            // An empty grantResults array, as when the request is cancelled, is treated as a
            // denial and closes the activity.
            if(grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
                Fill_Array();
            } else{
                finish();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
