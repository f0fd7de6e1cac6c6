/*
 * Plays one track from a list of file paths handed over by MainActivity, with next, previous and
 * play/stop buttons and a seek bar that animSeekBar refreshes every second. start_Music replaces
 * the single MediaPlayer for each new track. resume_player builds a fresh player at the seek bar's
 * position after play_icon has stopped playback, with the stopped flag telling the seek bar
 * listener when it must leave the player alone. loaded_position is the index into data_array that
 * the buttons move. A chosen background image's display name is written to a text file on external
 * storage; when the screen opens, that name is read back and looked up in the media store images
 * to show the image.
 */
package com.example.hp.mediaplayertest;

import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class ToPlay extends AppCompatActivity {

    Runnable runnable;
    MediaPlayer player;
    SeekBar seekBar;
    ImageView imageView;

    ImageView nextIcon,preIcon,playIcon;

    Handler handler = new Handler();
    int current_SeekBar_Position;

    /**
     * URI of the track most recently started by start_Music; play_icon passes it to resume_player
     * to rebuild the player after a stop.
     */
    Uri current_media;

    File f ;
    ArrayList<String> data_array = new ArrayList<>();

    /**
     * Index in data_array of the current track, taken from "POS" and moved by the next and
     * previous buttons before they call their methods.
     */
    int loaded_position;

    // True while play_icon has the player stopped. A stopped MediaPlayer takes no start or seekTo.
    boolean stopped;

    String dataBackground = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_to_play);

        seekBar = findViewById(R.id.seekBar2);
        imageView = findViewById(R.id.viewimage);

        nextIcon = findViewById(R.id.next_icon);
        preIcon = findViewById(R.id.previes_icon);
        playIcon = findViewById(R.id.play_icon);


        nextIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The index is raised before next_icon runs, and next_icon wraps it back to 0 once
                // it passes the end of the list.
                loaded_position +=1;
                next_icon(loaded_position);
            }
        });

        preIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The decrement happens inside the argument, so at index 0 the call gets -1, plays
                // nothing, and previews_icon resets the field to 0.
                previews_icon(loaded_position -=1);
            }
        });

        playIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    play_icon();
            }
        });

        Intent intent = getIntent();



        loaded_position = intent.getIntExtra("POS",0);

        data_array = intent.getStringArrayListExtra(MainActivity.ARRAY_DATA);

        // The first track starts before the seek bar listener below is attached, so the first
        // setProgress from animSeekBar reaches no listener.
        start_Music(intent.getData());


        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Any progress change restarts a paused player, whether it came from the user or
                // from animSeekBar, unless play_icon stopped it. Only user drags move the playback
                // position.
                if(player!=null && !stopped && !player.isPlaying()){

                       player.start();

                }

                if(fromUser && player!=null && !stopped) {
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

        f = new File(Environment.getExternalStorageDirectory().getPath() + "/Zozo.txt");
        appliedBackground();

    }

    /**
     * Besides copying the position into the seek bar, this shows the play icon while playing and
     * creates the self-rescheduling runnable on the first call made during playback.
     */
    public void animSeekBar(){
        if(player!=null){
            seekBar.setProgress(player.getCurrentPosition());
            current_SeekBar_Position = player.getCurrentPosition();

            if(player.isPlaying()){
                playIcon.setImageResource(R.drawable.play_icon);
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        animSeekBar();
                    }
                };

            }

        }

        // Once a runnable has been created, it stays set, so the 1000 ms refresh keeps running
        // after playback stops, until onDestroy removes it.
        if(runnable!=null) handler.postDelayed(runnable, 1000);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The player is set to null so the null checks in animSeekBar skip it.
        if(player!=null) player.release();
        player =null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // However the screen closes, the refresh loop ends and the player is released.
        handler.removeCallbacksAndMessages(null);
        if(player!=null){
            player.release();
            player = null;
        }
    }


    /**
     * The parameter picks the track and the field decides the wrap. With 5 paths and the field at
     * 4, the next button makes it 5: nothing plays, "To first" is shown, the field becomes 0, and
     * the recursive call plays index 0.
     */
    public void next_icon(int loaded_position){

        if(data_array!=null){
                if(loaded_position < data_array.size()){
                            Toast.makeText(ToPlay.this, "NEXT PLAYER", Toast.LENGTH_LONG).show();
                            start_Music(Uri.fromFile(new File(data_array.get(loaded_position))));
                        }

                 }
        // past the end of the list, wrap around to the first track
        if(this.loaded_position >= data_array.size()){
                    Toast.makeText(ToPlay.this,"To first",Toast.LENGTH_LONG).show();
                    this.loaded_position =0;
                    next_icon(this.loaded_position);
                }
        }

        /**
         * Plays the track at the given index when the list exists and the index is not negative; a
         * negative index plays nothing and only resets the field to 0.
         */
        public void previews_icon(int loaded_position){

                if(data_array!=null && loaded_position >= 0) start_Music(Uri.fromFile(new File(data_array.get(loaded_position))));
                else if(this.loaded_position < 0) this.loaded_position =0;

         }


        /**
         * A stop sets stopped, and a stopped MediaPlayer cannot simply be started again, so any
         * press while the player is not playing rebuilds it through resume_player at the seek
         * bar's current progress.
         */
        public void play_icon(){
                if(player==null)    return;
                else if(player.isPlaying()){
                            player.stop();
                            stopped = true;
                            playIcon.setImageResource(R.drawable.pause_icon);
                        }
                else {
                            resume_player(current_media,seekBar.getProgress());
                            playIcon.setImageResource(R.drawable.play_icon);
                        }
        }


        /**
         * Releases any earlier player before creating the next one, so only one track plays at a
         * time. The seek bar's maximum is set to the duration in milliseconds, which lets progress
         * values be passed straight to seekTo.
         */
        public void start_Music(Uri data_url){

                if(player!=null){
                        player.release();
                        player = null;
                    }

                player = MediaPlayer.create(getApplicationContext(), data_url);
                // A missing or unplayable file gives no player, and nothing plays.
                if(player==null) return;
                // Clearing stopped lets the seek bar listener start and seek this new player
                // again.
                stopped = false;
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                int duration = player.getDuration();
                seekBar.setMax(duration);
                player.start();
                animSeekBar();

                // current_media changes only after a player was created, because a failed create
                // returns early, so the play button keeps the last playable track.
                current_media = data_url;
        }

        /**
         * Does nothing without a current player. Otherwise it releases it and creates a new one
         * positioned at seek: with the bar at 30000, the new player seeks to 30000 ms and then
         * starts.
         */
        public void resume_player(Uri uri,int seek){
                if(player!=null) {

                        player.release();
                        player = MediaPlayer.create(getApplicationContext(), uri);
                        stopped = false;
                        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        int dur = player.getDuration();
                        seekBar.setMax(dur);
                        seekBar.setProgress(seek);
                        player.seekTo(seek);
                        player.start();
                }

        }


    /**
     * Overwrites the file with the chosen name; a null name still creates or empties the file,
     * leaving no name saved.
     */
    public void saveBackground(String name){

        f = new File(Environment.getExternalStorageDirectory().getPath() + "/Zozo.txt");

        try {

                    f.setWritable(true);
                    FileWriter writer = new FileWriter(f);

                    if (name != null)
                             writer.write(name);

                    writer.close();

                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
    }

    // reads the saved background image name and shows that image
    protected void appliedBackground() {
                // A missing or unreadable file is reported in a Toast, and savedName keeps
                // its initial value.
                String savedName = "" ;
                f =new File(Environment.getExternalStorageDirectory().getPath() + "/Zozo.txt");
                try {
                        FileReader reader = new FileReader(f);
                        BufferedReader breader = new BufferedReader(reader);
                        // All lines are joined with no separator, so a file written by
                        // saveBackground yields exactly the saved name.
                        while(breader.ready()) {
                                savedName +=breader.readLine();
                                savedName.trim();
                            }
                        breader.close();
                        Toast.makeText(this,savedName,Toast.LENGTH_LONG).show();
                    }
                catch (IOException ex){
                        Toast.makeText(this,"Error :"+ex.getMessage(),Toast.LENGTH_LONG).show();
                    }

                // savedName is never null here; it stays empty when nothing was saved or the read
                // failed, and then no image lookup is made.
                dataBackground = savedName;

                if(dataBackground !=null && !dataBackground.isEmpty()){
                        link_image(dataBackground);
                }

            }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.menu_, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId()==R.id.chose_background){

            Intent intent =new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            // Request code 2 is handled in onActivityResult, which shows and records the picked
            // image.
            startActivityForResult(intent,2);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if(requestCode==2 && data!=null){
            String name = null;
            Cursor cursor;
            // The picked image is shown at once, and its DISPLAY_NAME column is then read from the
            // provider. If that read fails, name stays null and saveBackground records no name.
            imageView.setImageURI(data.getData());
            cursor = getContentResolver().query(data.getData(),null,null,null,null);
            if(cursor!=null && cursor.getCount()!=0){
                cursor.moveToFirst();

                try {
                     name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
                    }catch (Exception ex){
                        Log.e("hiho",ex.getMessage());
                    }

            }
            if(cursor!=null) cursor.close();
            saveBackground(name);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Finds the first image whose DISPLAY_NAME matches the saved name with a LIKE pattern that
     * holds no wildcards, then shows the file at that row's DATA path. If no row matches, data
     * stays empty.
     */
    public void link_image(String name){

        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        Cursor cursor = getContentResolver().query(uri,null,MediaStore.Images.Media.DISPLAY_NAME +
                " like ?",new String[]{name},null);

        String data ="";
        if(cursor!=null && cursor.moveToFirst()){
           data = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
        }
        if(cursor!=null) cursor.close();



        Uri uri2 = Uri.fromFile(new File(data));
        imageView.setImageURI(uri2);


    }
}
