/*
 * When an AudioTrack reaches its playback marker, restores the notification stream volume to the
 * saved level unless the manager is null or the level is -1. The track is released in every case.
 * Periodic notifications are ignored.
 */
package com.tellalix.chipdnamobile;

import android.media.AudioManager;
import android.media.AudioTrack;

class VolumeRestoreListener implements AudioTrack.OnPlaybackPositionUpdateListener {
  private int streamVolume;
  private AudioManager audioManager;

  public VolumeRestoreListener(AudioManager audioManager, int streamVolume) {
      this.audioManager = audioManager;
      this.streamVolume = streamVolume;
  }

  @Override
  public void onMarkerReached(AudioTrack track) {
      if (audioManager != null && streamVolume != -1) {
          audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, streamVolume, 0);
      }
      track.release();
  }

  @Override
  public void onPeriodicNotification(AudioTrack track) {

  }
}
