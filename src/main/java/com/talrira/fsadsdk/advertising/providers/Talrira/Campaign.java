/*
 * Parses a JSON response into a list of ad campaigns ordered by their position field, and exposes
 * each campaign's link, image, identifiers, start count and display limits. getCampaigns is the
 * only way to build instances: it walks the campaigns array, lets each private constructor fill
 * itself through parseJson, and sorts the result. Parsing errors are logged rather than thrown, so
 * callers may get a shorter list or campaigns with some fields left at their defaults.
 */
package com.talrira.fsadsdk.advertising.providers.Talrira;

import com.talrira.fsadsdk.advertising.AdManager;
import com.talrira.fsadsdk.advertising.utils.AdUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Campaign implements Comparable<Campaign>{
	private String campaignType = null;
	private String clickLink = null;
	private String adImage = null;
	private String guid = null;
	private String identifier = null;
	/**
	 * Integer.MIN_VALUE marks a limit the JSON did not supply; the getters below use it to fall
	 * back from campaign-level to ad-level values.
	 */
	private int campaignMaxShowTimes = Integer.MIN_VALUE;
	private int campaignDisplayTime = Integer.MIN_VALUE;
	private int adMaxShowTimes = Integer.MIN_VALUE;
	private int adDisplayTime = Integer.MIN_VALUE;
	private int position = 0;
	private int startCount = 0;
	private AdManager adManager = null;
	
	private String imageData = "";
	
	private Campaign(JSONObject jsonCampaign, AdManager adManager)
	{
		this.adManager = adManager;
		parseJson(jsonCampaign);
	}
	
	public static List<Campaign> getCampaigns(String data, AdManager adManager)
	{
		List<Campaign> campaigns = new ArrayList<Campaign>();
		
		try
		{
			JSONObject json = new JSONObject(data);
			
			JSONArray campaignsArr = json.getJSONArray("campaigns");
			
			// If reading an element throws, the catch stops the loop; campaigns added before it
			// are kept and still sorted.
			for (int i = 0; i < campaignsArr.length(); i++)
			{
				campaigns.add(new Campaign(campaignsArr.getJSONObject(i), adManager));
			}

		}
		catch (Exception e)
		{
			AdUtils.log("Error parsing campaigns: " + e.getMessage());
		}

		// Collections.sort is stable, so campaigns with equal positions keep their JSON order.
		Collections.sort(campaigns);

		return campaigns;
	}

	/**
	 * Required fields are read in order; the first missing or mistyped one throws, and every field
	 * after it keeps its default. E.g. a missing "identifier" leaves position and startCount at 0
	 * and all limits unset.
	 */
	private void parseJson(JSONObject jsonObject) {
		try {
			clickLink = jsonObject.getString("click_url");
			campaignType = jsonObject.getString("advert_type");
			guid = jsonObject.getString("guid");
			adImage = jsonObject.getString("ad_image");
			identifier = jsonObject.getString("identifier");
			position = jsonObject.getInt("position");
			startCount = jsonObject.getInt("start_count");
			
			// Optional limits arrive as strings; an absent or empty value keeps the sentinel, and
			// a non-numeric value throws NumberFormatException, which skips the remaining optional
			// fields.
			if (jsonObject.has("campaign_max_show_times")
					&& !"".equals(jsonObject.getString("campaign_max_show_times")))
				campaignMaxShowTimes = Integer.parseInt(jsonObject.getString("campaign_max_show_times"));
			
			if (jsonObject.has("campaign_display_time")
					&& !"".equals(jsonObject.getString("campaign_display_time")))
				campaignDisplayTime = Integer.parseInt(jsonObject.getString("campaign_display_time"));
			
			if (jsonObject.has("ad_max_show_times")
					&& !"".equals(jsonObject.getString("ad_max_show_times")))
				adMaxShowTimes = Integer.parseInt(jsonObject.getString("ad_max_show_times"));
			
			if (jsonObject.has("ad_display_time")
					&& !"".equals(jsonObject.getString("ad_display_time")))
				adDisplayTime = Integer.parseInt(jsonObject.getString("ad_display_time"));
			
			if (jsonObject.has("image_data")
					&& !"".equals(jsonObject.getString("image_data")))
				imageData = jsonObject.getString("image_data");
			
		} catch (Exception e) {
			AdUtils.log("Error parsing response: " + e.getMessage());
		}
	}
	
	public String getAdImage() {
		return adImage;
	}

	public String getClickLink() {
		return clickLink;
	}
	
	public String getCampaignType()
	{
		return campaignType;
	}
	
	public String getGuid()
	{
		return guid;
	}
	public String getIdentifier()
	{
		return identifier;
	}
	public String getImageData()
	{
		return imageData;
	}
	
	public int getDislayTime()
	{
		// The campaign value wins; e.g. campaign unset and ad 5 gives 5, and both unset returns
		// Integer.MIN_VALUE.
		return campaignDisplayTime == Integer.MIN_VALUE ? adDisplayTime : campaignDisplayTime;
	}
	
	public int getMaxShowTimes()
	{
		// Same fallback as the display time: the campaign limit if set, else the ad limit, else
		// Integer.MIN_VALUE.
		return campaignMaxShowTimes == Integer.MIN_VALUE ? adMaxShowTimes : campaignMaxShowTimes;
	}
	
	public int getStartCount()
	{
		return startCount;
	}

	@Override
	public int compareTo(Campaign another) {			
		// Ascending by position: positions 3, 1, 2 sort to 1, 2, 3.
		return position < another.position ? -1 : position == another.position ? 0 : 1;
	}
}
