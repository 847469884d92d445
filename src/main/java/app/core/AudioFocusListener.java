/*
 * Pauses read-aloud playback when the app loses audio focus, permanently or transiently, by
 * releasing focus in the background service and sending it a pause-tts control.
 */
package app.core;

import android.media.AudioManager;

import land.deepseek.app.BackgroundTaskService;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
  public final BackgroundTaskService service;

  public AudioFocusListener(BackgroundTaskService backgroundTaskService) {
    this.service = backgroundTaskService;
  }

  @Override
  public final void onAudioFocusChange(int focusChange) {
    BackgroundTaskService backgroundTaskService = this.service;
    backgroundTaskService.getClass();
    // Every other focus change, gains included, is ignored.
    if (focusChange == -2 || focusChange == -1) {
      backgroundTaskService.abandonAudioFocus();
      BackgroundTaskService.sendControl("pause-tts", "", "");
    }
  }
}
