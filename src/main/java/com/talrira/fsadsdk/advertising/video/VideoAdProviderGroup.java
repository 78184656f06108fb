/*
 * Keeps an ordered list of video ad providers for one group ID and plays an ad by rotating through
 * them round-robin. mCurrentProvider and mCurrentProviderIndex are shared by playVideoAd, showAd
 * and getNextProvider. The rotation moves on when the current provider cannot show, has no
 * campaigns or fails to play. The position survives between calls, so each request resumes where
 * the last one stopped.
 */
package com.talrira.fsadsdk.advertising.video;

import android.app.Activity;

import com.talrira.fsadsdk.advertising.utils.AdUtils;
import com.talrira.fsadsdk.advertising.video.providers.VideoAdProvider;

import java.util.ArrayList;

public class VideoAdProviderGroup {
    private ArrayList<VideoAdProvider> mVideoAdProviders = new ArrayList<VideoAdProvider>();
    private VideoAdProvider mCurrentProvider = null;
    private int mCurrentProviderIndex = 0;
    private int mGroupID;
    private String mPriorityString ="";
    
    public VideoAdProviderGroup(int groupID){
        mGroupID = groupID;
    }
    
    public void addProvider(VideoAdProvider provider){
        mVideoAdProviders.add(provider);
    }
    
    public ArrayList<VideoAdProvider> getProviders(){
        return mVideoAdProviders;
    }
    
    /**
     * The list is replaced without touching the index or the current provider. After a sort, the
     * same index can point at a different provider.
     */
    public void setProviders(ArrayList<VideoAdProvider> providers) {
        mVideoAdProviders = providers;
    }
    
    public int getGroupID(){
        return mGroupID;
    }
    
    public void setPriorityString(String priorities){
        mPriorityString = priorities;
    }
    
    public String getPriorityString(){
        return mPriorityString;
    }
    
    private VideoAdProvider getNextProvider(){
        if(mVideoAdProviders == null)
            return null;
        
        if(mVideoAdProviders.size() == 0)
            return null;
        
        // The index is incremented before it is read, so a call from index 0 returns index 1. With
        // 3 providers, index 2 becomes 3 % 3 = 0 and wraps to the first.
        mCurrentProviderIndex++;
        mCurrentProviderIndex = mCurrentProviderIndex % mVideoAdProviders.size();
        return mVideoAdProviders.get(mCurrentProviderIndex);
    }

    public boolean playVideoAd(){
        // One attempt is made per provider. showAd can also advance past a provider that cannot
        // show, so a single round may skip more than one.
        int rounds = getProviders().size();
       
        if(mCurrentProvider == null){
            // This guard stops get from throwing when the index is beyond a shorter list. For
            // example, with index 3 and size 2, showAd fails, then getNextProvider gives 4 % 2 = 0
            // and the rotation is back in range.
            if(rounds > mCurrentProviderIndex){
                mCurrentProvider = mVideoAdProviders.get(mCurrentProviderIndex);
            }
        }
        
        for(int i = 0; i<rounds ; i++){
            if(showAd()){
                AdUtils.log("Video: ad successful");
                return true;
            }
            else{
                AdUtils.log("Video: Ad failed, get next provider");
                mCurrentProvider = getNextProvider();
                mCurrentProvider.resetShowCount();
            }
        }
        return false;
    }
    
    private boolean showAd(){
        
        if(mVideoAdProviders != null){
            AdUtils.log("Video:  prov size "+mVideoAdProviders.size() + " index "+ mCurrentProviderIndex);
            if(mVideoAdProviders.size() > mCurrentProviderIndex){
                
                // A provider whose show allowance is used up is replaced by the next one, and the
                // new provider's count starts from zero.
                if(mCurrentProvider == null || !mCurrentProvider.canShow()){
                    mCurrentProvider =  getNextProvider();
                    mCurrentProvider.resetShowCount();
                    AdUtils.log("Video: show count exceeded, next");
                }
                
                if(mCurrentProvider == null){
                    AdUtils.log("Video: provider null");
                    return false;
                }
                
                if(mCurrentProvider.hasCampaigns()){
                    AdUtils.log("Video: playing from "+mCurrentProvider.getName());

                    if(mCurrentProvider.playVideo()){
                        // The count is increased only after a successful play, so canShow later
                        // decides when to rotate.
                        mCurrentProvider.increaseShowCount();
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    public void restartProviders(){
        // Only the index is reset. mCurrentProvider keeps whichever provider was chosen, and the
        // next advance moves to index 1.
        mCurrentProviderIndex = 0;
    }

    public void pause() {
        // Only the current provider is paused, and only while the index is within the list.
        if(mVideoAdProviders != null && mVideoAdProviders.size() > mCurrentProviderIndex && mCurrentProvider != null) {
            mCurrentProvider.pause();
        }
    }

    public void resume(Activity activity) {
        if(mVideoAdProviders != null && mVideoAdProviders.size() > mCurrentProviderIndex && mCurrentProvider != null) {
            AdUtils.log("Resuming video Ad ");
            mCurrentProvider.resume(activity);
        }
    }

    /**
     * Returns true as soon as any provider in the group reports campaigns, whatever the current
     * rotation position.
     */
    public boolean hasCampaigns() {
        if(mVideoAdProviders != null) {
            AdUtils.log("Providers found " +mVideoAdProviders.size() );
            for (VideoAdProvider provider : mVideoAdProviders) {
                AdUtils.log(provider.getName()+ " has campaigns: " + provider.hasCampaigns());
                if(provider.hasCampaigns())
                    return true;
            }
        }
        else
            AdUtils.log("No video providers");
        
        return false;
    }

}
