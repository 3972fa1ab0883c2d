package uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util.Item;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util.Library;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util.MLog;

/**
 * Encapsulates the Media Player and some utility methods, conveniently including audio focus management.
 */
public class Player {

    /**
     * 	Audio player used to play current item.
     */
    MediaPlayer          player;

    /**
     * 	The Activity that we're running in;  needed for UI interaction.
     */
    Sublime activity;

    /**
     * 	When set, the next completed seek does not resume playback.
     */
    static boolean         dontPlayOnSeek = false;

    /**
     * Read only by play(), where it enables the headphone and airplane-mode warning for meditation
     * items.
     */
    public static boolean         starting = false;

    /**
     * Static, so the resume point is kept when a new Player is made. play() resets it to 0 only
     * when the URI differs from lastURI, and completion also resets it to 0.
     */
    public static int       currentPosition    = 0;
    /**
     * Compared with the new URI in play() to decide whether to keep currentPosition.
     */
    static Uri       lastURI    = null;
    /**
     * 	Source URI of the selected audio stream.
     */
    Uri       uri        = null;

    /**
     * seekTo() sets this, and onContinuePlaying() clears it. While it is set, onContinuePlaying()
     * starts the player instead of issuing another seek.
     */
    boolean   pendingSeek = false;

    /**
     * 	Last time we passed for restarting playback.
     */
    long      lastPlay   = -1;

    /**
     * The listener of the focus request that play() made; release() gives the focus up.
     */
    FocusListener focusListener;

    /**
     * Start or resume playing from the current position, assuming we're
     * in a good state.
     */
    public void startPlayer(){

        // The Throwable only records the calling stack in the log; nothing is thrown.
        MLog.info("Starting player", new Throwable());

        if (player == null) MLog.error("Null player!");
        else {

            if (activity == null) MLog.error("Null activity!");
            else player.setWakeMode(activity, PowerManager.SCREEN_DIM_WAKE_LOCK);

            // start() is called even when activity is null; only the wake mode is skipped.
            player.start();
        }
    }

    /**
     * 	Play an Item.
     */
    public void play(Sublime activity, Item item){

        if (item == null) MLog.error("SubPlayer No item to play.");
        else {

            uri = item.getFileUri(activity);

            if (uri == null) MLog.error("SubPlayer URI is null.");
            else {

                MLog.info("SubPlayer Playing " + uri + " (was " + lastURI + ")");

                MLog.info("SubPlayer Player playing " + uri);

                // Stored before the focus request and initMediaPlayer(), which both rely on
                // this.activity.
                this.activity = activity;

                // get the audio manager

                AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

                // set lastPlay to now, so we don't ignore the focus loss event we might generate playing this track
                lastPlay = System.currentTimeMillis();

                // on first run, warn the user about headphones and airplane mode

                if (Player.starting){
                    // The headphone note is set first and the airplane-mode note is appended after
                    // it. An empty message shows no toast.
                    String msg = "";
                    if (item != null && item.isMeditation()){
                    if (audioManager.isWiredHeadsetOn()) msg = "Best WITHOUT headphones. ";
                    if (!Item.isAirplaneModeOn(activity)) msg += "Your phone is NOT in Airplane mode; you might be disturbed.";
                    if (!msg.equals("")){
                        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                    }                 
                }
                }

                // Always try to get audio focus

                focusListener = new FocusListener();
                int result = audioManager.requestAudioFocus(focusListener, 
                        AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
                // A refused focus request is only logged; playback still goes ahead.
                if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) MLog.info("SubPlayer " + "Player Could not get audio focus.");

                if (uri.equals(lastURI)){
                    // We're playing the same URI, so don't reset the position,
                    // which is probably where we want to pick up.
                }
                else currentPosition = 0;

                // Updated before initMediaPlayer(), so a failed start still counts this URI as the
                // last one.
                lastURI = uri;

                try {
                    // initMediaPlayer() opens the file of Library.getCurrentItem(), not of item.
                    // The uri taken from item only chooses between the file and URI sources.
                    initMediaPlayer(Library.getCurrentItem());
                } catch (Exception ex) {
                    // A player that could not be created or prepared gets here, and so does an
                    // exception raised after prepare() succeeds.
                    Toast.makeText(activity, "Could not play " + item + " - deleting and downloading", Toast.LENGTH_LONG).show();
                    item.delete();

                    item.download();

                }
            }
        }
    }

    /**
     * Set up the media player with the URI.
     * @throws IOException 
     */
    private void initMediaPlayer(Item item) throws IOException {
        // Builds a fresh MediaPlayer and prepares it synchronously. It then either seeks to
        // currentPosition, so playback resumes from the seek-complete listener, or starts at once.
        if (uri == null) MLog.error("Null uri.");
        else {
            MLog.info("URI is " + uri);
            try {
                // new MediaPlayer
                player = new MediaPlayer();

                player.setOnErrorListener(new MediaPlayer.OnErrorListener(){

                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int what, int extra){
                        // Codes not matched below keep the label OTHER.
                        String errorWhat = "OTHER", errorExtra = "OTHER";
                        switch(what){
                            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                                errorWhat = "DIED";
                                break;
                            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                                errorWhat = "UNKNOWN";
                                break;
                        }
                        switch(extra){
                            case MediaPlayer.MEDIA_ERROR_IO:
                                errorExtra = "IO";
                                break;
                            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                                errorExtra = "MALFORMED";
                                break;
                            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                                errorExtra = "UNSUPPORTED";
                                break;
                            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                                errorExtra = "TIMED";
                                break;
                            default:
                                break;
                        }
                        MLog.error("Error " + errorWhat + " " + errorExtra);
                        // Returning false makes MediaPlayer go on to call the completion listener,
                        // which resets currentPosition to 0.
                        return false;
                    }

                });

                // uri should be Uri.fromFile, so we can just deal with it here

                if (uri.toString().startsWith("file")){
                    // File URIs are opened through a descriptor on the current item's file. A
                    // missing file throws in FileInputStream and is caught below.
                    File f = Library.getCurrentItem().getFile();
                    MLog.info("File is " + f + " " + f.exists());
                    FileInputStream in = new FileInputStream(f);
                    try {
                        player.setDataSource(in.getFD());
                    } finally {
                        in.close();
                    }
                }
                else player.setDataSource(activity, uri);

                // prepare() blocks until the source is ready, so getDuration() below is valid.
                player.prepare();
            } catch (Exception e) {
                MLog.error("SubPlayer Error preparing " + uri, e);
                // The unprepared player is dropped, so the check below throws and play() deletes
                // and re-downloads the item.
                if (player != null) player.release();
                player = null;
            }

            if (player == null){
                MLog.error("Could not create player.");
                throw new IOException("Could not create player.");
            }
            else {

                // Duration in msec, shown by the clock until the first tick replaces it.
                activity.clock.time = player.getDuration();

                // Setup listeners

                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        MLog.info("SubPlayer Playback complete.");
                        // Resetting here makes the next play of the same URI start from the
                        // beginning.
                        currentPosition = 0;
                        activity.onPlaybackComplete();
                    }

                });

                // After a seek, playback resumes only from the seek-complete listener, not from
                // here.
                if (currentPosition > 0) {
                    MLog.info("SubPlayer seeking to " + currentPosition);
                    seekTo(currentPosition);
                }
                else {
                    MLog.info("SubPlayer starting player.");
                    startPlayer();
                }

            }
        }
    }

    public void onPause(){
        MLog.info("SubPlayer " + "Player pausing.");

        if (player != null) {
            if (player.isPlaying()){
                // The state is recorded only when something was actually playing.
                Model.setActivityState(ActivityState.PAUSED);
                player.pause();
            }
        }
    } // end onPause

    public void onContinuePlaying(){
        MLog.info("SubPlayer " + "Player resuming. " + player + " currentPosition " + currentPosition);
        if (player == null && activity == null){
            pendingSeek = false;
        }
        else if (player == null){

            pendingSeek = false;

            // With no player but a known activity, playback is rebuilt from the current library
            // item.
            play(activity, Library.getCurrentItem());

        }
        else if (currentPosition > 0 && player.getCurrentPosition() != currentPosition && !pendingSeek){
            // seekTo() sets pendingSeek back to true. A later call made while it is still set
            // starts the player instead of seeking again.
            MLog.info("SubPlayer needs seek " + currentPosition + " " + player.getCurrentPosition());
            pendingSeek = false;

            seekTo(currentPosition);
        }
        else {
            pendingSeek = false;

            startPlayer();
        }
    } // end onContinuePlaying

    public void release(){
        MLog.info("SubPlayer " + "Player releasing.");

        if (player != null){
            if (player.isPlaying()) player.stop();
            player.release();
            // Nulled so the other methods treat the player as absent and onContinuePlaying()
            // rebuilds it.
            player = null;

        } // if null

        if (focusListener != null){
            ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(focusListener);
            focusListener = null;
        }

    } // end release

    public void seekTo(int time){
        MLog.info("SubPlayer Seeking to " + time + " " + player);
        if (player != null){
            pendingSeek = true;

            // The listener is replaced on every seek. dontPlayOnSeek suppresses the resume for one
            // seek only, then clears itself.
            player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener(){

                @Override
                public void onSeekComplete(MediaPlayer mp) {

                    MLog.info("SubPlayer " + "Player seek complete");

                    if (dontPlayOnSeek){
                        dontPlayOnSeek = false;
                    }
                    else activity.continuePlaying();

                }

            });

            player.seekTo(time);
        }
    }

    public long getTimeLeft(){
        if (player == null){
            // -1 tells Clock.update() to hide its digits.
            return -1;
        }
        else return player.getDuration() - player.getCurrentPosition();
    }

    public int getDuration(){
        if (player == null){
            return 0;
        }
        else return player.getDuration();
    }

    /**
     * A thin convenience wrapper.
     */
    public boolean isPlaying(){
        if (player == null) return false;
        else return player.isPlaying();
    }

    public int getCurrentPosition(){
        if (player == null){
            // Without a player, this returns the last stored value, which is the resume point.
            return currentPosition;
        }
        // Logs the old value before it is overwritten.
        MLog.info("SubPlayer Setting currentPosition to " + currentPosition);
        currentPosition = player.getCurrentPosition();
        return currentPosition;
    }

    /**
     * play() creates a new instance for every focus request.
     */
    class FocusListener implements AudioManager.OnAudioFocusChangeListener {

        @Override
        public void onAudioFocusChange(int focusChange) {
            switch(focusChange){
                case AudioManager.AUDIOFOCUS_GAIN:
                    MLog.info("SubPlayer " + "Player gained focus.");

                    if (uri == null){
                        MLog.info("URI is null.");
                        // we don't have a URI - should be impossible to trigger, because we always request this focus when playing!
                        break;
                    }

                    if (player == null){
                        // our Player was destroyed, probably we lost focus before
                        try {
                            // Rebuilds the player when focus returns after it was released.
                            initMediaPlayer(Library.getCurrentItem());
                        } catch (Exception ex){
                            MLog.error("Exception playing " + uri, ex);
                        }
                    }
                    else if (Model.getActivityState() == ActivityState.PLAYING && !player.isPlaying()) startPlayer();

                    // Restores full volume after ducking.
                    if (player != null) player.setVolume(1.0f, 1.0f);

                    break;

                case AudioManager.AUDIOFOCUS_LOSS:
                    MLog.info("SubPlayer " + "Player lost focus." );

                    // lastPlay is set just before requesting focus. A loss arriving, for example,
                    // 400 ms later is treated as caused by this request and ignored.
                    long diff = System.currentTimeMillis() - lastPlay;
                    if (diff < 1000){
                        MLog.info("SubPlayer " + "ignoring focus loss - too recent.");
                    }
                    else if (player != null && player.isPlaying()) Sublime.instance.stopPlaying();

                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    MLog.info("SubPlayer " + "Player transient lost focus.");

                    // onPause() records the paused state. On regaining focus, playback restarts
                    // only when the activity state is PLAYING.
                    if (player != null && player.isPlaying()){
                        onPause();
                    }

                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    MLog.info("SubPlayer " + "Player transient lost focus with duck.");

                    // Ducks to 10% volume instead of pausing.
                    if (player != null && player.isPlaying()) player.setVolume(0.1f, 0.1f);

                    break;
            } // end switch
        } // end onAudioFocusChange

    } // end FocusListener class
}
