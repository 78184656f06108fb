/*
 * Stores install rewards in application settings as one JSON string: an object whose "rewards"
 * array holds a package name, amount and status for each reward. Each static helper reads the
 * whole saved list, works on it, and writes it back through saveRewards when it changes anything.
 * Rewards start as pending, and a status change takes effect in storage only when the changed
 * objects are passed to updateRewardsStatus or saveRewards.
 */
package com.talrira.fsadsdk.advertising;

import android.app.Activity;

import com.talrira.fsadsdk.advertising.utils.AdUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Reward {

	private String packageName = null;
	private int amount = 0;
	private String status = null;

	public static final String PENDING = "pending";
	public static final String DONE = "done";

	private static final String JSON_KEY = "hcrRewards";
	private static final String PKG_KEY = "pkgname";
	private static final String AMOUNT_KEY = "amount";
	private static final String STATUS_KEY = "status";

	public Reward(String packageName, int amount, String status) {
		this.packageName = packageName;
		this.amount = amount;
		this.status = status;
	}

	public int Amount() {
		return this.amount;
	}

	public String PackageName() {
		return this.packageName;
	}

	public String getStatus() {
		return this.status;
	}

	/**
	 * Changes this object only; nothing is saved.
	 */
	public void markAsDone() {
		this.status = DONE;
	}

	protected void setStatus(String newStatus) {
		this.status = newStatus;
	}

	/**
	 * Returns only rewards whose status equals pending; an empty list when nothing is saved.
	 */
	public static List<Reward> getPendingInstallRewards(Activity activity) {

		List<Reward> rewards = getSavedRewards(activity);

		List<Reward> pRewards = new ArrayList<Reward>();

		Iterator<Reward> iterator = rewards.iterator();
		while (iterator.hasNext()) {
			Reward flr = iterator.next();
			if (flr.status.equals(PENDING)) {
				pRewards.add(flr);
			}
		}
		return pRewards;
	}

	/**
	 * Returns an empty list when nothing is stored; if parsing stops on a bad entry, the entries
	 * read before it are still returned.
	 */
	private static List<Reward> getSavedRewards(Activity activity) {

		List<Reward> pendingRewards = new ArrayList<Reward>();
		String rewardsJSON = ApplicationSettings.getValueString(activity.getApplicationContext(), JSON_KEY, null);

		if (rewardsJSON != null) {
	
			JSONObject jsonObject;
			JSONArray jsonArray;
			try {
				jsonObject = new JSONObject(rewardsJSON);
				jsonArray = jsonObject.getJSONArray("rewards");

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject json_data = jsonArray.getJSONObject(i);
					String pkgName = json_data.getString(PKG_KEY);
					String status = json_data.getString(STATUS_KEY);
					int amount = json_data.getInt(AMOUNT_KEY);
					pendingRewards.add(new Reward(pkgName, amount, status));
				}

			} catch (JSONException e) {
				AdUtils.log(e.getMessage());
			}
		}

		return pendingRewards;
	}

	/**
	 * Overwrites the whole stored list with the given rewards; a JSON error is logged and nothing
	 * is written.
	 */
	public static void saveRewards(List<Reward> rewards, Activity activity) {

		AdUtils.log("Save rewards");

		JSONArray jRewardsArray;

		try {
			 jRewardsArray = new JSONArray();

			Iterator<Reward> iterator = rewards.iterator();

			while (iterator.hasNext()) {

				Reward flr = iterator.next();
				JSONObject jsonObject = new JSONObject();
				jsonObject.put(PKG_KEY, flr.PackageName());
				jsonObject.put(AMOUNT_KEY, flr.Amount());
				jsonObject.put(STATUS_KEY, flr.getStatus());
				jRewardsArray.put(jsonObject);
			}

			JSONObject jsonObject = new JSONObject();
		    jsonObject.put("rewards", jRewardsArray);

			ApplicationSettings.setValue(activity.getApplicationContext(), JSON_KEY, jsonObject.toString());

		} catch (JSONException e) {
			AdUtils.log(e.getMessage());
		}
	}

	/**
	 * A package that is already saved, whatever its status, is left unchanged and nothing is
	 * written.
	 */
	public static void addPendingReward(String packageName, int reward, Activity activity) {

		List<Reward> rewards = getSavedRewards(activity);

		Iterator<Reward> iterator = rewards.iterator();
		while (iterator.hasNext()) {
			Reward flr = iterator.next();

			AdUtils.log("Add pending reward: " + flr.PackageName());

			if (flr.packageName.equals(packageName)) {
				AdUtils.log("Reward already exists: " + packageName);
				return;
			}

		}
		// Add new reward
		rewards.add(new Reward(packageName, reward, PENDING));
		saveRewards(rewards, activity);
	}

	/**
	 * Copies statuses onto saved rewards with matching package names; rewards not already saved
	 * are ignored, not added.
	 */
	public static void updateRewardsStatus(List<Reward> rewards, Activity activity) {

		AdUtils.log("Update rewards status");

		List<Reward> saved = getSavedRewards(activity);

		// Loop through all saved rewards and update them
		// with the latest status
		Iterator<Reward> iterator = saved.iterator();

		while (iterator.hasNext()) {
			Reward flr = iterator.next();

			Iterator<Reward> iterator_ = rewards.iterator();
			while (iterator_.hasNext()) {
				Reward flr_ = iterator_.next();
				// If the given list repeats a package, the last match wins.
				if (flr.PackageName().equals(flr_.PackageName())) {
					flr.setStatus(flr_.getStatus());
				}
			}
		}

		saveRewards(saved, activity);
	}

	/**
	 * Returns the first saved reward for the package whatever its status, or null if none matches.
	 */
	public static Reward getPendingInstallReward(Activity activity,	String targetPkgName) {

		List<Reward> pendingPkgs = getSavedRewards(activity);

		Iterator<Reward> iterator = pendingPkgs.iterator();

		while (iterator.hasNext()) {
			Reward flr = iterator.next();
			if (flr.packageName.equals(targetPkgName)) {
				return flr;
			}
		}

		return null;
	}
}
