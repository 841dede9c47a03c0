/*
 * Fetches pending banners from the web backend and stores them in the local database, using banner
 * status codes to coordinate the work. getWaitingBanners reads rows with status W, marks each one
 * D and starts a GetBannerAsyncTask that POSTs the banner GUID and the screen width. The task's
 * onPostExecute parses the XML reply into this instance's fields and writes them with status A, or
 * puts the row back to W when the reply does not parse. All tasks of one instance share those
 * fields, so each onPostExecute resets them before filling them.
 */
package com.obsator.incaseof;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.obsator.incaseofcrisis.R;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

@SuppressLint("NewApi")
public class BannerDownloader {
	/**
	 * Activity used as the Context for the database adapter, string resources and the window
	 * service.
	 */
	MainActivity myContext;
	/**
	 * Parsed values of the banner being stored; onPostExecute overwrites them for every reply, and
	 * any value the reply does not supply keeps these defaults.
	 */
	String bannerGUID = "";
	String action = "";
	String htmlContent = "";
	byte []graphicData;
	String graphicType = "";
	Integer graphicHeight = 0;
	Integer graphicWidth = 0;
	
	String bannerTxtColor = "";
	String bannerBgColor = "";
	
	/**
	 * Maps a character code to its 6-bit base64 value; it is built once on first use and shared by
	 * all instances, and codes outside the alphabet keep 0.
	 */
	private static byte[] decodingTable = null;
	
	public BannerDownloader(MainActivity context){
		myContext = context;
	}
	
	/**
	 * Starts one download per banner with status W, unless some banner is still marked D. It
	 * returns as soon as the tasks are started; results arrive later on the main thread through
	 * onPostExecute.
	 */
	public void getWaitingBanners(){
		
		InCaseOfDbAdapter dbAdapter;
		Cursor csr;
		// Every request goes to this one endpoint; the POST body, not the URL, picks the banner.
		String pubUrl = myContext.getString(R.string.WEBHOST) + "/AppBackend/BannerExport/";
		
		dbAdapter = new InCaseOfDbAdapter(myContext);
		dbAdapter.open();
		csr = dbAdapter.getBannerWithStatus("D");
		
		// Any D row means an earlier batch is still running, so no new downloads start until those
		// rows move on to A or back to W.
		if (csr != null && csr.getCount() == 0){
			
			//A D status banner means that Android is already downloading a banner. Don't do anything.
			//There aren't D status banners. Check for W status banners.
			csr.close();
			csr = dbAdapter.getBannerWithStatus("W");
			Log.v("BannerDownloader", "Banners with W Status: " + csr.getCount());
			if (csr != null && csr.getCount() > 0){
				Log.v("BannerDownloader", "Found more than one, let's proceed");
				csr.moveToFirst();
				Log.v("BannerDownloader", "Moved to first row");
		        // moveToFirst has already placed the cursor on a row because the count is above
		        // zero, so the do-while handles the first row before it advances.
		        do {
		
			        String bannerGUID = dbAdapter.dbGetString(csr, "BANNERGUID");
			        
			        StringBuilder sb = new StringBuilder();
					sb.append("OS=Android");
					sb.append("&BannerGUID=" + bannerGUID);
			        // The body carries the screen width in pixels, e.g.
			        // "OS=Android&BannerGUID=<guid>&width=1080" for a display 1080 pixels wide.
			        sb.append("&width=" + deviceWidth());
			        
			        Log.v("BannerDownloader", "Banner: " + pubUrl + sb.toString());
	
					// The status changes before the task starts, so a second call made while this
					// download runs sees a D row and does nothing.
					dbAdapter.setBannerStatus(bannerGUID, "D");
					Log.v("bannerdownloader", "changed banner status to D");
					GetBannerAsyncTask task = new GetBannerAsyncTask();
					// The task reads these by position: [0] the URL, [1] the form body, [2] the
					// GUID to restore if the reply cannot be parsed.
					task.execute(new String[]{pubUrl, sb.toString(), bannerGUID}); 
					Log.v("BannerDownloader", "Moving to next row");
		        } while (csr.moveToNext());
			}
		}
		// Closes whichever cursor is current: the D cursor when it had rows, otherwise the W
		// cursor.
		csr.close();
		dbAdapter.close();
	}	
	
	/**
	 * Maps each alphabet character to its index, e.g. 'A' to 0, 'a' to 26 and '/' to 63; the null
	 * check means the table is built only once.
	 */
	protected void initDecodingTable() {
        if (decodingTable == null) {
            final byte[] encodingTable = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();
            decodingTable = new byte[128];
            for (int i = 0; i < encodingTable.length; i++) {
                decodingTable[encodingTable[i]] = (byte) i;
            }
        }
    }
	
	/**
	 * Joins the 6-bit values of each group of four characters into three bytes. It returns null
	 * for null, empty, or a length that is not a multiple of 4. '=' has no entry of its own, so it
	 * reads as 0 and still fills an output byte.
	 */
	byte[] b64decode(String encodedImage) {
        if (encodedImage == null || encodedImage.equalsIgnoreCase("") || encodedImage.length() % 4 != 0) {
        	return null;
        }
    	if (decodingTable == null) {
            initDecodingTable();
        }
        int i = encodedImage.length();
        // e.g. 8 characters give 6 bytes.
        int outLength = (i * 3) / 4; // Maximal number of output bytes
        byte[] out = new byte[outLength];
        for (int ix = 0, ox = 0; ix < i;) {
            byte i0 = (byte) encodedImage.charAt(ix++);
            byte i1 = (byte) encodedImage.charAt(ix++);
            byte i2 = ix < i ? (byte) encodedImage.charAt(ix++) : (byte) 'A';
            byte i3 = ix < i ? (byte) encodedImage.charAt(ix++) : (byte) 'A';

            // Example: values 1, 2, 3, 4 give (1<<2)|(2>>4)=4, then ((2&0xf)<<4)|(3>>2)=32, then
            // ((3&0x3)<<6)|4=196, which is stored as the byte -60.
            out[ox++] = (byte) ((decodingTable[i0] << 2) | (decodingTable[i1] >> 4));
            // These bounds checks stop writing once outLength bytes have been produced.
            if (ox < outLength) {
                out[ox++] = (byte) (((decodingTable[i1] & 0xf) << 4) | (decodingTable[i2] >> 2));
            }
            if (ox < outLength) {
           
	        	out[ox++] = (byte) (((decodingTable[i2] & 0x3) << 6) | decodingTable[i3]);
            }
        }
        return out;
    }
	
	/**
	 * Decoder used for the Graphic element; Base64.DEFAULT selects Android's standard-alphabet
	 * mode.
	 */
	byte[] b64Tobyte(String encodedImage){
		return Base64.decode(encodedImage.getBytes(), Base64.DEFAULT);
	}
	
	/**
	 * Runs one banner request off the main thread, then stores the result on the main thread.
	 */
	private class GetBannerAsyncTask extends AsyncTask<String, Void, String> {
	
		// the banner this task asks for, urls[2]
		String requestedGUID;

        @Override
        @SuppressLint("NewApi")
		protected String doInBackground(String... urls) {

        	// Returned when the request fails; downstream it serves only to make the XML parse
        	// fail.
        	String contentAsString = "Unable to retrieve web page. URL may be invalid.";
        	requestedGUID = urls[2];
        	 
            try {
            	URL url = new URL(urls[0]);
            	
    	        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
    	        connection.setRequestMethod("POST");
        	    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); 
        					   
        	    // Counts the body's bytes in the default charset; writeBytes sends only the low
        	    // byte of each char, so the two agree while the body is ASCII.
        	    String connectionLength = Integer.toString(urls[1].getBytes().length);
        	    connection.setRequestProperty("Content-Length", connectionLength);
        	    connection.setRequestProperty("Content-Language", "en-US");  
        	    connection.setUseCaches (false);
        	    connection.setDoInput(true);
        	    connection.setDoOutput(true);
        	    //Send request
        	    DataOutputStream wr = new DataOutputStream (connection.getOutputStream ());
        	    wr.writeBytes(urls[1]);
        	    wr.flush();
        	    wr.close();
        	    int bytes = 0;
        	    //Get Response	
        	    StringBuilder sb2 = new StringBuilder();
        	    // getInputStream throws an IOException on an HTTP error status, which also ends in
        	    // the placeholder reply.
        	    InputStream is = connection.getInputStream();
		       
	            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
	            String line;
	            
	            while((line = rd.readLine()) != null) {
	            	sb2.append(line);
	            	bytes += line.getBytes().length;
	            }
	            rd.close();
            	contentAsString = sb2.toString();  
        	} catch (IOException e) {
            }
            return contentAsString; 
        }

        // onPostExecute parses the banner XML and stores the banner with status A.
        @Override
        protected void onPostExecute(String result) {
        	
        	// each banner starts from empty values, not from the previous banner's
        	bannerGUID = "";
        	action = "";
        	htmlContent = "";
        	graphicData = null;
        	graphicType = "";
        	graphicHeight = 0;
        	graphicWidth = 0;
        	bannerTxtColor = "";
        	bannerBgColor = "";
        	// Parses the whole reply string as XML; text that is not XML throws SAXException
        	// before any database write.
        	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder;
            try {
                builder = factory.newDocumentBuilder();
                InputStream is = new ByteArrayInputStream(result.getBytes());
                Document dom = builder.parse(is);

                NodeList items;
                
                InCaseOfDbAdapter dbAdapter = new InCaseOfDbAdapter(myContext);
    			dbAdapter.open();
    	
    			items = dom.getElementsByTagName("CGBanner");
    			// Each loop keeps the last matching element, so with several CGBanner elements
    			// only the final GUID is used; it is stored in upper case, e.g. "ab12" becomes
    			// "AB12".
    			if (items.getLength() > 0){
    				for (int i = 0; i < items.getLength(); i++){
    	
                        Node item = items.item(i);                
                        bannerGUID = item.getAttributes().getNamedItem("BannerGUID").getTextContent();
                        bannerGUID = bannerGUID.toUpperCase();
                        Log.v("BannerDownloader", "BannerGUID is " + bannerGUID);
    				}
    			}
    			
    			items = dom.getElementsByTagName("action");
    			if (items.getLength() > 0){
    				for (int i = 0; i < items.getLength(); i++){
    	
                        Node item = items.item(i);
                        action = item.getTextContent();
                   }
    			}   
    			
    			items = dom.getElementsByTagName("HTMLcontent");
    			if (items.getLength() > 0){
    				for (int i = 0; i < items.getLength(); i++){
    	
                        Node item = items.item(i);
                        htmlContent = item.getTextContent();
                   }
    			}
    			
       			// The Graphic attributes give the type and the pixel size as decimal text, e.g.
       			// height="120" becomes 120, and the element's text is the base64 image body.
       			items = dom.getElementsByTagName("Graphic");
    			if (items.getLength() > 0){
    				for (int i = 0; i < items.getLength(); i++){
    	
                        Node item = items.item(i);              
                        graphicType = item.getAttributes().getNamedItem("type").getTextContent();
                        String strGraphicHeight = item.getAttributes().getNamedItem("height").getTextContent();
                        graphicHeight = Integer.parseInt(strGraphicHeight);                        
                        String strGraphicWidth = item.getAttributes().getNamedItem("width").getTextContent();
                        graphicWidth = Integer.parseInt(strGraphicWidth);
                        
                        String strGraphicData = item.getTextContent();
                        graphicData = b64Tobyte(strGraphicData);
                   }
    			}
    			
    			items = dom.getElementsByTagName("TextColor");
    			if (items.getLength() > 0){
    				for (int i = 0; i < items.getLength(); i++){
    	
                        Node item = items.item(i);
                        bannerTxtColor = item.getTextContent();
                   }
    			}
    			
     			items = dom.getElementsByTagName("MuteColor");
    			if (items.getLength() > 0){
    				for (int i = 0; i < items.getLength(); i++){
    	
                        Node item = items.item(i);
                        bannerBgColor = item.getTextContent();
                   }
    			}
    			
    			Log.v("BannerDownloader", "Loading Banners with A Status");
    			// The row is written under the GUID read from the reply, not under requestedGUID.
    			dbAdapter.loadBanners(bannerGUID, "A",
									action,
									htmlContent,
									graphicData, 
									graphicType,
									graphicWidth,
									graphicHeight,
									bannerTxtColor,
									bannerBgColor);
    			
    			dbAdapter.close();

            } catch (IOException e){
                e.printStackTrace();
            } catch (ParserConfigurationException e) {
            	e.printStackTrace();
            } catch (SAXException e) {
            	// no banner came back (the request failed): wait for the next check-in again
            	e.printStackTrace();
            	InCaseOfDbAdapter dbAdapter = new InCaseOfDbAdapter(myContext);
            	dbAdapter.open();
            	// requestedGUID is used because the reply gave no parsable GUID; moving the row
            	// from D back to W lets the next getWaitingBanners call try it again.
            	dbAdapter.setBannerStatus(requestedGUID, "W");
            	dbAdapter.close();
            }                
        }
	}
	
	 /**
	  * Returns the default display's width in pixels as decimal text; Display.getSize reports the
	  * area available to the app, which can exclude system decorations.
	  */
	 public String deviceWidth() {
		    WindowManager wm = (WindowManager) myContext.getSystemService(Context.WINDOW_SERVICE);
		    Display display = wm.getDefaultDisplay();
		    Point size = new Point();
		    display.getSize(size);
		    int width = size.x;
		    String strWidth = Integer.toString(width);
		    return strWidth;
	 }
}
