/*
 * Java front for a native HLS-to-RTSP relay loaded from the sbhls2rtsp library. Callers set the
 * URL, key, ID, port, bandwidth and options, then call start, which hands them to native code and
 * keeps the returned handle. Stop and every stream query pass that handle back. Native code
 * reports events through onH2REvent, which forwards them to the listener. The optional resume
 * monitor thread reads m_playback and m_pos_before from this object.
 */
package com.seltara.hls2rtsp;

import android.media.MediaPlayer;
import android.os.Build;

public class Hls2RtspRouter
{
	static
	{
		System.loadLibrary("sbhls2rtsp");
	}
	
	public static final int DEFAULT_BANDWIDTH = 2000000;	// 2M
	public static final int DEFAULT_RTSPPORT = 18554;

	// return value for isSupport()
	public static final int IS_SUPPORTED = 0;
	public static final int IS_LOW_BANDWIDTH_ONLY = 1;
	public static final int IS_NOT_SUPPORTED = 2;
	
	public static final int BUFFER_AMOUNT_TYPE_PERCENTAGE = 0;
	public static final int BUFFER_AMOUNT_TYPE_DURATION = 1;

	private int m_bandwidth = DEFAULT_BANDWIDTH;
	private String m_url = "", m_key = "", m_id = "";
	private int m_port = DEFAULT_RTSPPORT;
	/**
	 * Native session handle, 0 until start succeeds; query methods pass it through unchanged.
	 */
	private long m_handle = 0;
	protected Hls2RtspRouterListener m_listener = null;
	private boolean m_hold = false;
	protected MediaPlayer m_playback = null;
	/**
	 * Player position in ms that the resume monitor compares against; -1 means there is no
	 * baseline.
	 */
	protected int m_pos_before = -1;
	private Hls2RtspResumMonitor m_resume_monitor = null;
	private boolean m_support_audio = true;

	public Hls2RtspRouter()
	{
		sbhls2rtsp_setModel(Build.MANUFACTURER + " " + Build.MODEL + "/" + Build.VERSION.RELEASE);
	}

	public void setID(String id)
	{
		m_id = id;
		// Re-sends the model string with the ID appended after a comma.
		sbhls2rtsp_setModel(Build.MANUFACTURER + " " + Build.MODEL + "/" + Build.VERSION.RELEASE + "," + m_id);
	}

	public void setKey(String key)
	{
		m_key = key;
	}

	public void setURL(String url)
	{
		m_url = url;
	}
	
	public void setBandwidth(int bandwidth)
	{
		m_bandwidth = bandwidth;
		// Forwarded to native code at once with the current handle, which is still 0 if start has
		// not run; start also passes the stored value.
		sbhls2rtsp_setBandwidth(m_handle, m_bandwidth);
	}

	public void setRTSPPort(int port)
	{
		m_port = port;
	}
	
	public void setHoldBuffer(boolean hold)
	{
		m_hold = hold;
	}

	public void setSupportAudio(boolean support)
	{
		m_support_audio = support;
	}

	public void setListener(Hls2RtspRouterListener listener)
	{
		m_listener = listener;
	}
	
	public boolean start()
	{
		// Option bits are 0x01 for hold buffer, 0x04 for audio support and 0x02 for the three
		// listed models; e.g. hold on with audio on gives 0x05.
		int flags = 0x00;
		if(m_hold)	flags |= 0x01;
		if(m_support_audio)	flags |= 0x04;
		
		// device-specific flag for these models
		if(Build.MODEL.compareTo("IM-A760S") == 0 || Build.MODEL.compareTo("IM-A800S") == 0 || Build.MODEL.compareTo("IM-A810S") == 0)
			flags |= 0x02;

		m_handle = sbhls2rtsp_start(m_url, m_key, m_id, m_port, m_bandwidth, flags);
		
		// A zero handle means the native start failed.
		return (m_handle != 0);
	}
	
	public void stop()
	{
		sbhls2rtsp_stop(m_handle);
	}

	// for sbhls2rtsp internal
	public void onH2REvent(int evt, int val)
	{
		if(m_listener != null)
		{
			switch(evt)
			{
			case 1:
				m_listener.onReady();
				break;
			case 2:
				m_listener.onReset();
				break;
			case 3:
				m_listener.onChangeBandwidth(val);
				break;
			case 4:
				m_listener.onRejected(val);
				break;
			}
		}
	}

	public int isSupport()
	{
		return sbhls2rtsp_isSupport();
	}

	public int getCPUSpeed()
	{
		return sbhls2rtsp_getCPUSpeed();
	}

	public float getBufferAmount(int type)
	{
		return sbhls2rtsp_getBufferAmount(m_handle, type);
	}

	public boolean isPlaying()
	{
		return sbhls2rtsp_isPlaying(m_handle);
	}
	
	public boolean isLive()
	{
		return sbhls2rtsp_isLive(m_handle);
	}

	public int getVideoWidth()
	{
		return sbhls2rtsp_getVideoWidth(m_handle);
	}

	public int getVideoHeight()
	{
		return sbhls2rtsp_getVideoHeight(m_handle);
	}

	public float getHlsTargetDuration()
	{
		return sbhls2rtsp_getHLSTargetDuration(m_handle);
	}
	
	public float getDuration()
	{
		// Live streams report 0 without asking native code for a duration.
		return (isLive() ? 0 : sbhls2rtsp_getDuration(m_handle));
	}

	public boolean haveAudioStream()
	{
		return sbhls2rtsp_haveAudioStream(m_handle);
	}

	public boolean haveVideoStream()
	{
		return sbhls2rtsp_haveVideoStream(m_handle);
	}

	public void startResumeMonitor(MediaPlayer playback, boolean reset)
	{
		// A previous monitor is stopped and joined before the new one reads the playback fields.
		termResumeMonitor();

		m_playback = playback;
		// reset drops the baseline so any position change counts; otherwise the current position
		// becomes the baseline the monitor compares against.
		if(reset)
		{
			m_pos_before = -1;
		} else
		{
			m_pos_before = playback.getCurrentPosition();
		}

		m_resume_monitor = new Hls2RtspResumMonitor();
		m_resume_monitor.start(this);
	}

	public synchronized void termResumeMonitor()
	{
		// Clears the thread's running flag and waits for it to end; an interrupted join is
		// swallowed, and the reference is cleared either way.
		if(m_resume_monitor != null && m_resume_monitor.isAlive())
		{
			m_resume_monitor.prepareJoin();
			try { m_resume_monitor.join(); }
			catch (InterruptedException ex) {}
		}

		m_resume_monitor = null;
	}
	
	private native void sbhls2rtsp_setModel(String model);
	private native long sbhls2rtsp_start(String url, String key, String id, int rtspport, int bandwidth, int flags);
	private native void sbhls2rtsp_stop(long handle);
	private native void sbhls2rtsp_setBandwidth(long handle, int bandwidth);
	private native int sbhls2rtsp_isSupport();
	private native int sbhls2rtsp_getCPUSpeed();
	private native float sbhls2rtsp_getBufferAmount(long handle, int type);
	private native boolean sbhls2rtsp_isPlaying(long handle);
	private native boolean sbhls2rtsp_isLive(long handle);
	private native int sbhls2rtsp_getVideoWidth(long handle);
	private native int sbhls2rtsp_getVideoHeight(long handle);
	private native float sbhls2rtsp_getHLSTargetDuration(long handle);
	private native float sbhls2rtsp_getDuration(long handle);
	private native boolean sbhls2rtsp_haveAudioStream(long handle);
	private native boolean sbhls2rtsp_haveVideoStream(long handle);
}
