/*
 * Forwards media session pause, play and stop commands to the background service as pause-tts,
 * resume-tts and stop-tts controls, with empty extra arguments.
 */
package app.core;

import android.media.session.MediaSession;

import land.deepseek.app.BackgroundTaskService;

public final class MediaControlCallback extends MediaSession.Callback {
  @Override
  public final void onPause() {
    BackgroundTaskService.sendControl("pause-tts", "", "");
  }

  @Override
  public final void onPlay() {
    BackgroundTaskService.sendControl("resume-tts", "", "");
  }

  @Override
  public final void onStop() {
    BackgroundTaskService.sendControl("stop-tts", "", "");
  }
}
