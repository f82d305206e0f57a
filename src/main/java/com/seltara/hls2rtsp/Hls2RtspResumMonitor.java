/*
 * Polls the router's MediaPlayer position every 10 ms, calls onPlaybackResume once after two
 * counted position moves, and then the thread ends.
 */
package com.seltara.hls2rtsp;

class Hls2RtspResumMonitor extends Thread
{
	private volatile boolean m_running = false;
	private Hls2RtspRouter m_router = null;
	
	public void prepareJoin()
	{
		m_running = false;
	}
	
	public void start(Hls2RtspRouter router)
	{
		m_router = router;
		
		m_running = true;
		super.start();
	}
	
	@Override
	public void run()
	{
		int last_pos = 0;
		int positionChanges = 0;
		
		while(m_running)
		{
			int pos = m_router.m_playback.getCurrentPosition();
			// A move counts when there is no baseline (-1), when it is at least 500 ms past the
			// baseline, or when it is behind the baseline, as after a backward seek.
			if(pos != last_pos && (m_router.m_pos_before == -1 || m_router.m_pos_before+500 <= pos || pos < m_router.m_pos_before))
			{
				positionChanges++;
				last_pos = pos;
			}
			
			if(positionChanges == 2)
			{
				m_router.m_listener.onPlaybackResume();
				break;
			}
			
			try { Thread.sleep(10); }
			catch (InterruptedException ex) {}
		}
	}
}
