/*
 * Registers video ad providers in one flat list, places them into numbered groups and plays an ad
 * from a requested group. The manager makes itself each provider's listener and forwards every
 * callback to the listener given at construction. Providers must be registered with
 * addVideoAdProvider before addVideoAdProviderToGroup, because grouping looks them up by ID in
 * that list. Groups exist only once a provider has been added to them, so priorities and playback
 * for a group need that step first. pause, resume and restartProviders fan out to every group.
 */
package com.talrira.fsadsdk.advertising.video;

import android.app.Activity;

import com.talrira.fsadsdk.advertising.AdManager;
import com.talrira.fsadsdk.advertising.Comparators.VideoAdProviderComparator;
import com.talrira.fsadsdk.advertising.utils.AdUtils;
import com.talrira.fsadsdk.advertising.video.providers.VideoAdProvider;

import java.util.ArrayList;

public class VideoManager implements IVideoAdListener {
    
    private ArrayList<VideoAdProviderGroup> mVideoAdProviderGroups = new ArrayList<VideoAdProviderGroup>();
    private ArrayList<VideoAdProvider> mAllVideoAdProviders = new ArrayList<VideoAdProvider>();
    private VideoAdProvider mCurrentVideoAdProvider;
    private AdManager mAdManager;
    private IVideoAdListener mVideoAdListener;


    /**
     * The listener may be null, and every forward checks for that before calling it.
     */
    public VideoManager(AdManager adManager, IVideoAdListener listener){
        mVideoAdListener = listener;
        mAdManager = adManager;
    }
    
    /**
     * Nothing happens when no groups exist or the ID is unknown. The sorted list replaces the
     * group's own list, but the group's rotation index is left as it was.
     */
    public void reorderProvidersByPriority(String priorityString, int id) {
        AdUtils.log("New video priorities set " + priorityString);
        if(mVideoAdProviderGroups.size()>0) {
            VideoAdProviderGroup group = getGroupByID(id);
            if(group != null && group.getProviders() != null) {
                group.setPriorityString(priorityString);
                AdUtils.log("Providers before sort " + group.getProviders().size());
                AdUtils.log("providers priority " + priorityString);
                VideoAdProviderComparator videoComperator = new VideoAdProviderComparator(priorityString);
                group.setProviders(videoComperator.sort(group.getProviders()));
                AdUtils.log("Providers after sort " + group.getProviders().size());
            }
        }
    }

    /**
     * Setting the manager as the provider's listener routes its callbacks through onAdFailed,
     * onAdViewed and onAdCancelled to the outer listener.
     */
    public void addVideoAdProvider(VideoAdProvider provider){
        int id = getProviderCountByID(provider.getProviderID());
        provider.updateName(id);
        provider.setAdManager(mAdManager);
        provider.setListener(this);
        mAllVideoAdProviders.add(provider);
    }
    
    public void addVideoAdProviderToGroup(int providerID, int groupID){
        VideoAdProvider provider = getProviderByID(providerID);
        VideoAdProviderGroup group = getGroupByID(groupID);
        
        AdUtils.log("Adding vidprovider "+provider+" to group "+groupID);
        
        // A group is created the first time its ID is used and is then fetched again from the
        // list. The same registered provider object can be added to several groups.
        if(group == null){
            mVideoAdProviderGroups.add(new VideoAdProviderGroup(groupID));
            group = getGroupByID(groupID);
        }
        group.getProviders().add(provider);
    }

    
    private VideoAdProvider getProviderByID(int providerID){
        for (VideoAdProvider provider : mAllVideoAdProviders) {
            // If several providers share an ID, the first one registered wins.
            if(provider.getProviderID() == providerID){
                return provider;
            }
        }
        return null;
    }
    
    public boolean checkIfProviderExists(int providerId){
        for (VideoAdProvider provider : mAllVideoAdProviders) {
            if(provider.getProviderID() == providerId){
                return true;
            }
        }
        return false;
    }
    
    private int getProviderCountByID(int providerID){
        return 0;
    }
    
    private VideoAdProviderGroup getGroupByID(int groupID){
        for (VideoAdProviderGroup group : mVideoAdProviderGroups) {
            if(group.getGroupID() == groupID){
                return group;
            }
        }
        return null;
    }
    
    public boolean isEnabled() {
        // Enabled means at least one group exists, whether or not any group has providers or
        // campaigns.
        return (mVideoAdProviderGroups.size() > 0);
    }

    /**
     * Returns true only when the group played an ad. Each false path, whether the group is
     * unknown, has no providers or fails to play, also calls onAdFailed when a listener is set.
     */
    public boolean showVideoAd(int groupID) {
        VideoAdProviderGroup group = getGroupByID(groupID);
        if(group == null){
            AdUtils.log("Show video ad failed: no such group "+groupID + "!");
            if(mVideoAdListener != null)
                mVideoAdListener.onAdFailed();
            return false;
        }
        else if(group.getProviders().size() == 0) {
            AdUtils.log("Show video ad failed: no providers added!");
            if(mVideoAdListener != null)
                mVideoAdListener.onAdFailed();
            return false;
        }
        else if(group.playVideoAd()) {
            return true;
        }
        else if(mVideoAdListener != null)
            mVideoAdListener.onAdFailed();

        return false;
    }

    public void restartProviders(){
        // Resets the rotation index of every group.
        for (VideoAdProviderGroup group : mVideoAdProviderGroups) {
            group.restartProviders();
        }
    }

    @Override
    public void onAdFailed() {
        if(mVideoAdListener != null)
            mVideoAdListener.onAdFailed();
    }

    @Override
    public void onAdViewed() {
        if(mVideoAdListener != null)
            mVideoAdListener.onAdViewed();
    }

    @Override
    public void onAdCancelled() {
        if(mVideoAdListener != null)
            mVideoAdListener.onAdCancelled();
    }
    
    public void pause() {
        // Each group pauses only its own current provider.
        for (VideoAdProviderGroup group : mVideoAdProviderGroups) {
            group.pause(); 
        }
    }

    public void resume(Activity activity) {
        for (VideoAdProviderGroup group : mVideoAdProviderGroups) {
            group.resume(activity);
        }  
    }
    
    public void _debugForceNextProvider(){
    }

    public void _debugForceStayOnCurrentProvider(boolean stay) {
    }

    /**
     * Returns false for an unknown group. Otherwise it is true if any provider in that group has
     * campaigns.
     */
    public boolean hasCampaigns(int groupId) {
        VideoAdProviderGroup group = getGroupByID(groupId);
        
        if(group == null){
            AdUtils.log("No such group");
            return false;
        }
        return group.hasCampaigns();
    }

}
