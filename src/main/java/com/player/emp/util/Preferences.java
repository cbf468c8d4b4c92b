/*
 * Holds app-wide settings in one lazily created shared instance: earpiece and fullscreen flags
 * backed by the "settings" SharedPreferences as 0/1 ints, plus in-memory flags for whether images
 * and streams may use a non-Wi-Fi network. load must run first, since it assigns prefs, which
 * every setter, resetSettings and consumeFirstCheck read. The network checks return true on Wi-Fi
 * and otherwise fall back to the matching flag, and the audio stream getters pick the earpiece
 * route only when earpiece mode is on and no wired headset is plugged in.
 */
package com.player.emp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class Preferences {

    SharedPreferences prefs;
    public boolean earpieceMode = false;
    public boolean fullscreenMode = false;
    public boolean canDownloadImageOnMobile = false;
    /**
     * True until consumeFirstCheck is called once; the flag lives only in memory.
     */
    public boolean firstCheck = true;
    public boolean mobileStreamAllowed = false;
    private static Preferences instance;

    private Preferences(){

    }

    /**
     * Creates the instance on first call and returns the same one afterwards.
     */
    public static Preferences getInstance(){

        if(instance == null)
            instance = new Preferences();

        return instance;

    }


    public void load(Context context) {
        //getting preferences
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // A stored first_start of 1 clears the persisted settings before the flags below are read,
        // so both modes then load as off.
        if (prefs.getInt("first_start", 0) == 1) {
            resetSettings();
        }

        // Only sets flags to true; stored zeros leave whatever value the field already holds.
        if (prefs.getInt("earpieceMode", 0) == 1) {
            earpieceMode = true;
        }
        if (prefs.getInt("fullscreenMode", 0) == 1) {
            fullscreenMode = true;
        }


    }

    public void setEarpieceMode(boolean newVal) {
        SharedPreferences.Editor editor = prefs.edit();
        if (newVal) {
            editor.putInt("earpieceMode", 1);
            editor.commit();
        } else {
            editor.putInt("earpieceMode", 0);
            editor.commit();
        }

        earpieceMode = newVal;

    }

    public void resetSettings() {
        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt("first_start", 0);
        editor.putInt("earpieceMode", 0);
        editor.putInt("fullscreenMode",0);
        // -1 marks the mobile image choice as not yet made, which consumeFirstCheck reads as no
        // saved answer; the in-memory fields are not changed here.
        editor.putInt("can_download_image_mobiledata", -1);

        editor.commit();
    }

    public void setFullscreenMode(boolean newVal){
        SharedPreferences.Editor editor = prefs.edit();
        if (newVal) {
            editor.putInt("fullscreenMode", 1);
            editor.commit();
        } else {
            editor.putInt("fullscreenMode", 0);
            editor.commit();
        }
        fullscreenMode = newVal;
    }

    public boolean isStreamAllowed(Context context){

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // On Wi-Fi streaming is always allowed; with no active network or any other type, the
        // in-memory flag decides.
        if(activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        } else {
            return mobileStreamAllowed;
        }
    }

    public void setMobileStreamAllowed(boolean newValue){
        mobileStreamAllowed = newValue;
    }

    public boolean isEarpieceMode() {
        return earpieceMode;
    }

    public boolean isFullscreenMode(){
        return fullscreenMode;
    }

    public boolean canDownloadImage(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if(activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        } else {
            return canDownloadImageOnMobile;
        }
    }

    public int getStreamType(Context context) {
        // if earpiece mode is selected and no wired headset is plugged in, the stream is routed to the earpiece.
        Log.e("StreamType", "Earpiece mode: " + earpieceMode);
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        return ((earpieceMode && !audioManager.isWiredHeadsetOn())) ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;
    }

    public int getCallStreamType(Context context){
        // ring stream in earpiece mode without a wired headset, voice call stream otherwise.

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Earpiece mode without a headset gives the ring stream; otherwise the voice call stream.
        return ((earpieceMode && !audioManager.isWiredHeadsetOn())) ? AudioManager.STREAM_RING : AudioManager.STREAM_VOICE_CALL;
    }

    public void setCanDownloadImage(boolean newVal){
        SharedPreferences.Editor editor = prefs.edit();
        if(newVal) {
            editor.putInt("can_download_image_mobiledata", 1);
        } else {
            editor.putInt("can_download_image_mobiledata", 0);
        }
        editor.commit();
        // Persists 1 or 0, so any later consumeFirstCheck treats the choice as made.
        canDownloadImageOnMobile = newVal;
        // A choice made ends the wait of the image lookups on mobile data.
        mobileStreamAllowed = true;

    }

    /**
     * Returns true only on the first call and only when no choice is stored; a stored 0 or 1 is
     * loaded into canDownloadImageOnMobile and returns false, and later calls always return false.
     */
    public boolean consumeFirstCheck(){
        boolean first = firstCheck;
        firstCheck = false;

        if(first){
            try {
                int value = prefs.getInt("can_download_image_mobiledata", -1);
                if (value != -1) {
                    canDownloadImageOnMobile = (value == 1);
                    setMobileStreamAllowed(true);
                    return false;
                }

            }catch (Exception e){
                e.getStackTrace();
            }
        }

        return first;
    }
}
