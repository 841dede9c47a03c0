package com.obsator.incaseof;

import android.app.Activity;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.util.List;

/**
 * All members are static, so the camera, audio track and tone buffers are shared by every caller
 * and survive across activity instances.
 */
public class ICOflashlight extends Activity {
	
	private static 		Camera 			camera 			= null;
	private static 		AudioTrack 		audioTrack 		= null;
	private static 		Thread			playThread		= null;
	
	public static 		boolean 		isLightOn 	= false;
	public static		boolean			sirenAlarmOn= false;
	
	final private static 	int 		duration 		= 1; // seconds
	final private static 	int 		sampleRate 		= 8000;
	/**
	 * One second at 8000 Hz gives 8000 samples, and generatedSnd holds two bytes per sample, so
	 * 16000 bytes.
	 */
	final private static 	int 		numSamples 		= duration * sampleRate;
	final private static	double[] 	sample 			= new double[numSamples];
	final private static 	byte 		generatedSnd[] 	= new byte[2 * numSamples];
	
	/**
	 * The handler is bound to the looper of the thread that loads this class, and playSound is
	 * posted to it from the tone thread.
	 */
	private static 			Handler 	handler 		= new Handler();
	
	/**
	 * Fills sample and generatedSnd in place, overwriting the previous tone each time the siren is
	 * switched on.
	 */
	private static void genTone(){
        // fill out the array with a rising tone that wraps back to 440 Hz
        double increment = 440.0;
		for (int i = 0; i < numSamples; ++i) {
			sample[i] = Math.sin(2 * Math.PI * i * increment / sampleRate);
			// Each sample multiplies the frequency by 1.0001, so over 8000 samples it climbs from
			// 440 Hz to about 979 Hz. Reaching the 1200 Hz reset would take about 10000 samples.
			increment = (increment > 1200.0 ? 440.0 : increment * 1.0001);
        }
              
        // convert to 16 bit pcm sound array
        // assumes the sample buffer is normalised.
        int idx = 0;
        for (double dVal : sample) {
            // scale to maximum amplitude
            short val = (short) ((dVal * 32767));
            // in 16 bit wav PCM, first byte is the low order byte
            generatedSnd[idx++] = (byte) (val & 0x00ff);
            generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
		}
	}
	  
	/**
	 * Builds the track only while audioTrack is null, so a repeated post does not start a second
	 * track, and only while the siren is still wanted, so a post that runs after it was switched
	 * off plays nothing.
	 */
	private static void playSound(){
		if(audioTrack == null && sirenAlarmOn){
			audioTrack = new AudioTrack(AudioManager.STREAM_ALARM, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
								AudioFormat.ENCODING_PCM_16BIT, generatedSnd.length,
									AudioTrack.MODE_STATIC);
			// In MODE_STATIC the data has to be written before play, and the buffer size equals
			// generatedSnd.length so the whole tone fits.
			audioTrack.write(generatedSnd, 0, generatedSnd.length);
			// Loop points are counted in frames, and a 16 bit mono frame is two bytes, so length/2
			// covers all 8000 samples. A count of -1 loops until stopped.
			audioTrack.setLoopPoints(0, generatedSnd.length/2, -1);
			audioTrack.play();
		}
    }
	
	/**
	 * Does nothing unless sirenAlarmOn is set, and it leaves that flag as it is.
	 */
	public static void releaseSirenAlarm(){
		if(sirenAlarmOn == true){
			if(playThread != null){
				if(playThread.isAlive()){
				}
				playThread = null;
			}
			if(audioTrack != null){
				// KitKat and later pause and flush the track, while older versions call stop.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
		            audioTrack.pause();  
		            audioTrack.flush();
				}
				else{
					audioTrack.stop();
				}
	            audioTrack.release();
	            audioTrack = null;
			}
		}
	}
	
	public static void setSirenAlarm(boolean wantOn){
		if(wantOn == false){
			
			if(playThread != null){
				if(playThread.isAlive()){
				}
				playThread = null;
			}
			
			if(audioTrack != null){
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
		            audioTrack.pause();  
		            audioTrack.flush();
				}
				else{
					audioTrack.stop();
				}
				audioTrack.release();
				audioTrack = null;
			}
			sirenAlarmOn = false;
		}
		else{
			
	        // Tone generation runs on this background thread, and the track is then built on the
	        // handler's thread.
	        // A thread that has finished cannot be started again, so a new one is made.
	        if(playThread == null || !playThread.isAlive()){
	            playThread = new Thread(new Runnable() {
	                public void run() {
	                	
	                          genTone();
	                          handler.post(new Runnable() {
	                              public void run() {
	                            	  playSound();			
	                              }
	                          });
	                }
	            });
	            playThread.start();
	        }
	        
	        // The flag is set as soon as the thread is started, before any sound is playing.
	        sirenAlarmOn = true;
		}
	}
	
	/**
	 * Opens the first back-facing camera that opens without error. If none does, camera stays
	 * null.
	 */
	private static void openMyCamera(){
		if(camera == null){
			int numCams = Camera.getNumberOfCameras();
			int i;
			for(i=0;i<numCams;i++){
				CameraInfo info = new CameraInfo();
				Camera.getCameraInfo(i, info);
				Log.v("camera info", "camera " + i + " faces " + info.facing);
				if (info.facing == CameraInfo.CAMERA_FACING_BACK) {
					// Once one back camera is open, later back cameras are skipped. A failed open
					// falls through to the next one.
					if(camera == null){
			            try{
			                camera = Camera.open(i);
			            }catch(Exception e){
			                e.printStackTrace();
			            }
					}
		        }
			}
		}
	}
	
	/**
	 * Opening the camera here leaves it held until releaseCameraLight runs.
	 */
	public static boolean hasTorchMode() {
		boolean retval = false;
		
		if(camera == null){
			openMyCamera();
		}
		
		if(camera != null){
	        try {
				Camera.Parameters p = camera.getParameters();
		    	List<String> flashModes = p.getSupportedFlashModes();
		    	
		        if (flashModes!=null){
		            if(flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)){
		                retval = true;
		            }
		        }
	   
			} catch (Exception ex) {
				Log.v("hasTorchMode", "exception " + ex.toString());
			}
		}
		return retval;
	}
	
	public static void releaseCameraLight() {

		if(camera != null){
			try {
				Camera.Parameters p  = camera.getParameters();

				if(p != null){
			    	List<String> flashModes = p.getSupportedFlashModes();
			    	
			        if (flashModes!=null){
			            if(flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)){
							// The flash is switched off only if this class turned it on. The
							// camera is released below either way.
							if(isLightOn == true){
								Log.i("ICOflashlight", "releasing camera");
								p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
								camera.setParameters(p);
								camera.stopPreview();
							}
			            }
			        }
				}
			} catch (Exception ex) {
				Log.v("releaseCameraLight", "exception " + ex.toString());
			}
			// Runs even after an exception, so the camera is always freed and the next call
			// reopens it.
			camera.release();
			camera = null;
		}
	}
	
	/*
	 * the camera calls are wrapped in a try block; failures are logged 
	 * 		instead of being thrown to the caller.
	 */
	public static void setCameraLight(boolean wantOn) {
    	
		if(camera == null){
			openMyCamera();
		}
		
		if(camera == null){
			// No usable camera on this device. Flag isLightOn as false.
			isLightOn = false;
		}
		else{
			
			// If the torch mode is not in the supported list, or an exception is caught, isLightOn
			// keeps its previous value.
			try {
				Camera.Parameters p = camera.getParameters();
				
				if(p!=null){
			    	List<String> flashModes = p.getSupportedFlashModes();
			    	
			        if (flashModes==null){
			        	// No flash hardware on this device. Flag isLightOn as false.
		    			isLightOn = false;
			        }
			        else{
			            //the device has a flash
			            if(flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)){
			            	if(wantOn == false){
								Log.i("info", "torch is turned off!");
								
								p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
								camera.setParameters(p);
								camera.stopPreview();
								isLightOn = false;	
			            	}
			            	else{
								Log.i("info", "torch is turned on!");
	
								// The torch mode is set before the preview starts, and on the off
								// path the mode is cleared before the preview stops.
								p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
								camera.setParameters(p);
								camera.startPreview();					
								isLightOn = true;
			            	}
			            }
			        }
				}
				else{
					// No camera parameters available. 
					isLightOn = false;		
				}
				
			} catch (Exception ex) {
				Log.v("setCameraLight", "exception " + ex.toString());
			}
		}
    }
}
