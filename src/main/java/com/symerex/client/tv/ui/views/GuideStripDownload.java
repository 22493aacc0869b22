/*
 * Builds one guide row for a VOD download that is either finished or still pending. The
 * constructor picks the icon, status text and progress bar from whether the download is completed,
 * active, under roaming or licensed. The click listener reads the current iconState when tapped,
 * so it can cancel, resume, pause or play. Later calls from download callbacks update progress,
 * the active state, edit mode and the license text. setIcon is overridden to post to the UI
 * thread, so each icon change made through this class runs there even when the caller is on a
 * worker thread.
 */
package com.symerex.client.tv.ui.views;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.symerex.client.tv.MainActivity;
import com.symerex.client.tv.R;
import com.symerex.client.tv.utils.NetWatcher;
import com.symerex.common.backend.BackendUtils;
import com.symerex.common.download.IDownloadManager;
import com.symerex.common.download.LicenseManager;
import com.symerex.common.download.VodDownloadRequest;
import com.symerex.common.utils.Messages;
import com.symerex.common.utils.PhoneUtils;
import com.symerex.common.utils.Statics;
import com.symerex.downloadservice.message.Request;

import java.io.Serializable;

public class GuideStripDownload extends GuideStrip implements Serializable {

	// Private members
	private VodDownloadRequest				mRequest						= null;
	/**
	 * Icon saved when edit mode swaps it for cancel, and put back by setEditMode(false); it stays
	 * null until edit mode has been entered once.
	 */
	private GuideStrip.Icon                     mIconBeforeEdit                 = null;
	/**
	 * The context given to the constructor, cast to MainActivity or Activity wherever it is used.
	 */
	private Context                         mActivity                       = null;
    private boolean                         isActive;

	// Constructor
	public GuideStripDownload(final Context activity, VodDownloadRequest request, boolean completed, boolean active) {
		// The show name goes to the superclass here and is set again through setTitle below.
		super(activity, "", request.show.name, request.show.id);
	    mActivity = activity;
		mRequest = request;
        isActive = active;
        setTitle(request.show.name);
		setThumbnail(request.show.thumbnail_id, null, request.show.network,
				request.show.thumbnail_formats, null, BackendUtils.IMAGE_SIZE.NORMAL_THUMBNAIL);
    
        // A completed item gets playback controls unless roaming is on with airplane mode off, in
        // which case the icon is hidden; the play case of the click listener repeats this test.
        if( completed ) { //Completed downloads
            //check if this download is expired in roaming
            if ( !PhoneUtils.isAirplaneModeOn( mActivity ) &&  PhoneUtils.isNetworkRoaming( mActivity )) {
                //set the icon to be invisible
                setIcon(GuideStrip.Icon.invisible);
            }
            else {
                setIcon(GuideStrip.Icon.play, GuideStrip.Icon.pause, request.show.xIsPlaying);
                // show license status and playback progress
                LicenseManager LicenseMgr = LicenseManager.getInstance(activity, ((MainActivity)activity).getVideoPlayer());
                // Progress is given as 1 of 1, so a completed item reports a full download
                // whatever its byte counts are.
                setDownloadStatus(
                        LicenseMgr.isLicenseValid(request.show) ? 
                                Statics.getText(activity, R.raw.dictionary, "saved_until"):
                                Statics.getText(activity, R.raw.dictionary, "license_expired"), 
                        1L, 1L);
                // With watch progress the bar shows the playback position, and the duration is
                // scaled by 1000 (1800 becomes 1800000) to give the total.
                if (request.watchProgress > 0)
                {
                    setVideoProgress( request.watchProgress, request.show.getShowDuration() * 1000L);
                }
                else
                {
                    // With no watch progress the bar is filled to 100 of 100.
                    setDownloadProgress(100L, 100L); 
                }
            }
        }
        else { //Pending
            // Only the active pending download gets the pause icon and the downloading text; the
            // others have no icon and show the pending text, each with its own byte counts.
            if( active ) {
                setDownloadStatus(Statics.getText(activity, R.raw.dictionary, "downloading_now"), mRequest.getBytesDownloaded(), mRequest.getTotalSize());
                setIcon(Icon.pause);
            } else {
                setIcon( GuideStrip.Icon.invisible );
                setDownloadStatus(Statics.getText(activity, R.raw.dictionary, "download_pending"), mRequest.getBytesDownloaded(), mRequest.getTotalSize());
            }
        }
		
		// The listener switches on iconState as it is at tap time, not at construction, so edit
		// mode and pause or resume change what a tap does; a null iconState ignores the tap.
		setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				IDownloadManager mngr = ((MainActivity)activity).getDownloadManager();
				if (iconState!=null)
					switch (iconState) {
					// Cancel is the edit-mode icon: confirming leaves edit mode and then removes
					// this request, while the negative button does nothing.
					case cancel:
						Messages.getInstance().showAlert((MainActivity)activity, "delete_download", true, 
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									((MainActivity)mActivity).getDownloadManager().editDownloads( false );
									mngr.removeDownload(mRequest);
								}								
							}, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									return;
								}
							} 
						);
						break;	
					// Resuming is refused with an alert when Wi-Fi is off or the player is
					// playing, and the icon stays as download.
					case download: //On resume click!!
					    VideoPlayer player = ((MainActivity)activity).getVideoPlayer();
                        if( !NetWatcher.isWifiConnected() || (player != null && player.isPlaying()) ) {
                            Messages.getInstance().showAlert( (Activity)mActivity, "first_use_instruction_android" );
                            break;
                        }
                       
                        // Playback is paused before downloads resume. The user's resume is a forced
                        // one, so it also works when no download was requested since the start.
                        if (player != null) {
                            player.pause();
                        }
						// The icon moves to pause at once, without waiting for the download
						// service to report back.
						mngr.resumeDownloads(true);
						setIcon(Icon.pause);
						break;
					// On a completed item pause means stop playback, so the icon goes back to its
					// play/pause pair and the player is paused. On a pending item pauseDownloads
					// is called without this request, and then this strip shows the paused text.
					case pause: //!!On pause click!!
					    if( completed ) {
					        setIcon(Icon.play, Icon.pause, false);
                            if (((MainActivity)activity).getVideoPlayer() != null) {
                                ( (MainActivity) activity ).getVideoPlayer().pause();
                            }
                        } else {
							mngr.pauseDownloads();
							setIcon(Icon.download);
							// updated download status for this strip
							if (request != null) {
								setDownloadStatus(Statics.getText(activity, R.raw.dictionary, "download_paused"), mRequest.getBytesDownloaded(), mRequest.getTotalSize());
							}
					    }
						break;
					// Pending items and roaming with airplane mode off are ignored, as in the
					// constructor; the player opens only once the media engine reports that it is
					// initialized.
					case play: //Show player
						if (!completed || (!PhoneUtils.isAirplaneModeOn( mActivity) && PhoneUtils.isNetworkRoaming( mActivity))) {
							break;
						}
						//Before showing the player check if MediaEngine is initialized
						if (((MainActivity)activity).isMediaEngineInitialized())
							((MainActivity)activity).showPlayer(request.show);
						break;
					default:
						break;
					}
			}}
		);
	}
	
	/**
	 * Copies the progress in a download service message into the request, then redraws the bar
	 * from the updated byte counts.
	 */
	public void setDownloadProgress( Request request)
	{
		mRequest.setDownloadProgress( request );
		setDownloadProgress(mRequest.getBytesDownloaded(), mRequest.getTotalSize());
	}

	// Updates icon and status when the download becomes active or inactive
	public void setDownloadActive( final boolean active) {

        ((MainActivity)context).runOnUiThread( new Runnable() {
			@Override
			public void run() {
				// Active shows pause and the downloading text. Inactive switches to play unless
				// the icon is null or hidden, and it leaves the status text unchanged.
				if( active ) {
					setIcon(Icon.pause);
					if (mRequest != null)
		                setDownloadStatus(Statics.getText(context, R.raw.dictionary, "downloading_now"), mRequest.getBytesDownloaded(), mRequest.getTotalSize());
				} else {
					if( iconState!=null 
							&& iconState!=Icon.invisible ){
						setIcon(Icon.play);
					}					
				}
			}
		});
	}
    
    /**
     * Entering edit mode stores the current icon and shows cancel. Leaving it restores the stored
     * icon, unless this strip's show is the one playing now (ids compared ignoring case), in which
     * case pause is shown. Leaving without ever entering does nothing, because the stored icon is
     * null.
     */
    public void setEditMode( final boolean editMode ) {

    ((MainActivity)context).runOnUiThread( new Runnable() {
			@Override
			public void run() {
				if( editMode ) {
				    mIconBeforeEdit = iconState;
				    setIcon(Icon.cancel);
				} else {
				    if( mIconBeforeEdit == null ) return;
				    VideoPlayer player = ((MainActivity)mActivity).getVideoPlayer();
                    if (null != player && player.getPlayingShow() != null && 
                    		player.getPlayingShow().id.equalsIgnoreCase(mRequest.show.id) && player.isPlaying()) {
                        setIcon( Icon.pause );
                    } else {
		                setIcon(mIconBeforeEdit);
                    }
				}
			}
		});
	}

    public VodDownloadRequest getRequest() {
		return mRequest;
	}

	public void setVideoProgress(int progress, int total) {
		super.setVideoProgress(progress, total);
	}

    public void setDownloadStatus(String description, long progress, long total) {
        super.setDownloadStatus(description, progress, total);
    }

    /**
     * Checks license validity again and rewrites only the status text, through the superclass
     * overload that takes a description alone.
     */
    public void refreshLicenseStatus() {
        LicenseManager LicenseMgr = LicenseManager.getInstance(mActivity, ((MainActivity)mActivity).getVideoPlayer());
        super.setDownloadStatus( 
                LicenseMgr.isLicenseValid(mRequest.show) ? 
                        Statics.getText(context, R.raw.dictionary, "saved_until"):
                        Statics.getText(context, R.raw.dictionary, "license_expired"));
    }

    /**
     * Every icon change made through this override is queued on the UI thread; runOnUiThread runs
     * it at once if the caller is already on that thread.
     */
    @Override
    public void setIcon(final Icon icon) {
        ( (MainActivity) context ).runOnUiThread( new Runnable() {
            @Override
            public void run() {
                GuideStripDownload.super.setIcon( icon );
            }
        } );
    }

    /**
     * Does nothing for a pending or missing request, or while the download manager is in edit
     * mode, so the cancel icon is kept. Otherwise true sets play and false sets pause.
     */
    public void setPlayingIcon(boolean isPlaying) {
        IDownloadManager dm = ((MainActivity)mActivity).getDownloadManager();
        if (mRequest == null || !mRequest.isCompleted || dm.getEditModeEnabled())
                return;
            
        if (isPlaying)
            setIcon( Icon.play);
        else
            setIcon( Icon.pause); 

    }

}
