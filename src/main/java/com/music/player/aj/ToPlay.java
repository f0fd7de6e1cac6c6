/*
 * Plays one track from a list of file paths handed over by MainActivity, with a seek bar, a
 * play/stop toggle, next and previous buttons, and a background image remembered across launches.
 * start_Music replaces the current MediaPlayer and starts the one-second animSeekBar loop that
 * keeps the bar in step with playback. loaded_position indexes data_array; the buttons change it
 * before calling next_icon or previews_icon. play_icon stops the player and sets stopped, and
 * resume_player rebuilds the player from current_media at the bar's progress. A menu pick saves
 * the image's display name to a text file on external storage; appliedBackground reads it back on
 * creation and link_image finds that image in the media store.
 */
package com.music.player.aj;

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

    ImageView imageView;
    SeekBar seekBar;
    MediaPlayer player;
    Runnable runnable;
    Handler handler = new Handler();
    /**
     * URI last started by start_Music; resume_player reloads from it because a stopped player must
     * be rebuilt.
     */
    Uri current_media;
    /**
     * Text file holding the saved background image name; each method that uses it assigns it
     * again.
     */
    File f;

    /**
     * Playback position in milliseconds, recorded on each animSeekBar tick.
     */
    int current_SeekBar_Position;
    /**
     * Replaced in onCreate by the intent extra, which may be null if the extra is absent.
     */
    ArrayList<String> data_array = new ArrayList<>();

    /**
     * Index into data_array of the current track; starts at the POS extra, or 0 without it.
     */
    int loaded_position;

    // True while play_icon has the player stopped. A stopped MediaPlayer takes no start or seekTo.
    boolean stopped;

    //Icon
    ImageView nextIcon;
    ImageView preIcon;
    ImageView playIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_to_play);

        seekBar = findViewById(R.id.seekBar2);
        imageView = findViewById(R.id.viewimage);

        // Initialise icon
        nextIcon = findViewById(R.id.next_icon);
        preIcon = findViewById(R.id.previes_icon);
        playIcon = findViewById(R.id.play_icon);

        nextIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // The index moves first; next_icon wraps it to 0 once it passes the end.
                loaded_position++;
                next_icon(loaded_position);
            }
        });

        preIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The index moves first; previews_icon puts it back to 0 when it goes negative,
                // and nothing new plays.
                loaded_position--;
                previews_icon(loaded_position);
            }
        });


        playIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                play_icon();
            }
        });

        Intent i = getIntent();
        loaded_position = i.getIntExtra("POS",0);
        data_array = i.getStringArrayListExtra(MainActivity.ARRAY_DATA);

        Uri uri= i.getData();
        // The tapped track starts playing as soon as the screen opens.
        start_Music(uri);



        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                // Any progress change, including the updates animSeekBar makes itself, starts a
                // player that is not playing, unless play_icon stopped it.
                if(player!=null && !stopped && player.isPlaying() == false)
                    player.start();

                // A seek only follows a user drag; while stopped, a drag moves only the bar, and
                // play_icon later resumes from there.
                if(b && player!=null && !stopped)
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

        f = new File(Environment.getExternalStorageDirectory().getPath()+"/Zozo.txt");


        // The saved background is applied every time the screen is created.
        appliedBackground();
    }

    /**
     * Sets the bar and the recorded position from the player and, while playing, shows the playing
     * icon and builds the runnable that calls this method again.
     */
    public void animSeekBar(){
        if(player != null){
            seekBar.setProgress(player.getCurrentPosition());

            current_SeekBar_Position = player.getCurrentPosition();
            if(player.isPlaying())
            {
                playIcon.setImageResource(R.drawable.play_icon);
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        animSeekBar();
                    }
                };
            }
        }

        // Once runnable has been set it stays non-null, so from then on the update loop keeps
        // rescheduling every second even while paused, until onDestroy removes it.
        if(runnable != null)
            handler.postDelayed(runnable, 1000);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Releasing here stops audio as the screen leaves; onDestroy then finds player null and
        // skips its own release.
        if(player != null)
            player.release();
        player = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // However the screen closes, the update loop ends and the player is released.
        handler.removeCallbacksAndMessages(null);
        if(player != null)
        {
            player.release();
            player = null;
        }
    }

    /**
     * Plays the path at position when it is in range. Example: with 5 paths and loaded_position 4,
     * a press makes it 5, so nothing plays at first; the check below then wraps it to 0 and the
     * recursive call plays the first path.
     */
    public void  next_icon(int position){

        if(data_array != null && position < data_array.size()) {
            Toast.makeText(this, "NEXT PLAYER",Toast.LENGTH_LONG).show();
            Uri uri = Uri.fromFile(new File(data_array.get(position)));
            start_Music(uri);
        }


        // This checks loaded_position, not the parameter; the button passes loaded_position
        // itself, so both hold the same value.
        if(loaded_position >= data_array.size())
        {
            Toast.makeText(this, "To first",Toast.LENGTH_LONG).show();
            loaded_position = 0;
            next_icon(loaded_position);
        }
    }

    public void previews_icon(int position)
    {
        // Only the lower bound is checked here; a negative index plays nothing and is reset below.
        if(data_array!=null && position >= 0) {
            Uri uri = Uri.fromFile(new File(data_array.get(position)));
            start_Music(uri);
        }
        else if(loaded_position < 0)
            loaded_position = 0;
    }

    /**
     * Toggles playback. A playing player is stopped, not paused, so starting again needs a new
     * player, which resume_player builds. The stopped flag keeps the seek bar listener from
     * starting or seeking the stopped player.
     */
    public void play_icon(){

        if(player!= null)
        {
            if(player.isPlaying())
            {
                player.stop();
                stopped = true;

                playIcon.setImageResource(R.drawable.pause_icon);
            }
            else {
                // The bar's progress holds where playback stood, or where the user dragged it
                // while stopped.
                resume_player(current_media,seekBar.getProgress());

                playIcon.setImageResource(R.drawable.play_icon);
            }
        }
    }

    public void start_Music(Uri uri){

        if(player != null)
        {
            player.release();
            player = null;
        }
        // The previous player was released above, so only one player holds the audio at a time.
        player = MediaPlayer.create(getApplicationContext(),uri);
        // A missing or unplayable file gives no player, and nothing plays.
        if(player == null)
            return;
        stopped = false;
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The bar's range is the track length in milliseconds, so progress and playback position
        // use the same units.
        seekBar.setMax(player.getDuration());
        player.start();
        animSeekBar();
        // current_media changes only after a player was created, so resume_player always reloads a
        // track that opened.
        current_media=uri;
    }

    /**
     * Does nothing when no player exists. Otherwise it swaps in a fresh player for uri and starts
     * at last_position; for example, stopping at 42000 ms and pressing play again resumes at 42000
     * ms.
     */
    public void resume_player(Uri uri,int last_position){


        if(player != null)
        {
            player.release();
            player = MediaPlayer.create(getApplicationContext(),uri);
            stopped = false;
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            seekBar.setMax(player.getDuration());
            seekBar.setProgress(last_position);
            player.seekTo(last_position);
            player.start();
        }
    }

    /**
     * Overwrites the file with the given name. A null name leaves the file empty, and
     * appliedBackground then shows no image. Write errors appear as a toast.
     */
    public void saveBackground(String file_name){

        f = new File(Environment.getExternalStorageDirectory().getPath()+"/Zozo.txt");



        try {
            f.setWritable(true);
            FileWriter fileWriter =  new FileWriter(f);
            if(file_name != null)
              fileWriter.write(file_name);
            fileWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(),e.getMessage(),Toast.LENGTH_LONG).show();
        }



    }


    //Get image name

    String dataBackground = null;


    /**
     * Joins every line of the saved file into one name. If the file can't be read, an error toast
     * shows and the name stays empty, so no image is looked up.
     */
    protected void appliedBackground(){

        String savedName = "";
        f = new File(Environment.getExternalStorageDirectory().getPath()+"/Zozo.txt");

        FileReader fr = null;
        try {
            fr = new FileReader(f);
            BufferedReader bufferedReader = new BufferedReader(fr);

            while (bufferedReader.ready())
            {
                savedName = savedName+bufferedReader.readLine();
                savedName.trim();
            }
            bufferedReader.close();

            Toast.makeText(this, savedName, Toast.LENGTH_LONG).show();

        } catch (IOException e) {

            Toast.makeText(this, "Error :"+e.getMessage(), Toast.LENGTH_LONG).show();
        }

        dataBackground = savedName;

        if(dataBackground!=null && !dataBackground.isEmpty()){
            link_image(dataBackground);
        }
    }

    // Initialize Menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.menu_,menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        switch (item.getItemId()){
            case R.id.chose_background:

                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                // Request code 2 is matched in onActivityResult.
                startActivityForResult(intent,2);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {

        if(requestCode == 2 && data != null)
        {

            String nameImage = null;

            // The picked image shows at once; the saved name only matters when the screen is next
            // created.
            imageView.setImageURI(data.getData());
            Cursor cursor = getContentResolver().query(data.getData(),null,null,null,null);
            if(cursor != null &&  cursor.getCount() != 0)
            {
                cursor.moveToFirst();

                try {
                    // If reading the display name fails, the error is logged and nameImage stays
                    // null, so the saved file ends up empty.
                    nameImage  = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME));

                }catch (Exception e){
                    Log.e("hiho",e.getMessage());
                }

            }
            if(cursor != null)
                cursor.close();

            // Remember the chosen image name

            saveBackground(nameImage);

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Looks up images whose _display_name matches str through LIKE and shows the file path from
     * the first matching row.
     */
    public void link_image(String str){

        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor_buffer = getContentResolver().query(images,null,"_display_name like ?",new String[]{str},null);

        String p = "";
        if(cursor_buffer != null && cursor_buffer.moveToFirst())
        {
            p = cursor_buffer.getString(cursor_buffer.getColumnIndex(MediaStore.Images.Media.DATA));
        }
        if(cursor_buffer != null)
            cursor_buffer.close();


        Uri uri = Uri.fromFile(new File(p));
        imageView.setImageURI(uri);
    }
}
