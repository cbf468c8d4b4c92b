/*
 * Entry screen that checks READ_EXTERNAL_STORAGE: when it is already granted it opens
 * MusicPlayerActivity at once, otherwise it requests it with request code 1 and decides in the
 * result callback. A grant opens the player, and a denial or empty result closes this screen
 * without opening it.
 */
package com.player.emp.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

/**
 * Entry activity that asks for storage access and then opens the music player.
 */
public class SplashActivity extends AppCompatActivity {

    /**
     * Finishes after starting the player so Back from the player does not return to this screen.
     */
    private void launchMusicPlayer() {
        Intent mainActivityIntent = new Intent(this, MusicPlayerActivity.class);
        startActivity(mainActivityIntent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    1);

        } else {

            launchMusicPlayer();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty grantResults, as when the request is interrupted, counts as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    launchMusicPlayer();

                } else {

                    finish();
                }
                return;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    launchMusicPlayer();

                } else {

                    finish();
                }
                return;
            }

            // Results for any other request code are ignored.
            default:
                break;
        }
    }
}
