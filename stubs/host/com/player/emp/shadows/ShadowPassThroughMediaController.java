// Host stand-in (test side): lets the real MediaController talk to ShadowMediaSessionService.
package com.player.emp.shadows;

import android.media.session.MediaController;
import org.robolectric.annotation.Implements;

/**
 * Replaces Robolectric's ShadowMediaController, whose getters (getPlaybackState, getMetadata, getExtras,
 * getRatingType, getPlaybackInfo, getSessionActivity) return test-set fields: with no shadow methods the real
 * MediaController code runs and asks the session's ISessionController (see ShadowMediaSessionService).
 */
@Implements(MediaController.class)
public class ShadowPassThroughMediaController {}
