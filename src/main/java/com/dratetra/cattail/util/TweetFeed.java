package com.dratetra.cattail.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.dratetra.cattail.model.Notification;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Retrieves, parses, and filters user notifications and saves to preferences. 
 * Creates public ArrayList of filtered notifications and a failed flag
 */

public class TweetFeed {

	private ArrayList<Notification> tweets = new ArrayList<Notification>();
	private ArrayList<Notification> filteredTweets = new ArrayList<Notification>();
	private ArrayList<String> rawTweets = new ArrayList<String>();
	private Cryptor cryptor = new Cryptor();
	private Context context;
	private boolean failed;
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	
	/**
	 * Create new TweetFeed object and start fetching notifications
	 * 
	 * @param context Context used to access preferences
	 * @param N passed to the fetch task; the feed request itself asks for five tweets
	 */
	public TweetFeed(Context context, int N) {
		
		this.context = context;
		
		// The fetch runs on a background thread, so right after construction the filtered list is
		// empty and hasFailed() is false; both are filled in only when parsing finishes.
		new FetchTweetsTask().execute(N);
	}
	
	private class FetchTweetsTask extends AsyncTask<Integer,Object,String> {
		/**
		 * Fetch the latest notifications from the XML twitter feed
		 * 
		 * @param N not used by the request
		 * @return first tweet once five were read, otherwise the last partial tweet text
		 */
		@Override
		protected String doInBackground(Integer... N) {
			// fetch notifications as XML twitter feed
			String surl = "";
			try{
				// The request always asks for five tweets; the N passed to the task is not read.
				surl = "http://feeds.transit.example/twitter_xml.aspx?account=TransitFeed&numberOfTweets=5";
			}
	        catch(Resources.NotFoundException nfe) {
				nfe.printStackTrace();
			}
			catch (Exception e) {
				// Problem getting correct notification URL
				e.printStackTrace();
			}
			
	        URL url = null;  
	        try {  
	            url = new URL(surl);  
	        }  
	        catch (MalformedURLException mfe) {  
	            mfe.printStackTrace();  
	        }     				
			
			String xml = "";
			BufferedReader br = null;
			try {
				// If the URL could not be built, url is null and openStream throws; the catch
				// below then sets failed and returns "ERROR".
				br = new BufferedReader(new InputStreamReader(url.openStream()));
				String line;
				Boolean checkedStatus = false, beginTweet = false; 
			    while ((line = br.readLine()) != null)
			    {
			    	// Only the first line is checked for the success status. Any other first line
			    	// sets failed and stops reading, and parseTweets then runs on an empty list.
			    	if (!checkedStatus) {
			    		checkedStatus = true;
			    		if (line.contains("<Status>Success</Status>")) {
			    			;
			    		}
			    		else{
			    			failed = true;
			    			break;
			    		}
			    	}
			    	// A tweet runs from the line containing <Tweet> to the line containing
			    	// </Tweet>. Its lines are joined with no separator.
			    	if (line.contains("<Tweet>")) {
			    		beginTweet = true;
			    	}
		    		if (beginTweet) {
		    			xml += line;
		    			if (line.contains("</Tweet>")) {
			    			rawTweets.add(xml);
			    			xml = "";
			    			beginTweet = false;
			    			// Reading stops at the fifth complete tweet, matching numberOfTweets=5
			    			// in the request.
			    			if (rawTweets.size() > 4) {
			    				parseTweets();
			    				return rawTweets.get(0);
			    			}
		    			}
		    		}
		    }	
			} 
			catch (Exception e)
			{
				failed = true;
				e.printStackTrace();
				return "ERROR";
			}
			finally {
				// Closed on every way out: the fifth tweet, the end of the stream or an error.
				try {
					if (br != null) br.close();
				}
				catch (Exception e) {
				}
			}
			// Reached when the stream ends with fewer than five tweets or the status check failed.
			// xml then holds any unterminated tweet text, or "" if there is none.
			parseTweets();
			return xml;
		}

		/**
		 * Called when the call to fetch notifications is complete
		 */
		protected void handleResult(String result) {
			super.onPostExecute(result);
		}		
		
		@Override
		protected void onPostExecute(String result) {
			handleResult(result);
		}
		

		/**
		 * Executed immediately before doInBackground method
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}	
	
	/*
	 * Parse fetched XML notifications into ArrayList
	 */
	private void parseTweets() {

		for(int i = 0; i < rawTweets.size(); i++){
			String rawTweet = rawTweets.get(i);
			
			
			try {
				// extract tweet attribute tags
				String start = "<TweetID>";
				String end = "</TweetID>";
				// substring keeps the start tag and drops the end tag, and replace strips the
				// start tag: "<TweetID>42</TweetID>" becomes "42". A missing tag gives index -1
				// and throws, which the catch below handles.
				String s = rawTweet.substring(rawTweet.indexOf(start), rawTweet.indexOf(end));
				String tweetID = s.replace(start, "");	
                
				start = "<TweetDate>"; end = "</TweetDate>";
				s = rawTweet.substring(rawTweet.indexOf(start), rawTweet.indexOf(end));
				String tweetDate = s.replace(start, "");
				
				start = "<Message>"; end = "</Message>";
				s = rawTweet.substring(rawTweet.indexOf(start), rawTweet.indexOf(end));
				String tweetText = s.replace(start, "");
				
				start = "<Link>"; end = "</Link>";
				s = rawTweet.substring(rawTweet.indexOf(start), rawTweet.indexOf(end));
				String webLink = s.replace(start, "");

				// Order matters: "&amp;#39;" becomes "&#39;", not an apostrophe, because &#39; is
				// replaced first. &quot; becomes a single quote.
				tweetText = tweetText.replace("&#39;", "'").replace("&amp;", "&")
						.replace("&#38;", "&").replace("&#10;", " ").replace("&#32;", " ").replace("&quot;", "'");
				
				// create notification object and add to array
				Notification notification = new Notification(tweetID, tweetText, webLink, tweetDate);
				tweets.add(notification);
			} 
			catch (Exception e) {
				failed = true;
				e.printStackTrace();
				// Leaves early, so the preferences are not loaded and neither the AVL flag nor the
				// filter is applied. The filtered list stays empty.
				return;
			}
		}	
		
		if(rawTweets.size() == 0) failed = true;

		// updateAvlFlag and applyRouteFilter use prefs and prefsEditor, which are only set here,
		// so both must run after this point.
		prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		prefsEditor = prefs.edit();
		
		updateAvlFlag();
		applyRouteFilter();
	}
	
	/**
	 * Based on current tweets update saved state of AVL on/off
	 */
	
	public void updateAvlFlag() {
		boolean avlOn = true;
		// Default is on when no tweet mentions AVL. With [AVLUP, AVLDOWN] the loop ends on index
		// 0, so the result is on. A text containing both counts as down.
		for (int i = tweets.size() - 1; i >= 0; i--) {
			// the AVL tweet nearest the start of the list decides the state
			if (tweets.get(i).getText().contains("AVLDOWN")) {
				avlOn = false;
			}
				
			else if (tweets.get(i).getText().contains("AVLUP")) {
				avlOn = true;
			}
		}
		
		// set preference related to AVL status
		prefsEditor.putBoolean("prefAVL", avlOn);
		// commit() writes synchronously; here it runs on the fetch thread.
		prefsEditor.commit();
	}	
	
	/**
	 * Based on saved filter preference and current tweets build the
	 * list of filtered notifications
	 */
	public void applyRouteFilter(){
		// get preference values: routes to filter 
		String routesStored = prefs.getString("prefRouteFilter", "");
		boolean activeFilter = prefs.getBoolean("prefFilterOnOff", false);
		
		if (activeFilter) {
			if (!routesStored.equalsIgnoreCase("")) { // there are filtered routes
				
				// The dialog saves a leading comma, so ",ROUTE 5,ROUTE 7" splits to ["", "ROUTE
				// 5", "ROUTE 7"] and becomes ["", "Rt5", "Rt7"].
				List<String> routesToKeep = new ArrayList<String>(Arrays.asList(routesStored.split(",")));
				for(int i = 0; i < routesToKeep.size(); i++){
					String corrected = routesToKeep.get(i).replace("ROUTE ", "Rt");
					routesToKeep.remove(i);
					routesToKeep.add(i, corrected);
				}
				
				for(int i = 0; i < tweets.size(); i++){
					// keep tweets for selected routes, and "*ALL" tweets unless they are AVL status
					for (String route : routesToKeep) {
						// Skips entries of two characters or fewer, including the empty first
						// entry from the leading comma.
						// A route matches only where no digit follows it, so "Rt1" does not match "Rt10".
						if (route.length() > 2)
							if (Pattern.compile(Pattern.quote(route) + "(?![0-9])").matcher(tweets.get(i).getText()).find() || (tweets.get(i).getText().contains("*ALL") && !tweets.get(i).getText().contains("AVL"))) {
								tweets.get(i).prepare();
								filteredTweets.add(tweets.get(i));
							// Stops at the first matching route so a tweet is added at most once.
							break;
							}
					}
				}
			}
			else { // no routes were filtered out, only take care of AVL trapping
				// With the filter on but no routes saved, this gives the same result as the filter
				// being off.
				for(int i = 0; i < tweets.size(); i++) {
						tweets.get(i).prepare();
						if (!tweets.get(i).getText().contains("AVL")) {
							filteredTweets.add(tweets.get(i));
						}
				}
			}
		}
		else { // if filter is not on (checkbox is switched off)
			for(int i = 0; i < tweets.size(); i++) {
				tweets.get(i).prepare();
				if (!tweets.get(i).getText().contains("AVL")) {
					filteredTweets.add(tweets.get(i));
				}
			}			
		}
	}
	
	/**
	 * Return ArrayList of filtered notifications
	 * @return Filtered notifications
	 */
	public ArrayList<Notification> getFilteredTweets()
	{
		// Returns the live list, which the background task fills, not a copy.
		return filteredTweets;
	}
	
	
	/**
	 * Retrieve failed status variable
	 * @return Failed status boolean
	 */
	public boolean hasFailed() {
		return failed;
	}

}
