/*
 * Captures microphone audio as 16-bit mono PCM at 11025 Hz and streams it as fixed-size UDP
 * datagrams to one host and port, on its own thread. run creates the socket and recorder, then
 * loops read-then-send until stopped is set. stopCapture, called from another thread, sets the
 * flag and releases both, and the volatile fields let run see that.
 */
package com.zalletia.emylive;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class AudioSendThread extends Thread{
	private DatagramSocket socket;
	private volatile AudioRecord recorder;
	private volatile boolean stopped;
	private final String host;
	private final int port;
	private final int sampleRate=11025;
	private final int audioFormat=AudioFormat.ENCODING_PCM_16BIT;
	private final int channelConfig=AudioFormat.CHANNEL_CONFIGURATION_MONO;
	
	public AudioSendThread(String host,int port){
		this.host=host;
		this.port=port;
	}
	public void stopCapture(){
		stopped=true;
		if(recorder!=null)
		 try{
			recorder.stop();
			recorder.release();
		}catch(IllegalStateException e){
			e.printStackTrace();
		}
		if(socket!=null)
		 try {
			socket.disconnect();
			socket.close();
		 } catch (Exception e) {
			e.printStackTrace();
		 }		
	}
	@Override
	public void run(){		
		try{ 
			socket=new DatagramSocket();
			socket.setSendBufferSize(2048);
		} catch(SocketException ex) {
			ex.printStackTrace();
		}
		try{
			Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
			// ring of buffers, one per captured frame
			byte[][] buffers=new byte[256][320];
			InetAddress addr=InetAddress.getByName(host);
			int recorderBufferSize=AudioRecord.getMinBufferSize(sampleRate,channelConfig, audioFormat);
			recorder=new AudioRecord(MediaRecorder.AudioSource.MIC,
					sampleRate, channelConfig, audioFormat, recorderBufferSize);
			recorder.startRecording();
			// A stop that came before the recorder and socket were made found nothing to release.
			if (stopped)
				stopCapture();
			int i=0;
			while(!stopped){
				try{
					// Each 320-byte buffer holds 160 samples, about 14.5 ms of audio at 11025 Hz;
					// cycling through 256 arrays means consecutive sends never share one.
					byte[] buffer=buffers[i%buffers.length];
					recorder.read(buffer,0,buffer.length);
					DatagramPacket packet=new DatagramPacket(buffer, buffer.length, addr, port);
					socket.send(packet);
				}catch(Exception e){
					e.printStackTrace();
				}				
				i++;
			}
		} catch(UnknownHostException e) {
			e.printStackTrace();
		}catch(IllegalStateException e){
			e.printStackTrace();
		}
	}
}
