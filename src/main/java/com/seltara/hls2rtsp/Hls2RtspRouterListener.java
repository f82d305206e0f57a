/*
 * Callbacks the router raises for native relay events and for playback resume.
 */
package com.seltara.hls2rtsp;

public interface Hls2RtspRouterListener
{
	void onReady();
	void onReset();
	void onChangeBandwidth(int bps);
	void onRejected(int reason);
	void onPlaybackResume();
}
