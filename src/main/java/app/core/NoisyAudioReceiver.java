/*
 * Pauses read-aloud playback when audio output is about to become noisy, such as when headphones
 * are disconnected. It reacts only to that broadcast, and only while a read-aloud item exists and
 * isn't paused, by releasing audio focus and sending pause-tts.
 */
package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import land.deepseek.app.BackgroundTaskService;

public final class NoisyAudioReceiver extends BroadcastReceiver {
  public final BackgroundTaskService service;

  public NoisyAudioReceiver(BackgroundTaskService backgroundTaskService) {
    service = backgroundTaskService;
  }

  @Override
  public final void onReceive(Context context, Intent intent) {
    String action = intent != null ? intent.getAction() : null;
    if ("android.media.AUDIO_BECOMING_NOISY".equals(action)) {
      ReadAloudItem readAloudItem = BackgroundTaskService.taskState.tts;
      if (readAloudItem == null || readAloudItem.paused) {
        return;
      }
      service.abandonAudioFocus();
      BackgroundTaskService.sendControl("pause-tts", "", "");
    }
  }
}
