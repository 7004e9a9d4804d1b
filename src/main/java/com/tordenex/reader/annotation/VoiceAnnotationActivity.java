/*
 * Records, plays back and saves a voice annotation for the current book, switching its controls
 * between create, edit, preview and read-only modes. A recording is written as MPEG-4/AAC into a
 * per-book recordings folder. In edit mode it goes to a temporary file that replaces the real one
 * only on save, so discarding keeps the old audio. One MediaPlayer, rebuilt by preparePlayer
 * whenever the file or its state changes, handles playback, and one shared Timer advances a seek
 * bar each second for both recording and playback. The annotation's download entry from the
 * presenter is observed, and its status (0 to 3) decides whether play and record are enabled and
 * which download indicator shows.
 */
package com.tordenex.reader.annotation;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import app.book.reader.AppUtils;
import app.annotations2.AudioDownload;
import app.storage.Settings2;
import app.util2.AppConstants;
import app.util2.PermissionRequester;
import app.util2.StorageLocations;

import events.DataEvent;

import java.io.File;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.cambridge.he.spiral.R;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as recorder info listener, seek bar listener and observer of the download entry, so all
 * three callbacks reach this one instance and share its fields.
 */
@Instrumented
@TargetApi(16)
public class VoiceAnnotationActivity extends AnnotationActivity
        implements MediaRecorder.OnInfoListener, SeekBar.OnSeekBarChangeListener, Observer{

    /**
     * Created anew at each recording start and released on failure or destroy; null until the
     * first recording.
     */
    private MediaRecorder mediaRecorder;
    /**
     * Rebuilt by preparePlayer after each recording, stop or discard. Several methods call it
     * without a null check, so they depend on preparePlayer having run first.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Shared by recording and playback progress. A new timer is scheduled only while this is null,
     * so cancelPlaybackTimer must clear it before another one can start.
     */
    private Timer playbackTimer = null;
    private SeekBar playSeekBar, editSeekBar;
    private TextView timerText, labelTextView, editTimerText;
    private ImageButton playButton, recordButton, stopButton, downloadButton, downloadingButton, downloadInQueueButton,
                        editPlayButton, editStopButton, editDownloadButton, editDownloadingButton, editDownloadInQueueButton;
    private RelativeLayout editContainer;
    /**
     * Holds stateIdle, stateRecording or statePaused. statePaused is set when playback is paused,
     * which stops onProgressChanged from restarting playback after a seek.
     */
    private int recordState = 0;
    private final int stateIdle = 0;
    private final int stateRecording = 1;
    private final int statePaused = 2;
    /**
     * Length of the current file in whole seconds, rounded and capped by preparePlayer; seek bars
     * and timer texts use it times 1000.
     */
    private int durationSeconds = 0;
    /**
     * Position in milliseconds that playback resumes from; reset to 0 whenever the player controls
     * are reset.
     */
    private int playPositionMs = 0;
    /**
     * Recording limit in milliseconds read from resources; also the edit seek bar maximum while
     * recording.
     */
    private int maxDurationMs;
    /**
     * filePath is the saved recording, built as recordingsDir plus annotationId plus the
     * extension. tempFilePath holds edit-mode takes until commitTempRecording moves the take onto
     * filePath. The initial empty tempFilePath means no temp path exists yet, and deleteTempFile
     * relies on that.
     */
    private String filePath, tempFilePath = "", audioId, annotationId;
    private String originalLabel;
    /**
     * Gates the save button; set true once a take has finished or an existing annotation has been
     * loaded.
     */
    private Boolean recordingReady = false;
    /**
     * True while an edit-mode take in tempFilePath is the audio to play and save.
     */
    private Boolean useTempFile = false;
    private Boolean timerRunning = false;
    /**
     * Last known download status, one of the values 0 to 3 handled in updateDownloadStatus.
     */
    private int downloadStatus = 0;
    private EditText annotationEditText;
    private PermissionRequester permissionRequest;
    /**
     * Passed to PermissionRequester with request code 22, the code that onRequestPermissionsResult
     * checks.
     */
    private String[] permissions = {Manifest.permission.RECORD_AUDIO};
    private String recordingsDir;


    /**
     * Calls the base class loader directly, so the thread hop in this class's onAnnotationLoaded
     * override does not run again. It then reloads ids, paths, label and download state from the
     * loaded annotation.
     */
    public void onDownloadComplete(String payload) {
        super.onAnnotationLoaded(payload);
        changed = false;
        loadAnnotationData();
    }

    /**
     * Edit and create use the edit title view; other modes use the plain one. Read-only always
     * shows the generic voice title, even when the mode is edit.
     */
    @Override
    protected void onModeChanged(String newMode) {
        TextView targetTitleView = (newMode.equals("edit") || newMode.equals("create")) ? titleEditView : titleView;
        String targetTitle = (newMode.equals("edit")) ? this.getString(R.string.ANNOTATION_VOICE_EDIT) : this.getString(R.string.COMMON_VOICE_ANNOTATION);
        if(readOnly) targetTitle = this.getString(R.string.COMMON_VOICE_ANNOTATION);
        targetTitleView.setText(targetTitle);
    }

    /**
     * Checks the microphone by starting a real 44.1 kHz mono 16-bit AudioRecord and reading one
     * buffer. Returns true only when that read gave neither ERROR_INVALID_OPERATION nor 0. Any
     * exception counts as no microphone.
     */
    public static boolean canRecordAudio(Context context) {
        boolean recordingAudio = false;

        AudioRecord audioRecorder = null;

        try {
            int bufferSize = AudioRecord.getMinBufferSize( 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT );
            audioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);

            audioRecorder.startRecording();
            short[] buffer = new short[bufferSize];
            int audioStatus = audioRecorder.read(buffer, 0, bufferSize);
            recordingAudio = (audioStatus != AudioRecord.ERROR_INVALID_OPERATION
                    && audioStatus != 0);

        }catch(Exception ex){
            // recording is treated as unavailable
        }
        finally{
            // If the constructor threw, audioRecorder is still null and release throws; the inner
            // catch absorbs this, so the probe simply returns false.
            try{
                audioRecorder.release();
            }catch(Exception ex1){
                // nothing to release
            }
        }

        return recordingAudio;

    }

    /* Initializes the layout*/
    private void initLayout() {
        // Window features must be requested before any content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.annotation_voice);
    }

    @Override
    public void setupCreateMode() {
        // A new annotation gets fresh random ids and records straight to its final path. Play and
        // stop stay disabled until a take finishes.
        super.setupCreateMode();
        annotationId = UUID.randomUUID().toString();
        audioId = UUID.randomUUID().toString();
        filePath = recordingsDir + annotationId + AppConstants.mp4Extension;
        // Until a take exists, the timer shows the start-time and total-time strings instead of
        // numbers.
        setEditTimerText(getString(R.string.ANNOTATION_VOICE_START_TIME)+ " / " + getString(R.string.ANNOTATION_VOICE_TOTAL_RECORDING_TIME));
        disableView(editPlayButton);
        disableView(editStopButton);
        enableRecordIfAllowed();
    }

    @Override
    public void setupReadOnlyMode() {
        // Label editing and recording are locked before the stored annotation is loaded for
        // playback.
        super.setupReadOnlyMode();
        annotationEditText.setEnabled(false);
        disableView(recordButton);
        loadAnnotationData();
    }

    /**
     * Reloads ids, paths and label from annotation; when reached from saveAndFinish, annotation
     * already holds the values just saved.
     */
    @Override
    public void setupPreviewMode() {
        super.setupPreviewMode();
        loadAnnotationData();
    }


    /**
     * The handling is posted to the UI thread because onDownloadComplete changes views.
     */
    @Override
    public void onAnnotationLoaded(final String payload) {
        runOnUiThread(new Runnable() {
            public void run() {
                onDownloadComplete(payload);
            }
        });
    }

    /**
     * Fills only fields that are still null or empty, so ids and paths set by an earlier
     * loadAnnotationData are kept. A missing JSON key throws and skips the remaining lookups. A
     * temp path is created when none exists, so edit-mode takes never write over filePath
     * directly.
     */
    @Override
    public void setupEditMode() {
        super.setupEditMode();
        recordingReady = true;
        try {
            if (annotationId == null) {
                annotationId = annotation.getString("id");
            }
            if (audioId == null) {
                audioId = annotation.getString("audioId");
            }
            if (originalLabel == null || originalLabel.equals("")) {
                originalLabel = annotation.getString("label");
            }
            if (filePath == null || filePath.equals("")) {
                filePath = recordingsDir + annotationId + AppConstants.mp4Extension;
            }
            if (tempFilePath == null || tempFilePath.equals("")) {
                String tempId = UUID.randomUUID().toString();
                tempFilePath = recordingsDir + tempId + AppConstants.mp4Extension;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // originalLabel can still be null if its lookup failed, so the text box is filled only
        // when it is set. The cursor is placed at the end of the label.
        if (originalLabel != null) {
            annotationEditText.setText(originalLabel);
            annotationEditText.setSelection(originalLabel.length());
        }

        editContainer.setBackgroundColor(getResources().getColor(R.color.white));
        // The player exists only after status 3 or a finished take. It is rewound and paused so
        // edit mode starts from zero.
        if (mediaPlayer != null) {
            setEditTimerText(formatTimeMs(0) + "/" + formatTimeMs(durationSeconds*1000));
            recordState = 0;
            playPositionMs = 0;
            resetPlayerUi();
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }
        disableView(editStopButton);
        enableView(recordButton);
        // Refreshes the status in case it changed while another mode was showing; statuses 0 to 2
        // disable play and record again.
        downloadStatus = fetchDownloadStatus();
        updateDownloadStatus(downloadStatus);
    }

    /**
     * Re-checks the save button on each text change, except during recording, so typing cannot
     * enable save while a take is running (onRecordClicked disables save when recording starts).
     */
    TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if(recordState!= stateRecording){
                updateSaveButtonState();
            }
        }


        @Override
        public void afterTextChanged(Editable s) {
        }

    };

    /**
     * The edit seek bar stays disabled until play is pressed, so it cannot be dragged while
     * nothing is playing.
     */
    @Override
    public void bindEditViews(){
        super.bindEditViews();

        editPlayButton = (ImageButton) findViewById(R.id.btn_play_edt);

        editSeekBar = (SeekBar) findViewById(R.id.seekbar_voice_annotation_edt);

        editTimerText = (TextView) findViewById(R.id.txt_timer_edt);
        editStopButton = (ImageButton) findViewById(R.id.btn_stop_edt);
        editSeekBar.setEnabled(false);

        annotationEditText = (EditText) findViewById(R.id.edt_voice_annotation);

        editDownloadButton = (ImageButton) findViewById(R.id.btn_download_edt);
        editDownloadingButton = (ImageButton) findViewById(R.id.btn_downloading_edt);
        editDownloadInQueueButton = (ImageButton) findViewById(R.id.btn_downloadInQueue_edt);

        bindEditListeners();
    }


    /**
     * All edit-layout clicks go to this activity's onClick and the seek bar to onProgressChanged.
     */
    private void bindEditListeners() {
        annotationEditText.addTextChangedListener(textWatcher);
        editPlayButton.setOnClickListener(this);
        editStopButton.setOnClickListener(this);
        editSeekBar.setOnSeekBarChangeListener(this);
        editDownloadButton.setOnClickListener(this);
        editDownloadingButton.setOnClickListener(this);
        editDownloadInQueueButton.setOnClickListener(this);
    }

    /* Handles onCreate event and will be called when life cycle of activity changed to onCreate
     * state.*/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any failure during setup, such as a missing view or resource, is printed and the
        // activity finishes rather than showing a partly built screen.
        try {
            // The window feature and layout are set before the base onCreate runs.
            initLayout();
            super.onCreate(savedInstanceState);

            if(mode.equals("create") || mode.equals("edit")){
                viewFlipper.showNext();
            }

            // Recordings are kept per book under the book's folder; the trailing slash lets file
            // names be appended directly. mkdir creates only the last folder, so the book folder
            // must already exist.
            recordingsDir = StorageLocations.getInstance().getFolderPath(Settings2.currentBookId) + "/recordings/";
            File recordingsDirObject = new File(recordingsDir);
            if (!recordingsDirObject.exists()) {
                recordingsDirObject.mkdir();
            }

            bindViews();

            maxDurationMs = getResources().getInteger(R.integer.maximumVoiceRecordingTime);
            resetControls();

            // Observation is skipped when the previous mode was create. Observers added here are
            // removed in onSave, discardChanges and cancelAndFinish.
            if(!lastMode.equals("create")){
                observeDownload();
            }

        } catch (Exception e) {
            e.printStackTrace();
            this.finish();
        }

    }


    /**
     * Always replaces ids, label and paths from annotation, unlike setupEditMode, which fills only
     * gaps, and makes a new temp path on each call. A missing key aborts the rest, including the
     * download status refresh.
     */
    private void loadAnnotationData() {
        try {

            recordingReady = true;
            annotationId = annotation.getString("id");
            filePath = recordingsDir + annotationId + AppConstants.mp4Extension;


            audioId = annotation.getString("audioId");
            String tempId = UUID.randomUUID().toString();
            tempFilePath = recordingsDir + tempId + AppConstants.mp4Extension;


            originalLabel = annotation.getString("label");
            labelTextView.setText(originalLabel);

            // Rewinds and pauses an existing player, so a mode change never leaves audio playing.
            if(mediaPlayer != null) {
                setTimerText(formatTimeMs(0) + "/" + formatTimeMs(durationSeconds * 1000));
                recordState = 0;
                playPositionMs = 0;
                resetPlayerUi();
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
            }

            downloadStatus = fetchDownloadStatus();
            // Status 0 means the audio is not on the device yet, so a notice is shown along with
            // the download button.
            if (downloadStatus == 0) {
                String message = getResources().getString(R.string.VOICE_ANNOTATION_NOT_DOWNLOADED);
                AppUtils.showSnackbar(VoiceAnnotationActivity.this, message, 1);
            }
            updateDownloadStatus(downloadStatus);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Binds the shared playback views; the seek bar stays off until play is pressed.
     */
    private void bindViews() {
        playButton = (ImageButton) findViewById(R.id.btn_play);
        recordButton = (ImageButton) findViewById(R.id.btn_record);

        playSeekBar = (SeekBar) findViewById(R.id.seekbar_voice_annotation);
        timerText = (TextView) findViewById(R.id.txt_timer);

        stopButton = (ImageButton) findViewById(R.id.btn_stop);
        playSeekBar.setEnabled(false);

        labelTextView = (TextView) findViewById(R.id.txtLabel);

        downloadButton = (ImageButton) findViewById(R.id.btn_download);
        downloadingButton = (ImageButton) findViewById(R.id.btn_downloading);
        downloadInQueueButton = (ImageButton) findViewById(R.id.btn_downloadInQueue);

        editContainer = (RelativeLayout) findViewById(R.id.voiceAnnotation_edt);

        bindClickListeners();
    }

    /**
     * Stop and save start disabled because nothing is playing and nothing has been recorded.
     */
    private void resetControls() {
        setupUi();
        disableView(stopButton);
        disableView(saveButton);
    }

    private void bindClickListeners(){

        playButton.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);

        downloadButton.setOnClickListener(this);
        downloadingButton.setOnClickListener(this);
        downloadInQueueButton.setOnClickListener(this);

        playSeekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * Create mode records straight into filePath. Edit mode records into tempFilePath and sets
     * useTempFile, so playback and save use the new take while the saved file stays untouched
     * until commitTempRecording. Any old file at the target path is deleted first. Other modes do
     * nothing.
     */
    private void prepareRecording(){
        editSeekBar.setEnabled(false);
        if (mode.equals("create")) {
            deleteRecording(filePath);
            startRecording(filePath);
        } else if (mode.equals("edit")) {
            useTempFile = true;
            deleteRecording(tempFilePath);
            startRecording(tempFilePath);
        }
    }

    private void onRecordingFinished(){
        finishRecording();
    }

    private void onStopClicked(){
        // The one stop button ends a running recording; otherwise it ends playback.
        if(recordState == stateRecording) {
            onRecordingFinished();
            updateSaveButtonState();
        } else {
            // A stopped MediaPlayer cannot start again until it is prepared once more, so
            // preparePlayer builds a fresh one before the UI is reset.
            mediaPlayer.stop();
            preparePlayer();
            resetPlayerUi();
        }

    }

    /**
     * Needs a non-null mediaPlayer, since each branch calls seekTo(0). Edit and create modes
     * re-enable recording and reset the edit controls. Preview and readOnly reset the shared
     * controls in the same way. Any other mode leaves the controls unchanged.
     */
    private void resetPlayerUi(){
        if (mode.equals("create") || mode.equals("edit")) {
            enableRecordIfAllowed();
            disableView(editStopButton);
            editPlayButton.setImageResource(R.drawable.ic_play_voice);
            cancelPlaybackTimer();
            editSeekBar.setProgress(0);
            playPositionMs = 0;
            mediaPlayer.seekTo(0);
            setEditTimerText(formatTimeMs(0) + "/" + formatTimeMs(durationSeconds*1000));
            editSeekBar.setEnabled(false);
        } else if (mode.equals("preview")) {
            disableView(stopButton);
            playButton.setImageResource(R.drawable.ic_play_voice);
            playSeekBar.setProgress(0);
            setTimerText(formatTimeMs(0) + "/" + formatTimeMs(durationSeconds*1000));
            cancelPlaybackTimer();
            playPositionMs = 0;
            mediaPlayer.seekTo(0);
            playSeekBar.setEnabled(false);
        } else if (mode.equals("readOnly")){
            disableView(stopButton);
            playButton.setImageResource(R.drawable.ic_play_voice);
            playSeekBar.setProgress(0);
            setTimerText(formatTimeMs(0) + "/" + formatTimeMs(durationSeconds*1000));
            cancelPlaybackTimer();
            playPositionMs = 0;
            mediaPlayer.seekTo(0);
            playSeekBar.setEnabled(false);
        }
    }

    /**
     * Acts only when an edit-mode take exists. The old file is deleted so the rename target is
     * free, then the take moves to filePath and gets a new audioId. With no temp file, filePath
     * and audioId stay as they were.
     */
    private void commitTempRecording(){
        File tempFileObject = new File(tempFilePath);
        if (tempFileObject.exists()) {
            File originalFileObject = new File(filePath);
            if (originalFileObject.exists()) {
                originalFileObject.delete();
            }
            tempFileObject.renameTo(new File(filePath));
            audioId = UUID.randomUUID().toString();
        }
    }

    /**
     * Download observation ends first, because the screen either switches to preview or finishes.
     */
    @Override
    public void onSave() {
        unobserveDownload();
        try {
            // Edit mode commits the take, sends the rebuilt JSON through updateAnnotation, then
            // writes the same values into annotation and switches to preview. A JSON failure still
            // reaches saveAndFinish.
            if(mode.equals("edit")) {
                hideKeyboard();
                try {
                    commitTempRecording();
                    String saveJsonString = buildJsonString();
                    updateAnnotation("voice", new JSONObject(saveJsonString));
                    useTempFile = false;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                saveAndFinish();

            }else {
                // Other modes return the JSON in a save intent. It is saved directly when
                // createPreview is set, otherwise it becomes the activity result.
                Intent result = new Intent();
                result.putExtra("actionType", "save");
                try {
                    result.putExtra("data", buildJsonString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if(createPreview){
                    saveFromIntent(result);
                }else {
                    finishWithResult(result);
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Builds a new object from the current label, ids, groups and durationSeconds; size is always
     * 0. On a JSON error the message is printed and the partly filled object is still returned.
     */
    private String buildJsonString(){
        String inputLabel = annotationEditText.getText().toString();
        JSONObject savedJSon = new JSONObject();
        try {
            savedJSon.put("audioId", audioId);
            savedJSon.put("length", durationSeconds); // store duration as seconds
            savedJSon.put("size", 0);
            savedJSon.put("label", inputLabel);
            savedJSon.put("groups", groups);
            savedJSon.put("id", annotationId);
            savedJSon.put("type", "voice");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return JSONObjectInstrumentation.toString(savedJSon);
    }

    /**
     * Writes into annotation in place, unlike buildJsonString, so the preview that follows
     * shows the saved values. The "type" key is left as it was.
     */
    private void writeJsonFields(){
        String inputLabel = annotationEditText.getText().toString();

        try {
            annotation.put("audioId", audioId);
            annotation.put("length", durationSeconds);
            annotation.put("size", 0);
            annotation.put("label", inputLabel);
            annotation.put("groups", groups);
            annotation.put("id", annotationId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Preview mode reloads from annotation, so the fields must be written before it is set up.
     */
    private void saveAndFinish(){
        writeJsonFields();
        setupPreviewMode();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * When the recorder hits the limit set by setMaxDuration it reports this code. Finishing here
     * behaves like a stop tap, so the controls and player update the same way. Other info codes
     * are ignored.
     */
    @Override
    public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
        switch (what) {
            case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
                onRecordingFinished();
                break;
        }
    }

    @Override
    public void handleBack(){
        super.handleBack();
    }

    /**
     * useTempFile is cleared before the player is rebuilt, so preparePlayer loads the saved
     * filePath again; the take itself is deleted.
     */
    @Override
    public void discardChanges(){
        useTempFile = false;
        unobserveDownload();
        deleteTempFile();
        super.discardChanges();
        preparePlayer();
    }

    /**
     * Deletes any edit-mode take so no unused file is left in the recordings folder.
     */
    @Override
    public void cancelAndFinish() {
        unobserveDownload();
        deleteTempFile();
        super.cancelAndFinish();
    }

    /**
     * Stops, rebuilds and rewinds only when audio is playing; a paused player keeps its position.
     */
    @Override
    protected void onPause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            preparePlayer();
            resetPlayerUi();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The timer is cancelled first so its task stops updating views, then both media objects
        // are released.
        cancelPlaybackTimer();
        if (mediaPlayer != null) mediaPlayer.release();
        if (mediaRecorder != null) mediaRecorder.release();
        super.onDestroy();
    }

    /**
     * Only drags by the user move playback. Progress snaps to whole seconds: 2600 ms rounds to 3
     * and seeks to 3000. The setProgress call here reports fromUser false, so it does not loop
     * back. A drag starts playback unless the play button had paused it.
     */
    @Override
    public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
        if(mediaPlayer != null) {
            if (fromUser == true) {
                int roundedSeconds = (int) Math.round(progress / 1000.0);
                int roundedMilliSeconds = roundedSeconds * 1000;
                mediaPlayer.seekTo(roundedMilliSeconds);
                seekbar.setProgress(roundedMilliSeconds);
                playPositionMs = roundedMilliSeconds;
                if(recordState!= statePaused && !mediaPlayer.isPlaying()) {
                    mediaPlayer.start();
                }
            }
        }
    }


    /**
     * Must run before a new progress timer can start, since both start methods schedule one only
     * when playbackTimer is null.
     */
    public void cancelPlaybackTimer() {
        if(playbackTimer != null){
            playbackTimer.cancel();
            playbackTimer = null;
        }
    }

    /**
     * The result of delete is ignored, so a missing file is not an error.
     */
    private void deleteRecording(String path){
        File file = new File(path);
        file.delete();
    }

    /**
     * Checks the microphone first and shows a toast if it is unavailable. The recorder is set up
     * in the order MediaRecorder requires (source, format, encoder, output file) before prepare
     * and start. The edit seek bar is scaled to maxDurationMs and advanced by the shared timer,
     * and onInfo ends the take at that limit.
     */
    @SuppressLint("NewApi")
    private void startRecording(String filePath) {

        if(canRecordAudio(this)) {
            disableView(editPlayButton);
            enableView(editStopButton);
            disableView(recordButton);

            try {
                // Any recorder left from an earlier take is released, so only one recorder holds
                // the microphone.
                if (mediaRecorder != null) {
                    mediaRecorder.release();
                    mediaRecorder = null;
                }
                mediaRecorder = new MediaRecorder();

                editSeekBar.setMax(maxDurationMs);
                editSeekBar.setProgress(0);

                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                mediaRecorder.setOutputFile(filePath);
                mediaRecorder.setMaxDuration(maxDurationMs);
                mediaRecorder.setOnInfoListener(this);

                mediaRecorder.prepare();
                mediaRecorder.start();
                recordState = stateRecording;

                startRecordingTimer(maxDurationMs);

            } catch (IllegalStateException e) {
                // Any failure during setup or start releases the recorder and re-enables record,
                // leaving recordState unchanged.
                e.printStackTrace();
                onRecordingFailed();
            } catch (Exception e) {
                e.printStackTrace();
                onRecordingFailed();
            }

        } else {
            Toast.makeText(this, getResources().getString(R.string.COMMON_MIC_ERROR), Toast.LENGTH_LONG).show();
        }
    }


    private void onRecordingFailed() {
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
        disableView(editStopButton);
        enableRecordIfAllowed();
    }

    /**
     * Formats as mm:ss with hours dropped. 125000 ms gives 2 minutes and 125 - 120 = 5 seconds, so
     * 02:05; 3725000 ms also gives 02:05. Right-to-left layouts use a fixed English locale instead
     * of the device locale.
     */
    private String formatTimeMs(int milliseconds){
        Locale currentLocale;
        if (!AppUtils.getInstance().isRtl(this)) {
            currentLocale = Locale.getDefault();
        }else {
            currentLocale = new Locale("en");
        }
        return String.format(currentLocale, "%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(milliseconds) - TimeUnit.HOURS.toMinutes(
                        TimeUnit.MILLISECONDS.toHours(milliseconds)),
                TimeUnit.MILLISECONDS.toSeconds(milliseconds) - TimeUnit.MINUTES.toSeconds(
                        TimeUnit.MILLISECONDS.toMinutes(milliseconds))
        );
    }

    /**
     * Toggles play and pause. Pausing saves the player position and stops the timer. Resuming
     * seeks back to that position and starts a timer that moves the seek bar one second per tick
     * from where it stopped. The seek bar maximum is reset to the rounded duration each time. Edit
     * and create use the edit controls with startRecordingTimer; preview and readOnly use the
     * shared controls with startPlaybackTimer.
     */
    private void onPlayClicked(){
        if (mode.equals("edit") || mode.equals("create")) {
            editSeekBar.setEnabled(true);
            editSeekBar.setMax(durationSeconds * 1000);
            if (mediaPlayer.isPlaying()) {
                editPlayButton.setImageResource(R.drawable.ic_play_voice);
                mediaPlayer.pause();
                recordState = statePaused;
                playPositionMs = mediaPlayer.getCurrentPosition();
                cancelPlaybackTimer();
            } else {
                enableView(editStopButton);
                disableView(recordButton);
                editPlayButton.setImageResource(R.drawable.ic_pause_voice);
                mediaPlayer.start();
                mediaPlayer.seekTo(playPositionMs);
                startRecordingTimer(durationSeconds * 1000);
            }
        }else if (mode.equals("preview") || mode.equals("readOnly")){
            playSeekBar.setEnabled(true);
            playSeekBar.setMax(durationSeconds * 1000);
            if (mediaPlayer.isPlaying()) {
                playButton.setImageResource(R.drawable.ic_play_voice);
                mediaPlayer.pause();
                recordState = statePaused;
                playPositionMs = mediaPlayer.getCurrentPosition();
                cancelPlaybackTimer();
            } else {
                enableView(stopButton);
                mediaPlayer.seekTo(playPositionMs);
                playButton.setImageResource(R.drawable.ic_pause_voice);
                mediaPlayer.start();
                startPlaybackTimer(durationSeconds * 1000);
            }
        }
    }

    /**
     * A new requester is built on each tap, using request code 22. With permission, save is
     * disabled and recording starts. Without it, the system request is made; a denial is handled
     * in onRequestPermissionsResult, and after a grant the user taps again to record.
     */
    private void onRecordClicked(){
        permissionRequest = new PermissionRequester(VoiceAnnotationActivity.this, permissions, 22,
                getResources().getString(R.string.ANNOTATION_VOICE_MICROPHONE_SETTING_MSG));
        if (permissionRequest.hasPermission()) {
            disableView(saveButton);
            prepareRecording();
        } else {
            permissionRequest.requestPermissionIfNeeded();
        }

    }

    /**
     * Matching button ids send both layouts' buttons to the same handler. Download asks the
     * presenter to publish, while downloading and queued call sendBookVoiceLink. Every click,
     * handled here or not, is then passed to the base class.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_play:
            case R.id.btn_play_edt:
                onPlayClicked();
                break;
            case R.id.btn_record:
                onRecordClicked();
                break;
            case R.id.btn_stop:
            case R.id.btn_stop_edt:
                onStopClicked();
                break;
            case R.id.btn_download:
            case R.id.btn_download_edt:
                publishVoiceAnnotation();
                break;
            case R.id.btn_downloading:
            case R.id.btn_downloading_edt:
            case R.id.btn_downloadInQueue:
            case R.id.btn_downloadInQueue_edt:
                sendBookVoiceLink();
                break;

        }
        super.onClick(v);
    }

    /**
     * Only code 22, the microphone request, is handled. An empty or denied result shows two
     * snackbars, then create mode cancels and finishes, and edit mode discards changes and reopens
     * edit. A grant does nothing here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch(requestCode) {
            case 22: {
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    AppUtils.showSnackbar(VoiceAnnotationActivity.this, getString(R.string.ANNOTATION_VOICE_MICROPHONE_PERMISSION_DENIED), 0);
                    AppUtils.showSnackbar(VoiceAnnotationActivity.this, getResources().getString(R.string.ANNOTATION_VOICE_MICROPHONE_SETTING_MSG), 0);
                    if (mode.equals("create")) {
                        cancelAndFinish();
                    } else if (mode.equals("edit")) {
                        discardChanges();
                        onEditStarted();
                    }
                }
            }

        }
    }

    /**
     * Decides whether leaving needs a confirmation. In edit mode, a trimmed label that differs
     * from originalLabel, a pending take or the changed flag asks to discard; otherwise changes
     * are discarded without asking. For example, an original "Note " compared with trimmed input
     * "Note" counts as different. In create mode a non-blank label asks, and a blank one cancels
     * and finishes.
     */
    @Override
    public void onSaveStarted(){
        super.onSaveStarted();
        String inputLabel = annotationEditText.getText().toString().trim();
        if(mode.equals("edit")){
            if(!originalLabel.equals(inputLabel) || useTempFile || changed){
                confirmDiscard();
            }else{
                discardChanges();
            }
        } else if(mode.equals("create")){
            if(!annotationEditText.getText().toString().trim().equals("")){
                confirmDiscard();
            }else {
                cancelAndFinish();
            }
        }
    }

    /**
     * Both timer text setters post to the UI thread because the Timer tasks call them from the
     * Timer's own thread; this one also makes the timer text visible.
     */
    private void setTimerText(final String txt){
        runOnUiThread(new Runnable() {
            public void run() {
                timerText.setVisibility(View.VISIBLE);
                timerText.setText(txt);
            }
        });
    }

    private void setEditTimerText(final String txt){
        runOnUiThread(new Runnable() {
            public void run() {
                editTimerText.setText(txt);
            }
        });
    }

    /**
     * Releases the old player and prepares a new one on tempFilePath when useTempFile is set,
     * otherwise on filePath. The duration is rounded to whole seconds and capped at the recording
     * limit: with a 60000 ms limit, a 61499 ms file rounds to 61 and is capped to 60. Failures are
     * printed and skip the remaining steps.
     */
    private void preparePlayer() {
        try {
            String whichFilePath;
            if (useTempFile) {
                whichFilePath = tempFilePath;
            } else {
                whichFilePath = filePath;
            }
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(whichFilePath);
            mediaPlayer.setLooping(false);
            mediaPlayer.prepare();

            durationSeconds = (int)Math.round(mediaPlayer.getDuration()/1000.0);
            int maxSeconds = maxDurationMs/1000;
            if(durationSeconds > maxSeconds){
                durationSeconds = maxSeconds;
            }
            if (mode.equals("create") || mode.equals("edit")) {
                setEditTimerText(formatTimeMs(0) + "/" + formatTimeMs(durationSeconds * 1000));
            } else {
                setTimerText(formatTimeMs(0) + "/" + formatTimeMs(durationSeconds * 1000));
            }

            // At the end of the file the controls rewind to zero, as if stop had been pressed.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    resetPlayerUi();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Drives editSeekBar, also during edit-mode playback. Each tick adds 1000 ms to the progress
     * while it stays within the maximum and shows elapsed time over the given total; progress 4000
     * becomes 5000 and reads 00:05. Nothing happens if a timer is already running.
     */
    private void startRecordingTimer(int duration){

        if(playbackTimer == null) {
            playbackTimer = new Timer();
            final String maxDuration = formatTimeMs(duration);
            timerRunning = true;
            playbackTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    int currentMilliSeconds = editSeekBar.getProgress() + 1000;
                    if(currentMilliSeconds <= editSeekBar.getMax()){
                        editSeekBar.setProgress(currentMilliSeconds);
                        String current = formatTimeMs((int) Math.ceil(currentMilliSeconds/1000.0)*1000);
                        setEditTimerText(current + " / " + maxDuration);
                    }
                }

            }, 0, 1000);
        }
    }

    /**
     * An empty path is the initial value and means no temp path was ever created.
     */
    private void deleteTempFile(){
        if (!tempFilePath.equals("")) {
            File tempFileObject = new File(tempFilePath);
            if (tempFileObject.exists()) {
                tempFileObject.delete();
            }
        }
    }

    /**
     * Same one-second tick as startRecordingTimer, but on playSeekBar and the shared timer text,
     * with no spaces around the slash.
     */
    private void startPlaybackTimer(int duration){
        if(playbackTimer == null) {
            playbackTimer = new Timer();
            final String maxDuration = formatTimeMs(duration);
            timerRunning = true;
            playbackTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    int currentMilliSeconds = playSeekBar.getProgress() + 1000;
                    if(currentMilliSeconds <= playSeekBar.getMax()){
                        playSeekBar.setProgress(currentMilliSeconds);
                        String current = formatTimeMs((int) Math.ceil(currentMilliSeconds/1000.0)*1000);
                        setTimerText(current + "/" + maxDuration);
                    }
                }

            }, 0, 1000);
        }
    }

    /**
     * Save needs a non-blank label and a finished recording. Then edit mode enables it only when
     * something differs from the loaded annotation, create mode always enables it, and other modes
     * keep it disabled.
     */
    public void updateSaveButtonState(){
        String inputLabel = annotationEditText.getText().toString().trim();
        if(TextUtils.isEmpty(inputLabel) || recordingReady == false){
            disableView(saveButton);
        }else{
            if(mode.equals("edit") && (!originalLabel.equals(inputLabel) || useTempFile || changed)){
                enableView(saveButton);
            }else{
                disableView(saveButton);
            }
            if(mode.equals("create")){
                enableView(saveButton);
            }
        }
    }

    /**
     * Recording is never enabled in read-only mode.
     */
    private void enableRecordIfAllowed(){
        if(!readOnly){
            enableView(recordButton);
        }
    }

    /**
     * The timer is cancelled and the seek bar zeroed so the recording tick stops.
     * MediaRecorder.stop throws a RuntimeException when no valid audio was captured; it is caught
     * so the controls still reset and a player is built on the new file.
     */
    private void finishRecording(){
        cancelPlaybackTimer();
        editSeekBar.setProgress(0);
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        recordState = stateIdle;

        disableView(editStopButton);
        enableView(editPlayButton);

        enableRecordIfAllowed();

        preparePlayer();
        recordingReady = true;
        updateSaveButtonState();
    }

    /**
     * Looks up the annotation's download entry. Returns 0, not downloaded, when there is none;
     * otherwise it also stores the found status in downloadStatus.
     */
    private int fetchDownloadStatus() {
        AudioDownload postedDownload = (AudioDownload) presenter
                .getBookById(annotationId);
        if (postedDownload != null) {
            return downloadStatus = postedDownload.getDownloadStatus();
        }
        return 0;
    }

    /**
     * Sends the entry's id, the current book id and the download URL, with type voice, to the
     * presenter's clearBook; used by the downloading and queued buttons.
     */
    private void sendBookVoiceLink() {

        AudioDownload postedDownload = (AudioDownload) presenter
                .getBookById(annotationId);

        JSONObject savedJSon = null;
        try {
            savedJSon = new JSONObject();

            savedJSon.put("id", annotationId);
            savedJSon.put("bookId", Settings2.currentBookId);
            savedJSon.put("url", postedDownload.getDownloadUrl());
            savedJSon.put("fileId", "");
            savedJSon.put("type", "voice");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        presenter.clearBook(!(savedJSon instanceof JSONObject) ? savedJSon.toString() : JSONObjectInstrumentation.toString(savedJSon));
    }

    /**
     * Does nothing without a download entry. Otherwise it passes the id, current label, download
     * URL and type voice to the presenter's removeUpload.
     */
    private void publishVoiceAnnotation(){
        AudioDownload postedDownload = (AudioDownload) presenter.getBookById(annotationId);
        if (postedDownload == null) {
            return;
        }

        JSONObject savedJSon = null;
        try {
            savedJSon = new JSONObject();

            savedJSon.put("id", annotationId);
            savedJSon.put("label", annotationEditText.getText().toString());
            savedJSon.put("url", postedDownload.getDownloadUrl());
            savedJSon.put("fileId", "");
            savedJSon.put("type", "voice");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        presenter.removeUpload(!(savedJSon instanceof JSONObject) ? savedJSon.toString() : JSONObjectInstrumentation.toString(savedJSon));
    }


    /**
     * Registers this activity so status changes reach update; with no entry, nothing is observed.
     */
    private void observeDownload() {
        AudioDownload postedDownload = (AudioDownload) presenter.getBookById(annotationId);
        if (postedDownload != null)
            postedDownload.addObserver(VoiceAnnotationActivity.this);
    }

    private void unobserveDownload() {
        AudioDownload postedDownload = (AudioDownload) presenter.getBookById(annotationId);
        if (postedDownload != null) {
            postedDownload.deleteObserver(VoiceAnnotationActivity.this);
        }
    }

    /**
     * Only downloadStatusChanged events are used, with an Integer status as data; other event
     * names are ignored.
     */
    @Override
    public void update(Observable o, Object arg) {
        DataEvent message = (DataEvent) arg;
        if (message.name.equals("downloadStatusChanged")) {
            updateDownloadStatus((Integer) message.data);
        }

    }

    /**
     * Statuses 0 to 2 disable play, record and stop and show the matching download indicator for
     * the current layout. Status 3 builds the player if needed, enables play and record, and hides
     * every indicator. Create mode changes only the enabled states, and unknown statuses change
     * nothing.
     */
    private void updateDownloadStatus(final Integer status) {
        // make sure this all happens on uiThread
        runOnUiThread(new Runnable() {
            public void run() {
                switch (status) {
                    case 0: // not downloaded

                        downloadStatus = 0;
                        disableView(playButton);
                        disableView(editPlayButton);
                        disableView(recordButton);
                        disableView(stopButton);
                        disableView(editStopButton);
                        if(mode.equals("edit")){
                            editDownloadInQueueButton.setVisibility(View.GONE);
                            editDownloadingButton.setVisibility(View.GONE);
                            editDownloadButton.setVisibility(View.VISIBLE);
                        }else if(mode.equals("preview") || mode.equals("readOnly")){
                            downloadInQueueButton.setVisibility(View.GONE);
                            downloadingButton.setVisibility(View.GONE);
                            downloadButton.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 1: // queued

                        disableView(playButton);
                        disableView(editPlayButton);
                        disableView(recordButton);
                        disableView(stopButton);
                        disableView(editStopButton);
                        downloadStatus = 1;
                        if(mode.equals("edit")){
                            editDownloadButton.setVisibility(View.GONE);
                            editDownloadInQueueButton.setVisibility(View.VISIBLE);
                        }else if(mode.equals("preview") || mode.equals("readOnly")){
                            downloadButton.setVisibility(View.GONE);
                            downloadInQueueButton.setVisibility(View.VISIBLE);
                        }

                        break;
                    case 2: // downloading
                        disableView(playButton);
                        disableView(editPlayButton);
                        disableView(recordButton);
                        disableView(stopButton);
                        disableView(editStopButton);
                        downloadStatus = 2;
                        if(mode.equals("edit")){
                            editDownloadButton.setVisibility(View.GONE);
                            editDownloadInQueueButton.setVisibility(View.GONE);
                            editDownloadingButton.setVisibility(View.VISIBLE);
                        }else if(mode.equals("preview") || mode.equals("readOnly")){
                            downloadButton.setVisibility(View.GONE);
                            downloadInQueueButton.setVisibility(View.GONE);
                            downloadingButton.setVisibility(View.VISIBLE);
                        }

                        break;
                    case 3: // downloaded
                        downloadStatus = 3;
                        // The player is created here, once the file is on the device, because
                        // loadAnnotationData only rewinds a player that already exists.
                        if (mediaPlayer == null) {
                            preparePlayer();
                        }
                        enableView(playButton);
                        enableView(editPlayButton);
                        enableRecordIfAllowed();
                        if(mode.equals("edit")){
                            editDownloadInQueueButton.setVisibility(View.GONE);
                            editDownloadingButton.setVisibility(View.GONE);
                            editDownloadButton.setVisibility(View.GONE);
                        }else if(mode.equals("preview") || mode.equals("readOnly")){
                            downloadInQueueButton.setVisibility(View.GONE);
                            downloadingButton.setVisibility(View.GONE);
                            downloadButton.setVisibility(View.GONE);
                        }
                        break;
                }
            }
        });
    }

}
