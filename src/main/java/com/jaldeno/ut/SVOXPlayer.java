/*
 * Runs as a started service that speaks text from intent extras through the platform TextToSpeech
 * engine. It falls back to TTSPlayer.TTS with the extras' text id and direction whenever the
 * engine is unusable or rejects the requested language. onCreate builds the engine with this
 * service as its init listener, so m_bTtsState stays DEFAULT until onInit runs, and onStart parks
 * requests that arrive before then in DelayedIntent. On platforms older than ICE_CREAM_SANDWICH,
 * when Utility.lux_data() holds, it also opens an AudioTrack that onSpeechData feeds and onDestroy
 * releases.
 */
package com.jaldeno.ut;

import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

public class SVOXPlayer extends Service implements TextToSpeech.OnInitListener {
    private TextToSpeech  mTts = null;

    public void onCreate() {
        try {
            mTts = new TextToSpeech(this, this);
            // Streaming track at 22050 Hz, mono, 16-bit PCM, with a 4096-byte buffer, matching the
            // short[] samples handed to onSpeechData.
            if(Utility.lux_data() && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                m_Audio = new AudioTrack(AudioManager.STREAM_MUSIC, 22050, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, 4096, AudioTrack.MODE_STREAM);
        }
        catch(RuntimeException ex) {
            // A failure here leaves mTts null, which sends every later request to the TTSPlayer
            // fallback.
            ex.printStackTrace();
        }
    }

    private enum eTTS { DEFAULT,  INITED, FAILED };

    private eTTS m_bTtsState = eTTS.DEFAULT;

    /**
     * Replays the one request that arrived early, with startId 0. Only the latest early request is
     * kept. After a failed init, it and every later request go to TTSPlayer.
     */
    public void onInit(int status) {
        if(status == TextToSpeech.SUCCESS)
            m_bTtsState = eTTS.INITED;
        else
            m_bTtsState = eTTS.FAILED;
        if(DelayedIntent != null)
            onStart(DelayedIntent, 0);
    }

    public static final String TEXT_ID = "TEXT_ID";

    public static final String TEXT_TO_SPEECH = "TEXT_TO_SPEECH";
    public static final String LANG_NAME = "LANGUAGE_NAME";
    public static final String LANG_ID = "LANGUAGE_ID";
    public static final String DIRECTION = "DIRECTION";
    private AudioTrack m_Audio;

    private Intent DelayedIntent = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (mTts != null) {
            mTts.stop();
            mTts.shutdown();
        }
        if (m_Audio != null)
            m_Audio.release();
    }

    public void onSpeechData(short[] data) {
        // The track is started, written and stopped for each chunk; in streaming mode write
        // returns once the samples are queued to the track.
        m_Audio.play();
        m_Audio.write(data, 0, data.length);
        m_Audio.stop();
    }

    public void onSpeechDone(int status) {
    }

    @Override
    public void onStart(Intent intent, int startId) {
        if(intent != null) {
            String text = intent.getExtras().getString(TEXT_TO_SPEECH);
            String lng_name = intent.getExtras().getString(LANG_NAME);
            // An empty language name skips the engine entirely and goes straight to the fallback
            // below.
            if(mTts != null && !"".equals(lng_name)) {
                Locale mLang = mTts.getLanguage();

                // Speech requested before the engine finished initializing; replay it from onInit
                if(m_bTtsState == eTTS.DEFAULT) {
                    DelayedIntent = intent;
                    return;
                }

                if(m_bTtsState == eTTS.INITED) {

                    Locale loc = new Locale(lng_name);

                    if( mLang != loc ) {
                        int result = mTts.setLanguage(loc);
                        if( result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED ) {
                            // QUEUE_FLUSH drops anything still being spoken, so only the newest
                            // request is heard.
                            mTts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
                            return;
                        }
                    }
                }
            }
            // Reached on a null engine, an empty language name, a FAILED state, or a language
            // reported as missing data or not supported.
            TTSPlayer.TTS(intent.getExtras().getInt(TEXT_ID), intent.getExtras().getBoolean(DIRECTION));
        }
    }
}
